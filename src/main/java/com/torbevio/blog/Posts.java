/*
 * Shows a feed's posts one page at a time from the local database. On refresh it fetches from the
 * remote service the posts published since two days before the feed's last sync, stores them, and
 * reloads the current page. The activity is its own Runnable: loadPostFromDB and refresh set the
 * static requestCode and start a thread running run. That thread fills the adapter through
 * runOnUiThread in retrievePostsByPage, then posts POSTS_LOADED, POSTS_NO_MORE, 1000 or an error
 * message to handler. pageNo is changed by the Back and Next clicks and by handler when a page
 * turns out empty, and manipulateButtons sets the navigation buttons from it. Opening a post marks
 * it read and starts Reader, and a result code of 5 removes that post from the list.
 */
package com.torbevio.blog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbevio.blog.bo.BlogAccount;
import com.torbevio.blog.bo.BlogFeeds;
import com.torbevio.blog.bo.BlogPosts;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.layouts.PostsAdapter;
import com.torbevio.blog.utils.BlogUtils;
import com.torbevio.blog.utils.DataUtils;
import com.torbevio.blog.utils.ExceptionUtils;
import com.torbevio.blog.utils.TimeUtils;
import com.google.gdata.client.GoogleService;
import com.google.gdata.client.Query;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Entry;
import com.google.gdata.data.Feed;
import com.google.gdata.data.Person;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Interface component to display the list of posts of a given feed. 
 */
public class Posts extends Activity implements Runnable, AdapterView.OnItemClickListener {

	/**
	 * Progress bar for when the user clicks on refresh button
	 */
	private ProgressBar pBar;
	
	private Context ctx;
	
	/**
	 * The headerText
	 */
	private TextView tvHeader;
	
	/**
	 * Previous and Next buttons for pagination, and the Refresh button
	 */
	private Button btnBack, btnNext, btnRefresh; 
	
	/**
	 * The listview that displays the list of posts
	 */
	private ListView listView;
	
	/**
	 * The internal ID of the feed whose posts are displayed here
	 */
	private int feedID;
	
	/**
	 * The current page viewed by the user
	 */
	private int pageNo = 0; 
	
	/**
	 * Request code for loading the posts of the current page from the local database
	 */
	private static final int FETCH_FROM_DB = 1;
	
	/**
	 * Request code for fetching new posts from the remote server via API
	 */
	private static final int FETCH_FROM_BLOGGER = 2;
	
	/**
	 * Read by run to choose between a database load and a remote fetch, and reset to 0 when run
	 * ends. Being static, it is shared by every instance of the class.
	 */
	private static int requestCode = 0;
	
	private static final int POSTS_LOADED = 2;
	private static final int POSTS_NO_MORE = 3;
	
	/**
	 * The adapter holding the posts of the current page
	 */
	private PostsAdapter adapter;

	/**
	 * Holds the posts built from the last remote fetch, replaced by the list that insertPosts
	 * returns.
	 */
	private ArrayList<BlogPosts> listOfPostsRetrieved;
	
