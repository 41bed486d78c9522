/*
 * Fetches and lists the comments on one blog post, and starts CreateComment to write a new comment
 * or reply to one. refreshComments disables the refresh button, shows a progress dialog and runs
 * run() on a "FetchComments" thread. run() looks up the account, fetches the feed through
 * BlogUtils, turns each entry into a map and sends a message to the handler. The handler closes
 * the dialog, re-enables the button, then either binds the maps to the list or shows the error
 * text. A long press stores the pressed comment's map for the Reply action.
 */
package com.torbevio.blog;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.torbevio.blog.bo.BlogAccount;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.exceptions.BlogawayException;
import com.torbevio.blog.utils.BlogUtils;
import com.torbevio.blog.utils.DataUtils;
import com.torbevio.blog.utils.TimeUtils;
import com.google.gdata.data.Entry;
import com.google.gdata.data.Feed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Comments extends Activity implements Runnable, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private String postID;
	private String blogID;
	private String postTitle;
	private ListView listView;
	private Context context;
	/**
	 * Each map has the keys "content", "author" and "time"; the author and time values carry "By:
	 * " and "On: " prefixes, and Reply strips the author prefix off again.
	 */
	private ArrayList<HashMap<String, String>> comments;
	private SimpleAdapter adapter;
	private ProgressDialog pDialog;
	private Button btnRefresh;
	private HashMap<String, String> selectedMap;
	private int accountID;
	
	private static final int COMMENTS_FETCHED = 1;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.comments);
		
		context = this;
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			postID = bundle.getString("post_id");
			blogID = bundle.getString("blog_id");
			postTitle = bundle.getString("post_title");
			// The "authstr" extra carries an int account id; when it is absent getInt returns 0,
			// which run() treats as no account.
			accountID = bundle.getInt("authstr");
		}
		
		initializeUIElements();
		// Called after initializeUIElements because refreshComments uses btnRefresh.
		refreshComments();
	}
	
	private void initializeUIElements() {
		listView = (ListView) findViewById(R.id.listComments);
		listView.setEmptyView(findViewById(R.id.empty));

		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenu.setHeaderTitle("Select an action");
				contextMenu.add("Reply");
			}
		});
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshComments();
			}
		});
	}
	
	private void refreshComments() {
		// Stays disabled until the handler runs, and run() sends a message on success and on every
		// caught exception, so a second fetch cannot start while one is in progress.
		btnRefresh.setEnabled(false);
		
		pDialog = new ProgressDialog(context);
		pDialog.setTitle(getResources().getString(R.string.L_WAIT));
		pDialog.setMessage("Retrieving commments for this post...");
		pDialog.show();
		
		Thread fetchComments = new Thread(this, "FetchComments");
		fetchComments.start();
	}
	
	@Override
	public void run() {
		try {
			Feed resultFeed;
			BlogAccount account = null;
			
			DBAdapter dbAdapter = DataUtils.getDBAdapter(context);
			// With accountID 0 no lookup happens, and the comments are requested with a null user
			// and password.
			if(accountID != 0) account = dbAdapter.getAccountTable().getAccount(accountID);
			dbAdapter.close();
			
			if(account != null) {
				resultFeed = BlogUtils.getComments(blogID, postID, account.getUser(), account.getPass());
			} else {
				resultFeed = BlogUtils.getComments(blogID, postID, null, null);
			}
			
			// A new list is assigned instead of clearing the old one, so the adapter already set
			// keeps its own list until the handler replaces it.
			comments = new ArrayList<HashMap<String,String>>();
			List<Entry> entries = resultFeed.getEntries();
			
			for(Entry entry : entries) {
				HashMap<String, String> hMap = new HashMap<String, String>();
				hMap.put("content", entry.getTextContent().getContent().getPlainText());
				// Only the first author of each entry is used.
				hMap.put("author", "By: "+entry.getAuthors().get(0).getName());
				hMap.put("time", "On: "+TimeUtils.getFormattedDate(entry.getPublished().toUiString()));
				
				comments.add(hMap);
			}
			
			handler.sendEmptyMessage(COMMENTS_FETCHED);
		} catch(BlogawayException e) {
			// Both catch branches pass the exception to packAndSendError; only the general branch
			// also prints the stack trace.
			packAndSendError(e);
		} catch (Exception e) {
			e.printStackTrace();
			packAndSendError(e);
		}
	}
	
	private void packAndSendError(Exception e) { 
		handler.sendMessage(DataUtils.prepareMsg(e));
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Done for every message, success or error, before checking which kind it is.
			pDialog.dismiss();
			btnRefresh.setEnabled(true);
			
			if(msg.what == COMMENTS_FETCHED) {
				String[] fromColumns = {"content", "time", "author"};
				// The i-th key in fromColumns fills the i-th view id, so content, time and author
				// go to R.id.content, R.id.time and R.id.author in each comments_row.
				adapter = new SimpleAdapter(context, comments, R.layout.comments_row, fromColumns,
						new int[]{R.id.content, R.id.time, R.id.author});
				listView.setAdapter(adapter);
				Toast.makeText(context, adapter.getCount()+" comment(s) retrieved", Toast.LENGTH_LONG).show();
			} 
			// Error messages are recognised by an "exception" entry in the message data, and that
			// text is shown as a toast.
			if(msg.getData().get("exception") != null) {
				Toast.makeText(context, msg.getData().getString("exception"), Toast.LENGTH_LONG).show();
			}
			if(msg.what == 1000) {
				pDialog.dismiss();
				Toast.makeText(context, getResources().getString(R.string.T_ERR_REQUEST), Toast.LENGTH_LONG).show();
			}
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem comment = menu.add("Comment");
		comment.setIcon(R.drawable.com_create);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getTitle().equals("Comment")) {
			// A new comment carries no "author" extra, unlike the Reply action below.
			Intent intent = new Intent(context, CreateComment.class);
			intent.putExtra("blog_id", blogID);
			intent.putExtra("post_id", postID);
			intent.putExtra("post_title", postTitle);
			
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int index, long position) {
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getTitle().equals("Reply")) {
			String author = selectedMap.get("author");
			// Strips the prefix added in run(): for "By: reader", indexOf returns 0, so
			// substring(4) leaves "reader".
			author = author.substring(author.indexOf("By: ")+4);
			
			Intent intent = new Intent(this, CreateComment.class);
			intent.putExtra("author", author);
			intent.putExtra("blog_id", blogID);
			intent.putExtra("post_id", postID);
			intent.putExtra("post_title", postTitle);
			
			startActivity(intent);
		}
		if(item.getTitle().equals("Delete")) {
			
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int index, long l) {
		// index is the row position, which matches the comments list the current adapter was built
		// from; returning false lets the context menu open.
		selectedMap = comments.get(index);
		return false;
	}
}
