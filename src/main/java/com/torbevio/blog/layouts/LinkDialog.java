/*
 * Dialog that asks for a link URL and a label. action starts as ACTION_CANCEL and becomes
 * ACTION_OK only when OK is pressed with a URL, so closing it any other way reports a cancel. The
 * caller reads getAction, getUrl and getLabel after it closes.
 */
package com.torbevio.blog.layouts;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torbevio.blog.R;

public class LinkDialog extends Dialog implements View.OnClickListener {

	public final static int ACTION_OK = 1;
	public final static int ACTION_CANCEL = 0;
	private EditText editLabel;
	private EditText editURL;
	private int action;
	private String url;
	private String label;
	private Context context;
	
	public LinkDialog(Context context) {
		
		super(context);
		this.context = context;
		action = ACTION_CANCEL;
	}
	
	@Override
	public void dismiss() {

		super.dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_dialog);
		setTitle(context.getResources().getString(R.string.L_ADD_LINK));
		initializeUIElements();
	}
	
	private void initializeUIElements() {

		editLabel = (EditText) findViewById(R.id.editLabel);
		editURL = (EditText) findViewById(R.id.editURL);
		
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
	}

	public String getUrl() {
	
		return url;
	}

	public String getLabel() {
	
		return label;
	}

	@Override
	public void onClick(View view) {
		
		// Buttons are told apart by their view tag. An empty URL keeps the dialog open with a
		// prompt, while an empty label is accepted.
		if (view.getTag().equals("ok")) {
	
			// url and label are stored even when the URL is empty, but action only becomes
			// ACTION_OK once the URL is not empty.
			this.url = editURL.getText().toString();
			this.label = editLabel.getText().toString();
			
			if (!TextUtils.isEmpty(this.url)) {
				
				this.action = ACTION_OK;
				dismiss();
			
			} else {
				
				Toast.makeText(context, context.getResources().getString(R.string.T_ENTER_URL), Toast.LENGTH_LONG).show();
			}
		}
		
		if (view.getTag().equals("cancel")) {
			
			this.action = ACTION_CANCEL;
			dismiss();
		}

	}

	public int getAction() {

		return action;
	}

}