	private BlogFeeds feed;
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Refresh is enabled again on every message, because refresh disabled it before
			// starting the thread.
			btnRefresh.setEnabled(true);
			if (msg.what == POSTS_NO_MORE) {
				pBar.setVisibility(View.GONE);
				
				Toast.makeText(ctx, "No posts to view", Toast.LENGTH_LONG).show();
				
				// For example, if Next moves to page 2 and that page is empty, pageNo drops back
				// to 1 and page 1 is loaded again. On page 0 there is nowhere to step back to.
				if(pageNo > 0) {
					// the user clicked on the Next button but there are no posts.
					// So move back to the previous page and list it again
					pageNo = pageNo - 1;
					loadPostFromDB();
				}
				// If pageNo has ended at 0, manipulateButtons below enables Next again.
				btnNext.setEnabled(false);
				
				manipulateButtons();
			}
			else if (msg.what == POSTS_LOADED) {
				pBar.setVisibility(View.GONE);
				// The adapter already holds the page's posts, filled on the UI thread by
				// retrievePostsByPage. Here it is attached again to the list.
				listView.setAdapter(adapter);
				manipulateButtons();
			}
			else if (msg.what == 1000) {
				pBar.setVisibility(View.GONE);
				Toast.makeText(ctx, getResources().getString(R.string.T_ERR_REQUEST), Toast.LENGTH_LONG).show();
			}
			else if (msg.getData().get("exception") != null) {
				pBar.setVisibility(View.GONE);
				Toast.makeText(ctx, ExceptionUtils.getDisplayExMsg(msg.getData().getString("exception"), 
						ctx), Toast.LENGTH_LONG).show();
				
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.posts);
		ctx = this;
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Without the "feedid" extra, feedID stays 0 and that id is used for the feed lookup
			// below.
			feedID = bundle.getInt("feedid");
		}
		
		initializeUIElements();
		
		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		// The feed is loaded on the UI thread before any thread starts, because run and
		// onItemClick both read it.
		feed = dbAdapter.getFeedTable().getFeedDetails(feedID);
		dbAdapter.close();
		
		tvHeader.setText(feed.getTitle());
	}
	
	private void initializeUIElements() {
		pBar = (ProgressBar) findViewById(R.id.pBar);
		listView = (ListView) findViewById(R.id.listPosts);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(this);
		adapter = new PostsAdapter(ctx, new ArrayList<BlogPosts>());
		listView.setAdapter(adapter);
		
		tvHeader = (TextView) findViewById(R.id.tvHeader);
		btnBack = (Button) findViewById(R.id.btnPrev);
		btnNext = (Button) findViewById(R.id.btnNext);
		
		btnBack.setEnabled(false);
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Going back means a later page exists, so Next is enabled before the reload.
				pageNo = pageNo - 1;
				
				btnNext.setEnabled(true);
				
				loadPostFromDB();
			}
		});
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No check is made here. If the new page is empty, handler gets POSTS_NO_MORE and
				// steps back.
				pageNo = pageNo + 1;
				loadPostFromDB();
			}
		});
		
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
	}

	public void run() {
		if (requestCode == FETCH_FROM_DB) {
			if (retrievePostsByPage().isEmpty()) {
				handler.sendEmptyMessage(POSTS_NO_MORE);
			} else {
				handler.sendEmptyMessage(POSTS_LOADED);
			}
		} else if (requestCode == FETCH_FROM_BLOGGER) {
			DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
			try {
                URL url;
                GoogleService myService;
                /**
                 * if feed.getAccountID() is zero then it is a public ID feed
                 */
                if (feed.getAccountID() != 0) {
                    // Signs in with the user and password stored for the feed's account.
                    BlogAccount blogAcc = dbAdapter.getAccountTable().getAccount(feed.getAccountID());
                    myService = BlogUtils.getService(blogAcc.getUser(), blogAcc.getPass());
                } else {
                    myService = BlogUtils.getService();
                }

                url = new URL(BlogUtils.getPostsFeedUrl(feed.getUrl()));
                Query myQuery = new Query(url);
                // The start time is the last sync time minus two days. For example,
                // 1000*60*60*24*2 = 172,800,000 ms, which fits in an int.
                Date date = TimeUtils.getDate(feed.getLastSynced());
                date.setTime(date.getTime()-(1000 * 60 * 60 * 24 * 2));
                DateTime startTime = new DateTime(date);

                myQuery.setPublishedMin(startTime);

                Feed resultFeed = myService.query(myQuery, Feed.class);
                List<Entry> listOfEntries = resultFeed.getEntries();

                // When no entries come back, POSTS_LOADED is sent without reloading, so the
                // current list stays as it was.
                if (listOfEntries.size() > 0) {
                    listOfPostsRetrieved = new ArrayList<>();
                    BlogPosts blogPost;
                    Entry e;

                    Iterator<Entry> entryIterator = listOfEntries.iterator();
                    while (entryIterator.hasNext()) {
                        e = entryIterator.next();

                        blogPost = new BlogPosts();
                        // Entries without an HTML link get "NA", which onItemClick treats as a
                        // draft.
                        if (e.getHtmlLink() != null)
                            blogPost.setHtmlLink(e.getHtmlLink().getHref().toString());
                        else
                            blogPost.setHtmlLink("NA");

                        blogPost.setPostName(e.getTitle().getPlainText());
                        List<Person> listOfAuthors = e.getAuthors();
                        // Only the first author is stored, and the code expects each entry to have
                        // at least one.
                        blogPost.setAuthor(listOfAuthors.get(0).getName());

                        blogPost.setUpdated(e.getUpdated().toUiString());

                        blogPost.setLink(e.getSelfLink().getHref());

                        String idStr = e.getId();
                        // Keeps the text after the first "post-". If that marker is absent,
                        // indexOf returns -1 and the substring starts at index 4.
                        String postID = idStr.substring(idStr.indexOf("post-") + 5);
                        blogPost.setPostId(postID);
                        blogPost.setFeedID(feedID);

                        listOfPostsRetrieved.add(blogPost);
                    }

                    // insert the posts into DB and get them back
                    listOfPostsRetrieved = dbAdapter.getPostTable().insertPosts(listOfPostsRetrieved, feedID, feed.getBlogID());

                    if (listOfPostsRetrieved.size() > 0) {
                        /**
                         * Check for the first item and get the updated time and update the feed lastsync to this updated time
                         */
                        String updated = listOfPostsRetrieved.get(0).getUpdated();
                        dbAdapter.getFeedTable().updateLastSyncDateOfFeed(feed.getFeedID(), updated);
                    }

                    // Reloads the current page from the database so that the stored posts are
                    // shown.
                    if (retrievePostsByPage().isEmpty()) {
                        handler.sendEmptyMessage(POSTS_NO_MORE);
                    } else {
                        handler.sendEmptyMessage(POSTS_LOADED);
                    }

                    dbAdapter.close();
                } else {
                    handler.sendEmptyMessage(POSTS_LOADED);
                }
            } catch (MalformedURLException e) {
                packAndSendError(e);
            } catch (IOException e) {
                packAndSendError(e);
            } catch (ServiceException e) {
                packAndSendError(e);
            } catch (NullPointerException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(1000);
            } catch (Exception e) {
                packAndSendError(e);
            } finally {
                // The adapter is closed here on every path, including after the close on the
                // success path.
                dbAdapter.close();
            }
		}
		// Cleared so that a thread started without setting requestCode does nothing.
		requestCode = 0;
	}
	
	private void refresh() {
		// Refresh stays disabled until handler receives the thread's next message.
		btnRefresh.setEnabled(false);
		pBar.setVisibility(View.VISIBLE);
		Thread th = new Thread(this);
		// Set before start so that run sees FETCH_FROM_BLOGGER.
		requestCode = FETCH_FROM_BLOGGER;
		th.start();
	}
	
	public void onItemClick(AdapterView<?> listv, View v, int position, long id) {
		// The row's tag holds its BlogPosts. The read mark goes to the adapter for display and to
		// the database to persist it.
		BlogPosts post = (BlogPosts) v.getTag();
		if(post.getHtmlLink() != null && !post.getHtmlLink().equals("NA")) {
			adapter.markAsRead(post.getPostInternalId());	
			adapter.notifyDataSetChanged();
			
			DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
			dbAdapter.getPostTable().markAsRead(post.getPostInternalId());
			dbAdapter.close();
			
			Intent intent = new Intent(this, Reader.class);
			intent.putExtra("postid", post.getPostInternalId());
			// Only feeds marked MINE open in Reader as editable.
			if(feed.getWhose() == BlogFeeds.MINE) {
				intent.putExtra("isEditable", true);
			}
			else {
				intent.putExtra("isEditable", false);
			}
			startActivityForResult(intent, 1);
		} else {
			Toast.makeText(this, "You cannot view a draft", Toast.LENGTH_LONG).show();
		}
	}
	
	private void loadPostFromDB() {
		pBar.setVisibility(View.VISIBLE);
		
		Thread postsThread = new Thread(this);
		requestCode = FETCH_FROM_DB;
		postsThread.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reader's result code 5, with a "postID" extra, removes that post from the displayed list
		// without reloading it. The request code is not checked.
		if(resultCode == 5) {
			String id = data.getStringExtra("postID");
			adapter.removePost(id);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first display and on every return from Reader, reloading the current page.
		loadPostFromDB();
	}
	
	/**
	 * Retrieves all the posts from local database based on the current pageNo and returns them;
	 * the adapter takes them on the UI thread, ahead of the message that the caller sends
	 */
	private ArrayList<BlogPosts> retrievePostsByPage() {
		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		// Reads the page for feedID at pageNo. The final list is captured by the Runnable below.
		final ArrayList<BlogPosts> listOfPosts = dbAdapter.getPostTable().getPostsByFeedIDAndPage(feedID, pageNo);
		runOnUiThread(new Runnable() {
			public void run() {
				if(adapter == null) {
					adapter = new PostsAdapter(ctx, listOfPosts);
				} else {
					adapter.clear();
					adapter.addPosts(listOfPosts);
					adapter.notifyDataSetChanged();
				}
			}
		});
		// The database is closed right away, while the adapter update may still be waiting on the
		// UI thread.
		dbAdapter.close();
		return listOfPosts;
	}
	
	/**
	 * Enables/Disables the navigation buttons viz, Next and Previous
	 */
	private void manipulateButtons() {
		// Page 0 has no previous page. On later pages Back is enabled only when the adapter holds
		// posts, and Next is left as it is.
		if(pageNo == 0) {
			btnBack.setEnabled(false);
			btnNext.setEnabled(true);
		} else if(pageNo > 0) {
			if (!adapter.isEmpty()) {
				btnBack.setEnabled(true);
			}
		}
	}

	private void packAndSendError(Exception e) {
        // Builds the handler message from the exception with DataUtils.prepareMsg.
        handler.sendMessage(DataUtils.prepareMsg(e));
    }
}
