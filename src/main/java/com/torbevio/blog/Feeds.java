package com.torbevio.blog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbevio.blog.bo.BlogFeeds;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.layouts.FeedAdapter;
import com.torbevio.blog.utils.DataUtils;

/**
 * The blogs of one account (extras "account" and "account_name"). The default blog is the one new
 * posts go to.
 */
public class Feeds extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private Context ctx;
	private FeedAdapter adapter;
	private int accountID;
	private int selectedFeedID;

	private static final String SHOW_POSTS = "Show posts";
	private static final String SET_DEFAULT = "Set as default";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feeds);
		ctx = this;

		Bundle bundle = getIntent().getExtras();
		accountID = bundle.getInt("account");
		((TextView) findViewById(R.id.tvHeader)).setText(bundle.getString("account_name"));

		ListView listView = (ListView) findViewById(R.id.listFeeds);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenu.setHeaderTitle("Select an action");
				contextMenu.add(SHOW_POSTS);
				contextMenu.add(SET_DEFAULT);
			}
		});

		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		adapter = new FeedAdapter(ctx, dbAdapter.getFeedTable().getFeeds(accountID, BlogFeeds.MINE));
		dbAdapter.close();
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int index, long id) {
		showPosts(((BlogFeeds) view.getTag()).getFeedID());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> listView, View view, int index, long id) {
		selectedFeedID = ((BlogFeeds) view.getTag()).getFeedID();
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().equals(SHOW_POSTS)) {
			showPosts(selectedFeedID);
		}
		if (item.getTitle().equals(SET_DEFAULT)) {
			DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
			dbAdapter.getFeedTable().setDefaultFeed(accountID, selectedFeedID);
			dbAdapter.close();
			adapter.setDefault(selectedFeedID);
			adapter.notifyDataSetChanged();
		}
		return super.onContextItemSelected(item);
	}

	private void showPosts(int feedID) {
		Intent intent = new Intent(ctx, Posts.class);
		intent.putExtra("feedid", feedID);
		startActivity(intent);
	}
}
