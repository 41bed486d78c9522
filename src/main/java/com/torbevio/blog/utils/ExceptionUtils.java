package com.torbevio.blog.utils;

import android.content.Context;

import com.torbevio.blog.R;

public class ExceptionUtils {

	/**
	 * Returns the EX_MSG text of the first EX_CODES entry found in the message, or the message as it
	 * is when none is found.
	 */
	public static String getDisplayExMsg(String message, Context context) {
		String[] codes = context.getResources().getStringArray(R.array.EX_CODES);
		String[] texts = context.getResources().getStringArray(R.array.EX_MSG);
		for (int i = 0; i < codes.length; i++) {
			if (message.contains(codes[i])) {
				return texts[i];
			}
		}
		return message;
	}
}
