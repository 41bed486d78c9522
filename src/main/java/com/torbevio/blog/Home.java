package com.torbevio.blog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.torbevio.blog.bo.BlogAccount;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.utils.DataUtils;

/**
 * The start screen: one image for each part of the program.
 */
public class Home extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		int[] images = {R.id.imgCreatePost, R.id.imgDrafts, R.id.imgReadBlogs, R.id.imgMyBlogs,
				R.id.imgAccounts, R.id.imgSettings};
		for (int id : images) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imgCreatePost:
			startActivity(new Intent(this, CreatePost.class));
			break;
		case R.id.imgDrafts:
			startActivity(new Intent(this, Drafts.class));
			break;
		case R.id.imgReadBlogs:
			startActivity(new Intent(this, BlogRoll.class));
			break;
		case R.id.imgMyBlogs:
			openMyBlogs();
			break;
		case R.id.imgAccounts:
			startActivity(new Intent(this, Accounts.class));
			break;
		case R.id.imgSettings:
			startActivity(new Intent(this, Settings.class));
			break;
		}
	}

	/**
	 * Opens the blogs of the default account.
	 */
	private void openMyBlogs() {
		DBAdapter dbAdapter = DataUtils.getDBAdapter(this);
		if (dbAdapter.getAccountTable().getAllAccounts().size() < 1) {
			Toast.makeText(this, getResources().getString(R.string.T_CONFIG_ACC), Toast.LENGTH_LONG).show();
		} else {
			BlogAccount account = dbAdapter.getAccountTable().getDefaultAccount();
			Intent intent = new Intent(this, Feeds.class);
			intent.putExtra("account", account.getAccountID());
			intent.putExtra("account_name", account.getAccountName());
			startActivity(intent);
		}
		dbAdapter.close();
	}
}
