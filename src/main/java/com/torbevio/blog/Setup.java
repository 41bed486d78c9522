package com.torbevio.blog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.torbevio.blog.bo.BlogFeeds;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.utils.BlogUtils;
import com.torbevio.blog.utils.DataUtils;
import com.google.gdata.client.GoogleService;
import com.google.gdata.util.AuthenticationException;

import java.util.ArrayList;

/**
 * Adds an account: signs in (through CaptchaSolver when Blogger asks for a captcha), reads the
 * account's blogs and stores both.
 */
public class Setup extends Activity implements Runnable {

	private EditText editName, editUsername, editPassword;
	private Context context;
	private ProgressDialog pDialog;

	private String name, user, password;
	private String captchaToken;
	private String captchaAnswer;

	private static final int ACCOUNT_ADDED = 1;
	private static final int LOGIN_FAILED = 2;
	private static final int ACTIVITY_SOLVE_CAPTCHA = 1;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pDialog.dismiss();

			if (msg.what == ACCOUNT_ADDED) {
				Toast.makeText(context, getResources().getString(R.string.T_ACC_ADD_SUCCESS), Toast.LENGTH_LONG).show();
				finish();
			}
			if (msg.what == LOGIN_FAILED) {
				Toast.makeText(context, getResources().getString(R.string.T_LOGIN_FAILED), Toast.LENGTH_LONG).show();
			}
			if (msg.getData().getString("exception") != null) {
				if (msg.getData().getString("exception").contains("Captcha required")) {
					Intent intent = new Intent(context, CaptchaSolver.class);
					intent.putExtra("captchaurl", msg.getData().getString("captchaurl"));
					startActivityForResult(intent, ACTIVITY_SOLVE_CAPTCHA);
				} else {
					Toast.makeText(context, msg.getData().getString("exception"), Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		context = this;

		editName = (EditText) findViewById(R.id.editName);
		editUsername = (EditText) findViewById(R.id.editUsername);
		editPassword = (EditText) findViewById(R.id.editPassword);

		findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addAccount();
			}
		});
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void addAccount() {
		name = editName.getText().toString();
		user = editUsername.getText().toString();
		password = editPassword.getText().toString();

		int error = 0;
		if (TextUtils.isEmpty(name) || TextUtils.isEmpty(user)) {
			error = R.string.T_ENTER_USER;
		} else if (TextUtils.isEmpty(password)) {
			error = R.string.T_ENTER_PWD;
		} else {
			DBAdapter dbAdapter = DataUtils.getDBAdapter(context);
			if (dbAdapter.getAccountTable().isAccountExists(name)) {
				error = R.string.T_ACC_EXISTS;
			} else if (dbAdapter.getAccountTable().userExists(user)) {
				error = R.string.T_USER_EXISTS;
			}
			dbAdapter.close();
		}

		if (error != 0) {
			Toast.makeText(context, getResources().getString(error), Toast.LENGTH_LONG).show();
		} else {
			captchaToken = null;
			startLogin();
		}
	}

	private void startLogin() {
		pDialog = new ProgressDialog(context);
		pDialog.setTitle(getResources().getString(R.string.L_WAIT));
		pDialog.setMessage("Checking your credentials...");
		pDialog.setCancelable(false);
		pDialog.show();
		new Thread(this, "Setup").start();
	}

	public void run() {
		GoogleService service = BlogUtils.getService();
		try {
			if (captchaToken == null) {
				service.setUserCredentials(user, password);
			} else {
				service.setUserCredentials(user, password, captchaToken, captchaAnswer);
			}
			ArrayList<BlogFeeds> blogs = BlogUtils.getBlogs(service);

			DBAdapter dbAdapter = DataUtils.getDBAdapter(context);
			long accountID = dbAdapter.getAccountTable().insertNewAccount(user, password, name, String.valueOf(blogs.size()));
			if (blogs.size() > 0) {
				dbAdapter.getFeedTable().insertFeeds(accountID, blogs);
			}
			dbAdapter.close();
			handler.sendEmptyMessage(ACCOUNT_ADDED);
		} catch (GoogleService.CaptchaRequiredException e) {
			captchaToken = e.getCaptchaToken();
			Message msg = DataUtils.prepareMsg(e);
			msg.getData().putString("captchaurl", e.getCaptchaUrl());
			handler.sendMessage(msg);
		} catch (AuthenticationException e) {
			handler.sendEmptyMessage(LOGIN_FAILED);
		} catch (Exception e) {
			handler.sendMessage(DataUtils.prepareMsg(e));
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			captchaAnswer = data.getExtras().getString("answer");
			startLogin();
		}
	}
}
