/*
 * Lets the user re-enter the password of a stored account, checks it by logging in to the Google
 * service on a background thread, and only then enables saving it to the local database. The
 * activity is its own Runnable: loginModule or onActivityResult sets the static requestCode and
 * starts a thread that executes run, which reports back to the UI thread through handler messages.
 * When a captcha is demanded, run keeps the token in captchaToken and the handler starts
 * CaptchaSolver. The answer arrives in onActivityResult, which repeats the login with requestCode
 * CAPTCHA_LOGIN. The fields user, password, captchaToken and captchaAnswer are read and written by
 * both the UI thread and the login thread.
 */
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.utils.BlogUtils;
import com.torbevio.blog.utils.DataUtils;
import com.google.gdata.client.GoogleService;
import com.google.gdata.util.AuthenticationException;

public class ManageAccount extends Activity implements Runnable {
	
	private EditText editPassword;
	private TextView tvUser;
	private Button btnLogin;
	private Button btnSave;
	
	private Context context;
	private ProgressDialog pDialog;
	private GoogleService bloggerService;
	
	private String account, user;
	private String password;
	private String captchaToken;
	private String captchaAnswer;
	/**
	 * Constant for the login request
	 */
	private static final int NORMAL_LOGIN = 1;
	/**
	 * Constant for the captcha login request
	 */
	private static final int CAPTCHA_LOGIN = 2;
	
	/**
	 * Chooses which login run performs and is set just before each thread starts. Being static, it
	 * is shared by every instance of the class.
	 */
	private static int requestCode = 0;
	
	private static final int LOGIN_SUCCESS = 1;
	/**
	 * Result codes the login thread sends to handler. The value 1000 is sent separately when run
	 * catches a NullPointerException.
	 */
	private static final int LOGIN_FAILED = 2;
	private static final int ACTIVITY_SOLVE_CAPTCHA = 1;

	// Handler for the results of the login thread
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Save is enabled only here, so a password can be stored only after it has passed a
			// login. Login is disabled so the check cannot be started again.
			if (msg.what == LOGIN_SUCCESS) {
				btnLogin.setEnabled(false);
				btnSave.setEnabled(true);
				pDialog.dismiss();
				Toast.makeText(context, getResources().getString(R.string.T_LOGIN_SUCCESS), Toast.LENGTH_LONG).show();
			}
			
			if (msg.what == LOGIN_FAILED) {
				pDialog.dismiss();
				Toast.makeText(context, getResources().getString(R.string.T_LOGIN_FAILED), Toast.LENGTH_LONG).show();
			}
				
			// Messages that carry an "exception" bundle are sent without setting what, so what
			// stays 0 and only this branch acts on them.
			if (msg.getData().getString("exception") != null) {
				pDialog.dismiss();
				
				// Detects the captcha case by the text of the localized exception message. It then
				// hands the captcha URL to CaptchaSolver and expects the answer back in
				// onActivityResult.
				if (msg.getData().getString("exception").contains("Captcha required")) {
					String captchaURL = msg.getData().getString("captchaurl");
					Intent intent = new Intent(context,CaptchaSolver.class);
			    	intent.putExtra("captchaurl", captchaURL);
			    	Toast.makeText(context, "Captcha Required", Toast.LENGTH_LONG).show();
			    	startActivityForResult(intent, ACTIVITY_SOLVE_CAPTCHA);
				} else {
					Toast.makeText(context, msg.getData().getString("exception"), Toast.LENGTH_LONG).show();
				}
			}
			
