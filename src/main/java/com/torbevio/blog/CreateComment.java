package com.torbevio.blog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torbevio.blog.bo.BlogAccount;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.utils.BlogUtils;
import com.torbevio.blog.utils.DataUtils;

import java.util.ArrayList;

/**
 * Writes a comment on a post (extras "blog_id", "post_id", "post_title", and "author" for a
 * reply) as one of the stored accounts.
 */
public class CreateComment extends Activity implements Runnable {
	private Context context;
	private String blogID, postID;
	private EditText editComment;
	private Spinner spinnerAccount;
	private ArrayList<BlogAccount> accounts;
	private ProgressDialog pDialog;
	private BlogAccount account;
	private String comment;

	private static final String POST = "Post";
	private static final int COMMENT_POSTED = 1;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pDialog.dismiss();
			if (msg.what == COMMENT_POSTED) {
				Toast.makeText(context, getResources().getString(R.string.T_COMMENT_POSTED), Toast.LENGTH_LONG).show();
				finish();
			}
			if (msg.what == 1000) {
				Toast.makeText(context, getResources().getString(R.string.T_ERR_REQUEST), Toast.LENGTH_LONG).show();
			}
			if (msg.getData().getString("exception") != null) {
				Toast.makeText(context, msg.getData().getString("exception"), Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createcomment);
		context = this;

		Bundle bundle = getIntent().getExtras();
		blogID = bundle.getString("blog_id");
		postID = bundle.getString("post_id");
		((TextView) findViewById(R.id.tvPostTitle)).setText(bundle.getString("post_title"));

		editComment = (EditText) findViewById(R.id.editComment);
		if (bundle.getString("author") != null) {
			editComment.setText("@" + bundle.getString("author") + ": ");
		}

		DBAdapter dbAdapter = DataUtils.getDBAdapter(context);
		accounts = dbAdapter.getAccountTable().getAllAccounts();
		dbAdapter.close();
		ArrayAdapter<String> names = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		for (BlogAccount acc : accounts) {
			names.add(acc.getAccountName());
		}
		spinnerAccount = (Spinner) findViewById(R.id.spinnerAccount);
		spinnerAccount.setAdapter(names);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(POST).setIcon(R.drawable.com_create);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals(POST)) {
			comment = editComment.getText().toString();
			if (accounts.isEmpty()) {
				Toast.makeText(context, getResources().getString(R.string.T_NO_ACC_ADDED), Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(comment.trim())) {
				Toast.makeText(context, "Write a comment first", Toast.LENGTH_LONG).show();
			} else {
				account = accounts.get(spinnerAccount.getSelectedItemPosition());
				pDialog = new ProgressDialog(context);
				pDialog.setTitle(getResources().getString(R.string.L_WAIT));
				pDialog.setMessage(getResources().getString(R.string.MSG_POST_COM));
				pDialog.setCancelable(false);
				pDialog.show();
				new Thread(this, "PostComment").start();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	public void run() {
		try {
			BlogUtils.postComment(blogID, postID, account.getUser(), account.getPass(), comment);
			handler.sendEmptyMessage(COMMENT_POSTED);
		} catch (NullPointerException e) {
			handler.sendEmptyMessage(1000);
		} catch (Exception e) {
			handler.sendMessage(DataUtils.prepareMsg(e));
		}
	}
}
