package com.torbevio.blog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.torbevio.blog.bo.BlogFeeds;
import com.torbevio.blog.bo.PostsToRead;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.utils.DataUtils;

import java.util.ArrayList;

/**
 * The unread posts of all blogs, opened from the new-posts notification.
 */
public class UnreadPosts extends Activity implements AdapterView.OnItemClickListener {
	private Context ctx;
	private ListView listView;
	private ArrayList<PostsToRead> posts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.unread_posts);
		ctx = this;

		listView = (ListView) findViewById(R.id.listUnread);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		posts = dbAdapter.getPostTable().getUnreadPosts();
		dbAdapter.close();
		ArrayAdapter<String> titles = new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1);
		for (PostsToRead post : posts) {
			titles.add(post.getPostTitle());
		}
		listView.setAdapter(titles);
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int index, long id) {
		PostsToRead post = posts.get(index);
		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		String htmlLink = dbAdapter.getPostTable().retrievePostByID(post.getPostId()).getHtmlLink();
		if (htmlLink == null || htmlLink.equals("NA")) {
			dbAdapter.close();
			Toast.makeText(ctx, "You cannot view a draft", Toast.LENGTH_LONG).show();
			return;
		}
		dbAdapter.getPostTable().markAsRead(post.getPostId());
		BlogFeeds feed = dbAdapter.getFeedTable().getFeedDetails(post.getFeedId());
		dbAdapter.close();

		Intent intent = new Intent(ctx, Reader.class);
		intent.putExtra("postid", post.getPostId());
		intent.putExtra("isEditable", feed.getWhose() == BlogFeeds.MINE);
		startActivity(intent);
	}
}
