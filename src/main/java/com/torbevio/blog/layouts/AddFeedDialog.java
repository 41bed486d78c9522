/*
 * Dialog that asks for a feed URL and checks it on a background AddFeedThread, showing a progress
 * area while the check runs. The thread reports back through the handler, which was created with
 * the dialog and runs on that thread. The handler shows a toast for each outcome. Only success
 * sets the flag to FLAG_OK and closes the dialog. The caller reads getFlag and getFeedURL after
 * dismissal to decide whether to add the feed.
 */
package com.torbevio.blog.layouts;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.torbevio.blog.R;
import com.torbevio.blog.threads.AddFeedThread;

public class AddFeedDialog extends Dialog {

	/**
	 * Result codes read through getFlag; flag starts at 0, so a dialog closed without either
	 * button reports neither code.
	 */
	public static int FLAG_OK = 1;
	public static int FLAG_CANCEL = 2;
	
	private EditText editFeedURL;
	private LinearLayout checking;
	private Context context;
	private int flag;
	private String feedURL;
	private String feedName;
	
	private Handler handler = new Handler() {
		
		public void handleMessage(Message message) {
			
			super.handleMessage(message);
			checking.setVisibility(View.INVISIBLE);
			
			// Codes sent by the thread: 1 means the feed was accepted, 2 a duplicate, 1000 a
			// failed request. An exception text in the bundle is also shown, whatever the code.
			if (message.what == 1) {
			
				flag = FLAG_OK;
				
				Toast.makeText(context, context.getResources().getString(R.string.T_FEED_CONFIGURED), Toast.LENGTH_LONG).show();
				dismiss();
			}
			
			if (message.what == 2) {
				
				Toast.makeText(context, context.getResources().getString(R.string.T_DUPLICATE_FEED), Toast.LENGTH_LONG).show();
			}
			
			if (message.what == 1000) {
				
				Toast.makeText(context, context.getResources().getString(R.string.T_ERR_REQUEST), Toast.LENGTH_LONG).show();
			}
			
			if (message.getData().containsKey("exception")) {
				
				Toast.makeText(context, message.getData().getString("exception"), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	
	public AddFeedDialog(Context context) {
		
		super(context);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addfeed);
		setTitle(context.getResources().getString(R.string.L_ADD_FEED));
		
		editFeedURL = (EditText) findViewById(R.id.editFeedUrl);
		checking = (LinearLayout) findViewById(R.id.checking);
		
		Button btnOK = (Button) findViewById(R.id.btnOk);
		btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if (TextUtils.isEmpty(editFeedURL.getText().toString())) {
					
					Toast.makeText(context, context.getResources().getString(R.string.MSG_ADD_FEED), Toast.LENGTH_LONG).show();
				
				} else {
				
					checking.setVisibility(View.VISIBLE); 
					
					// A slash is appended to whatever was typed, so "example.org/blog" becomes
					// "example.org/blog/" before the check.
					feedURL = editFeedURL.getText().toString() + "/";
					checkForFeeds();
				}
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				setFlag(FLAG_CANCEL);
				dismiss();
			}
		});
	}

	public int getFlag() {
		
		return flag;
	}

	public void setFlag(int flag) {
	
		this.flag = flag;
	}

	public String getFeedURL() {

		return feedURL;
	}

	private void checkForFeeds() {

		AddFeedThread addFeedThread = new AddFeedThread(context, handler, this.feedURL);
		addFeedThread.start();
	}

	public String getFeedName() {
		
		return feedName;
	}

	public void setFeedName(String feedName) {
		
		this.feedName = feedName;
	}
	
}
