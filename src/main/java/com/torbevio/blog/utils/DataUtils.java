package com.torbevio.blog.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Base64;

import com.torbevio.blog.db.DBAdapter;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DataUtils {

	/**
	 * what of the error messages from prepareMsg; no screen uses it for a result of its own.
	 */
	public static final int MSG_EXCEPTION = -1;

	private static final String KEY_SEED = "com.torbevio.blog.accounts";

	/**
	 * Returns an opened adapter; the caller closes it.
	 */
	public static DBAdapter getDBAdapter(Context context) {
		return new DBAdapter(context).open();
	}

	/**
	 * Packs the exception's message under "exception", the key every screen's handler looks for.
	 */
	public static Message prepareMsg(Exception e) {
		Message msg = new Message();
		msg.what = MSG_EXCEPTION;
		Bundle data = new Bundle();
		data.putString("exception", e.getLocalizedMessage());
		msg.setData(data);
		return msg;
	}

	/**
	 * AES with the app's own key, written as Base64 text for the password column.
	 */
	public static String encryptPassword(String password) {
		try {
			byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes("UTF-8"));
			return Base64.encodeToString(bytes, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decryptPassword(String encrypted) {
		try {
			byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return cipher;
	}
}
