/*
 * Lists the stored blog accounts and lets the user open one, add one, set a default, change its
 * password or delete it. Each onResume starts a background thread (run) that reads all accounts
 * into a new AccountAdapter and then posts ACCOUNTS_LOADED, so the handler attaches that adapter
 * on the UI thread. A long press stores the row's BlogAccount in selectedAccount, and the
 * context-menu actions then act on it. Deleting goes from posts to feeds to the account row, and
 * each helper opens and closes its own DBAdapter.
 */
package com.torbevio.blog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.torbevio.blog.bo.BlogAccount;
import com.torbevio.blog.bo.BlogFeeds;
import com.torbevio.blog.bo.BlogPosts;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.layouts.AccountAdapter;
import com.torbevio.blog.utils.DataUtils;

import java.util.ArrayList;

public class Accounts extends Activity implements Runnable, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private Context ctx;
	private ListView listView;
	private BlogAccount selectedAccount;
	private AccountAdapter adapter;
	/**
	 * The what code that run() sends once the adapter is built and that the handler checks before
	 * attaching it.
	 */
	private static final int ACCOUNTS_LOADED = 1;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.accounts);
		
		ctx = this;
		
		initializeUIElements();
	}
	
	private void initializeUIElements() {
		Button btnAddNewAccount = (Button) findViewById(R.id.btnAddAccount);
		btnAddNewAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNewAccount();
			}
		});
		
		listView = (ListView) findViewById(R.id.listAccounts);
		listView.setEmptyView(findViewById(R.id.empty));
		
		listView.setOnItemClickListener(this);
		// The handler in onContextItemSelected matches these titles by exact string, so a title
		// changed here must also be changed there or its action stops running.
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenu.setHeaderTitle("Select an action");
				contextMenu.add("Set as default");
				contextMenu.add("Delete account");
				contextMenu.add("Change password");
			}
		});
		listView.setOnItemLongClickListener(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem addAccount = menu.add("Add Account");
		addAccount.setIcon(R.drawable.add_feed);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getTitle().equals("Add Account")) {
			addNewAccount();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void addNewAccount() {
		Intent intent = new Intent(this, Setup.class);
		startActivity(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Reloading on every resume, not only in onCreate, makes an account created in Setup show
		// up when the user returns.
		Thread loadAccs = new Thread(this);
		loadAccs.start();
	}
	
	@Override
	public void run() {
		// Runs off the UI thread and only builds the adapter; the list view itself is touched only
		// in the handler.
		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		adapter = new AccountAdapter(dbAdapter.getAccountTable().getAllAccounts(), ctx);
		
		handler.sendEmptyMessage(ACCOUNTS_LOADED);
		dbAdapter.close();
	}
	
	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity,
	 * which is the main thread where setAdapter must run.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == ACCOUNTS_LOADED) {
				listView.setAdapter(adapter);
			}
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int arg2, long arg3) {
		// Relies on each row view's tag holding its BlogAccount, and Feeds receives the account id
		// and name as extras.
		BlogAccount account = (BlogAccount) view.getTag();
		Intent intent = new Intent(ctx, Feeds.class);
		intent.putExtra("account", account.getAccountID());
		intent.putExtra("account_name", account.getAccountName());
		startActivity(intent);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int index, long arg3) {
		// Returning false leaves the long press unconsumed, so the list goes on to show the
		// context menu, whose actions use the account stored here.
		selectedAccount = (BlogAccount) view.getTag();
		return false;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getTitle().equals("Set as default")) {
			DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
			dbAdapter.getAccountTable().setDefAcc(selectedAccount.getAccountID());
			
			adapter.setDefaultAccount(selectedAccount.getAccountID());
			adapter.notifyDataSetChanged();
			dbAdapter.close();
		}
		if(item.getTitle().equals("Change password")) {
			Intent intent = new Intent(ctx, ManageAccount.class);
			intent.putExtra("user", selectedAccount.getUser());
			intent.putExtra("pass", selectedAccount.getPass());
			intent.putExtra("account", selectedAccount.getAccountName());
			startActivity(intent);
		}
		if(item.getTitle().equals("Delete account")) {
			// The account's feeds and their posts are deleted first, and the account row after
			// them.
			int accountId = selectedAccount.getAccountID();
			deleteFeeds(accountId);
			
			DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
			dbAdapter.getAccountTable().deleteAccountById(accountId);
			
			adapter.deleteAccount(selectedAccount.getAccountID());
			
			// isDefault reads the in-memory account captured at the long press. If it was the
			// default and at least one account remains, setAccountAsDefault picks a new one, and
			// its returned row id is narrowed to int to mark it in the adapter. When no accounts
			// remain, no default is set.
			if(selectedAccount.isDefault() && dbAdapter.getAccountTable().getAllAccounts().size() > 0) {
				long row_id = dbAdapter.getAccountTable().setAccountAsDefault();
				adapter.setDefaultAccount((int) row_id);
			}
			
			adapter.notifyDataSetChanged();
			dbAdapter.close();
			
			Toast.makeText(ctx, "Account deleted", Toast.LENGTH_LONG).show();
		}
		return super.onContextItemSelected(item);
	}
	
	//XXX:maybe this should be a transaction
	private void deleteFeeds(int accountId) {
		// Reads the feed list and closes the connection, then for each feed deletes its posts
		// before the feed row, so deletePosts never shares a connection with this loop.
		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		ArrayList<BlogFeeds> feeds = dbAdapter.getFeedTable().getFeeds(accountId);
		dbAdapter.close();
		
		for(BlogFeeds feed : feeds) {
			deletePosts(feed.getFeedID());
			dbAdapter = DataUtils.getDBAdapter(ctx);
			dbAdapter.getFeedTable().deleteFeedByID(feed.getFeedID());
			dbAdapter.close();
		}
	}
	
	private void deletePosts(int feedId) {
		// Deletes one post at a time by post id using a single DBAdapter for the whole feed; an
		// empty list deletes nothing.
		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		ArrayList<BlogPosts> posts = dbAdapter.getPostTable().getPostsByFeedID(feedId);
		
		for(BlogPosts post : posts) {
			dbAdapter.getPostTable().deletePostByPostID(post.getPostId());
		}
		dbAdapter.close();
	}

}
