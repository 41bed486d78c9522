/*
 * Shows a captcha page in a WebView and returns the typed answer to the activity that started it.
 * The URL arrives as the "captchaurl" extra. Submit with text returns RESULT_OK and an "answer"
 * extra. An empty answer only shows a toast and keeps the screen open, and Cancel returns
 * RESULT_CANCELED.
 */
package com.torbevio.blog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class CaptchaSolver extends Activity implements View.OnClickListener {
	private WebView wView;
	private EditText editAnswer;
	private Button btnSubmit;
	private Button btnCancel;
	private String captchURL;
	private static final String BUTTON_SUBMIT = "submit";
	private static final String BUTTON_CANCEL = "cancel";
	private String answer;
	private Context context;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.captcha);
		
		context = this;
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			captchURL = bundle.getString("captchaurl");
		}
		
		initializeUIElements();
	}
	
	private void initializeUIElements() {
		wView = (WebView) findViewById(R.id.webView);
		editAnswer = (EditText) findViewById(R.id.editCaptcha);
		
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		// The tags tell the two buttons apart inside the shared onClick.
		btnSubmit.setTag(BUTTON_SUBMIT);
		btnSubmit.setOnClickListener(this);
		
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setTag(BUTTON_CANCEL);
		btnCancel.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Loaded in onResume, so the page is requested again each time the activity returns to the
		// foreground.
		wView.loadUrl(captchURL);
	}

	@Override
	public void onClick(View view) {
		if(view instanceof Button) {
			Button button = (Button) view;
			
			// Read for either button, but only the submit branch uses it.
			answer = editAnswer.getText().toString();
			
			if(button.getTag().equals(BUTTON_SUBMIT)) {
				if(TextUtils.isEmpty(answer)) {
					Toast.makeText(context, getResources().getString(R.string.T_ENTER_CAPTCHA), Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("answer", answer);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			} else if(button.getTag().equals(BUTTON_CANCEL)) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	}
	
	//this in case something goes wrong
	@Override
	protected void onDestroy() {
		super.onDestroy();
		setResult(Activity.RESULT_CANCELED);
	}

}