			// 1000 comes from a NullPointerException in run. Login is enabled again so the user
			// can retry.
			if (msg.what == 1000) {
				pDialog.dismiss();
				btnLogin.setEnabled(true);
				Toast.makeText(context, getResources().getString(R.string.T_ERR_REQUEST), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manageaccount);
		
		context = this;
		initializeUIElements();
		
		// Without extras, user stays null, and the login later runs with a null user name.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			account = bundle.getString("account");
			user = bundle.getString("user");
			password = bundle.getString("pass");
			tvUser.setText(account + " (" + user + ")");
		}
	}

	private void initializeUIElements() {
		editPassword = (EditText) findViewById(R.id.editPassword);
		tvUser = (TextView) findViewById(R.id.tvUser);
		
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loginModule();
			}
		});
		
		btnSave = (Button) findViewById(R.id.btnSave);
		// Save starts disabled and is enabled only by a LOGIN_SUCCESS message.
		btnSave.setEnabled(false);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updatePassword();
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void loginModule() {
		// Replaces the password passed in the extras with the typed one. This is the value
		// updatePassword later stores.
		password = editPassword.getText().toString();
		
		if(TextUtils.isEmpty(password)) {
			Toast.makeText(getBaseContext(), 
					getResources().getString(R.string.T_ENTER_PWD), 
					Toast.LENGTH_LONG).show();
		} else {
			pDialog = new ProgressDialog(context);
			pDialog.setTitle(getResources().getString(R.string.L_WAIT));
			pDialog.setMessage("Checking your credentials...");
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
			Thread loginThread = new Thread(this, "Login");
			// Set before start so that run sees NORMAL_LOGIN when the thread begins.
			requestCode = NORMAL_LOGIN;
			loginThread.start();
		}
	}
	
	/**
	 * Gets a service from BlogUtils and sets the credentials, with the captcha token and answer on
	 * a retry. Each outcome is turned into a handler message: success, captcha, authentication
	 * failure, null pointer (1000), or any other exception as text. Any other requestCode does
	 * nothing.
	 */
	public void run() {
		if( requestCode == NORMAL_LOGIN || requestCode == CAPTCHA_LOGIN) {
			bloggerService = BlogUtils.getService();
			try {
				if (requestCode == NORMAL_LOGIN) {
					bloggerService.setUserCredentials(user, password);
				} else if (requestCode == CAPTCHA_LOGIN) {
					bloggerService.setUserCredentials(user, password, captchaToken, captchaAnswer);
				}
				handler.sendEmptyMessage(LOGIN_SUCCESS);
			} catch (GoogleService.CaptchaRequiredException e) {
				Message msg = new Message();
	        	Bundle data = new Bundle();
	        	data.putString("captchaurl", e.getCaptchaUrl());
	        	// The token is kept in a field so that the CAPTCHA_LOGIN retry can send it
	        	// together with captchaAnswer.
	        	captchaToken = e.getCaptchaToken();
	            data.putString("exception", e.getLocalizedMessage());
	            msg.setData(data);
				handler.sendMessage(msg);
			} catch (AuthenticationException e) {
				handler.sendEmptyMessage(LOGIN_FAILED);
			} catch (NullPointerException e) {
				handler.sendEmptyMessage(1000);
			} catch (Exception e) {
				Message msg = new Message();
	        	Bundle bundle = new Bundle();
	            bundle.putString("exception", e.getLocalizedMessage());
	            msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			captchaAnswer = data.getExtras().getString("answer");
			// pDialog normally already exists from loginModule. It is built here only if it is
			// null.
			if (pDialog == null) {
				pDialog = new ProgressDialog(context);
				pDialog.setTitle(getResources().getString(R.string.L_WAIT));
				pDialog.setMessage("Checking your credentials...");
			}
			
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
			
			Thread loginCaptchaThread = new Thread(this, "CaptchaLogin");
			requestCode = CAPTCHA_LOGIN;
			loginCaptchaThread.start();
		}
		// A cancelled captcha starts no new login, so Save stays disabled.
		if (resultCode == RESULT_CANCELED) {
			Toast.makeText(context, "You cannot login before you solve/unlock the captcha for this account", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Stores the password held by the field, meaning the one that passed login, under user, then
	 * closes the adapter and the activity.
	 */
	private void updatePassword() {
		DBAdapter dbAdapter = DataUtils.getDBAdapter(context);
		dbAdapter.getAccountTable().updatePassword(user, password);
		dbAdapter.close();
		finish();
		Toast.makeText(context, getResources().getString(R.string.T_PWD_CHANGED), Toast.LENGTH_LONG).show();
	}
}
