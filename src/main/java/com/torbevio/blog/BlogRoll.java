/*
 * Shows the blogs returned by getFeeds(0, BlogFeeds.OTHERS) in a list and lets the user add, open
 * or delete them. The list is loaded from the database in initializeUIElements and loaded again in
 * onDismiss after an AddFeedDialog closes with FLAG_OK. A tap opens Posts for that feed. A long
 * press records the feed id in selectedFeedID, and the context menu's show and delete actions use
 * it.
 */
package com.torbevio.blog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbevio.blog.bo.BlogFeeds;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.layouts.AddFeedDialog;
import com.torbevio.blog.layouts.FeedAdapter;
import com.torbevio.blog.utils.DataUtils;

public class BlogRoll extends Activity implements DialogInterface.OnDismissListener, AdapterView.OnItemClickListener,
												  AdapterView.OnItemLongClickListener {
	private Context ctx;
	private ListView listView;
	private FeedAdapter adapter;
	private int selectedFeedID;
	
	/**
	 * The menu titles also serve as identifiers: the selection handlers compare item titles to
	 * these constants, so adding and matching always use the same text.
	 */
	private static final String ADD_FEED = "Add Blog";
	private static final String SHOW_POSTS = "Show posts";
	private static final String DELETE = "Delete";
	private static final String SELECT_AN_ACTION = "Select an action";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blogroll);
		
		ctx = this;
		
		initializeUIElements();
	}
	
	private void initializeUIElements() {
		listView = (ListView) findViewById(R.id.listBlogs);
		listView.setEmptyView(findViewById(R.id.empty));

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenu.setHeaderTitle(SELECT_AN_ACTION);
				contextMenu.add(SHOW_POSTS);
				contextMenu.add(DELETE);
			}
		});
		
		//TODO:Investigate performance improvements(DB call in main thread)
		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		// onDismiss repeats this exact query, so both places show the same set of feeds.
		adapter = new FeedAdapter(ctx, dbAdapter.getFeedTable().getFeeds(0, BlogFeeds.OTHERS));
		listView.setAdapter(adapter);
		dbAdapter.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem addFeed = menu.add(ADD_FEED);
		addFeed.setIcon(R.drawable.add_feed);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getTitle().equals(ADD_FEED)) {
			AddFeedDialog addDialog = new AddFeedDialog(ctx);
			addDialog.setOnDismissListener(this);
			addDialog.show();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only a dialog whose flag is FLAG_OK causes a reload; any other flag leaves the current
		// adapter in place.
		if(dialog instanceof AddFeedDialog) {
			if(((AddFeedDialog)dialog).getFlag() == AddFeedDialog.FLAG_OK) {
				//TODO:Investigate performance improvements(DB call in main thread)
				DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
				// A fresh adapter is built and set rather than updating the old one, so the newly
				// added feed is included.
				adapter = new FeedAdapter(ctx, dbAdapter.getFeedTable().getFeeds(0, BlogFeeds.OTHERS));
				listView.setAdapter(adapter);
				dbAdapter.close();
			} 
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int index, long longIndex) {
		// Relies on the row view's tag holding its BlogFeeds; Posts receives only the feed id,
		// under "feedid".
		BlogFeeds feed = (BlogFeeds) view.getTag();
		Intent intent = new Intent(ctx, Posts.class);
		intent.putExtra("feedid", feed.getFeedID());
		startActivity(intent);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if(item.getTitle().equals(SHOW_POSTS)) {
			Intent intent = new Intent(ctx, Posts.class);
			// selectedFeedID comes from the long press that opened this menu, so this does the
			// same as a tap on that row.
			intent.putExtra("feedid", selectedFeedID);
			startActivity(intent);
		}
		if(item.getTitle().equals(DELETE)) {
			DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
			// The feed's posts and its row are removed from the database first, then the row from
			// the adapter. notifyDataSetChanged redraws the list.
			dbAdapter.getPostTable().deleteAllPostsForFeed(selectedFeedID);
			dbAdapter.getFeedTable().deleteFeedByID(selectedFeedID);
			dbAdapter.close();
			adapter.deleteFeed(selectedFeedID);
			adapter.notifyDataSetChanged();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
		BlogFeeds feed = (BlogFeeds) view.getTag();
		// Returning false lets the long press fall through to the context menu built in
		// initializeUIElements.
		selectedFeedID = feed.getFeedID();
		return false;
	}
}
