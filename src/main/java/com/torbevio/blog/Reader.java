/*
 * Shows one stored blog post: it loads the post record from the local database by internal id,
 * then fetches the post's Atom entry on a worker thread while a progress dialog is shown. The
 * worker wraps the entry's content and labels in an HTML page and tells the Handler, which loads
 * the page into the WebView on the UI thread. If the first request returns 401, the worker retries
 * with a GoogleLogin header for the account linked to the post's feed. The options menu offers
 * comments and sharing and, for editable posts, editing and deletion. Deletion runs on the same
 * worker path, chosen through the action field.
 */
package com.torbevio.blog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbevio.blog.bo.AtomPost;
import com.torbevio.blog.bo.BlogAccount;
import com.torbevio.blog.bo.BlogFeeds;
import com.torbevio.blog.bo.BlogPosts;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.exceptions.BlogawayException;
import com.torbevio.blog.utils.BlogUtils;
import com.torbevio.blog.utils.DataUtils;
import com.torbevio.blog.utils.Parsers;
import com.google.gdata.client.GoogleService;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements Runnable so the activity itself is the body of each worker thread; run() reads the
 * action field to pick the job.
 */
public class Reader extends Activity implements Runnable{
	
	private BlogPosts post;
	private WebView wView;
	private TextView tvTitle;
	private Context ctx;
	private int postsInternalID;
	/**
	 * ACTION_DELETE is both a worker job selector and the Handler code for a successful delete;
	 * CONTENT_DOWNLOADED and UNAUTHORIZED are only Handler codes.
	 */
	private static final int ACTION_FETCH = 1;
	private static final int ACTION_DELETE = 2;
	private static final int CONTENT_DOWNLOADED = 3;
	private static final int UNAUTHORIZED = 4;
	private ProgressDialog pDialog;
	private boolean isEditable;
	private int accountID;
	/**
	 * Must be set before the worker thread starts; run() resets it to 0 when the job ends.
	 */
	private int action=0;
	/**
	 * The full HTML page built by the worker and read by the Handler; being static, it is shared
	 * by every Reader instance.
	 */
	public static StringBuffer strContent = new StringBuffer();
	/**
	 * Holds the page header and the post body only, without the label line or the closing tags.
	 */
	public static StringBuffer contentString = new StringBuffer();
	/**
	 * Comma-separated post labels, or empty when the entry has none.
	 */
	public static String labelString = "";
	/**
	 * Set only on the 401 retry path, from the linked account's user and password.
	 */
	public static String authString = "";
	
	/**
	 * Created on the activity's thread, so worker results are applied to views there; the progress
	 * dialog is dismissed first for every message code.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (pDialog != null) {
				pDialog.dismiss();
			}
			if (msg.what == CONTENT_DOWNLOADED) {
				wView.removeAllViews();
				// loadData gets the page percent-encoded, with the encoder's '+' for spaces turned
				// back into spaces; e.g. "a b+c" becomes "a+b%2Bc" and then "a b%2Bc".
				String temp = URLEncoder.encode(strContent.toString())
						.replaceAll("\\+", " ").replaceAll("\\n", "<br>");
				wView.loadData(temp, "text/html", "UTF-8");
			}
			else if (msg.what == ACTION_DELETE){
				Toast.makeText(ctx, "Post deleted", Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.putExtra("postID", post.getPostId());
				// Result code 5 plus the remote post id lets the calling screen drop the deleted
				// post.
				setResult(5, intent);
				finish();
			}
			else if (msg.what == UNAUTHORIZED){
				Toast.makeText(ctx, "Not authorized", Toast.LENGTH_LONG).show();
			}
			else if (msg.what==1000){
				if (pDialog != null) {
					pDialog.dismiss();
				}
				Toast.makeText(ctx, getResources().getString(R.string.T_ERR_REQUEST), Toast.LENGTH_LONG).show();
			}
			// Error messages from packAndSendError carry their text under "exception"; this check
			// runs for every code.
			if(msg.getData().get("exception")!=null){
				Toast.makeText(ctx, msg.getData().getString("exception"), Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader);
		ctx=this;
		Bundle extras = getIntent().getExtras();
		// Without extras, postsInternalID stays 0 and isEditable stays false.
		if(extras!=null){
			postsInternalID = extras.getInt("postid");
			isEditable = extras.getBoolean("isEditable");
		}
		// UI setup must come first because fetchBlogContent writes to tvTitle.
		initializeUIElements();
		fetchBlogContent();
	}



	/**
	 * Reads the post on the UI thread, then shows a dialog that cannot be cancelled; only a
	 * Handler message dismisses it.
	 */
	private void fetchBlogContent() {
		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		post = dbAdapter.getPostTable().retrievePostByID(postsInternalID);
		tvTitle.setText("    "+post.getPostName());
		pDialog = new ProgressDialog(ctx);
		pDialog.setTitle("Please wait...");
		pDialog.setMessage("Retrieving post from blogger");
		pDialog.setCancelable(false);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.show();
		Thread getDataThread = new Thread(this);
		// Set before start() so run() sees ACTION_FETCH.
		action = ACTION_FETCH;
		getDataThread.start();
		dbAdapter.close();
	}
	
	private void initializeUIElements() {
		tvTitle = (TextView) findViewById(R.id.tvPostTitle);
		wView = (WebView) findViewById(R.id.webView);
		// The spinner sits inside the WebView until the Handler calls removeAllViews on download.
		wView.addView(new ProgressBar(ctx));
		wView.getSettings().setBuiltInZoomControls(true);
		wView.getSettings().setJavaScriptEnabled(true);
		wView.getSettings().setLightTouchEnabled(true);
		wView.getSettings().setSupportZoom(true);
	}
	
	/**
	 * Runs on the worker thread. Any status other than 401 is treated as success and parsed as
	 * Atom, and the static buffers are reset before each attempt so content from an earlier post
	 * is not kept.
	 */
	private void startDonwloadContent() {
		HttpGet httpGet = new HttpGet(post.getLink());
		HttpResponse response;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpEntity entity;
		DBAdapter dbAdapter;
		try {
			try {
				strContent = new StringBuffer();
				contentString = new StringBuffer();
				labelString = "";
				response = httpclient.execute(httpGet);
				entity = response.getEntity();
				System.out.println(response.getStatusLine().getStatusCode());
				if (response.getStatusLine().getStatusCode() != 401) {
					InputStream istream = entity.getContent();
					strContent
							.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\"><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><link type=\"text/css\" href=\"http://www.blogger.com/styles/atom.css\" rel=\"Stylesheet\" /></head><body>");
					AtomPost aPost = Parsers.atomParser(istream);
					strContent.append(aPost.getContent());
					contentString.append(strContent);
					if(aPost.getLabels()!=null && aPost.getLabels().size()>0){
						strContent.append("<br>Labels: ");
						StringBuffer labels = new StringBuffer();
						Iterator<String> itrLabels = aPost.getLabels().iterator();
						while(itrLabels.hasNext()){
							labels.append(itrLabels.next()+", ");
						}
						labelString = labels.toString();
						// Drops the trailing separator; labels [a, b] build "a, b, " and are cut
						// to "a, b".
						int lastIndex = labelString.lastIndexOf(", ");
						labelString = labelString.substring(0, lastIndex);
						strContent.append(labelString);
					}
					strContent.append("</body></html>");
				} else {
					// Unauthorized: retry with the credentials of the account the feed belongs to
					dbAdapter = DataUtils.getDBAdapter(ctx);
					BlogFeeds blogFeed = dbAdapter.getFeedTable().getFeedDetails(post.getFeedID());
					// An account id of 0 means no account is linked to the feed, so no retry is
					// made.
					if(blogFeed.getAccountID()!=0){
						accountID = blogFeed.getAccountID();
						BlogAccount account = dbAdapter.getAccountTable().getAccount(blogFeed.getAccountID());
						authString = BlogUtils.getAuthString(account.getUser(), account.getPass());
						HttpGet httpGet1 = new HttpGet(post.getLink());
						DefaultHttpClient httpclient1 = new DefaultHttpClient();
						httpGet1.setHeader("Authorization", "GoogleLogin auth="+authString);
						try {
							strContent = new StringBuffer();
							contentString = new StringBuffer();
							labelString = "";
							HttpResponse response1 = httpclient1.execute(httpGet1);
							entity = response1.getEntity();
							InputStream istream = entity.getContent();
							strContent.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\"><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><link type=\"text/css\" href=\"http://www.blogger.com/styles/atom.css\" rel=\"Stylesheet\" /></head><body>");
							AtomPost aPost = Parsers.atomParser(istream);
							strContent.append(aPost.getContent());
							contentString.append(strContent);
							if(aPost.getLabels()!=null && aPost.getLabels().size()>0){
								strContent.append("<br>Labels: ");
								StringBuffer labels = new StringBuffer();
								Iterator<String> itrLabels = aPost.getLabels().iterator();
								while(itrLabels.hasNext()){
									labels.append(itrLabels.next()+", ");
								}
								labelString = labels.toString();
								int lastIndex = labelString.lastIndexOf(", ");
								labelString = labelString.substring(0, lastIndex);
								strContent.append(labelString);
							}
							strContent.append("</body></html>");
							handler.sendEmptyMessage(CONTENT_DOWNLOADED);
						} catch (Exception e) {
							// The rethrow reaches the outer catch blocks, which report the error
							// to the Handler.
							throw e;
						} finally {
							dbAdapter.close();
						}
					} else {
						handler.sendEmptyMessage(UNAUTHORIZED);
					}
					dbAdapter.close();
				}
				handler.sendEmptyMessage(CONTENT_DOWNLOADED);
			} catch (ClientProtocolException e) {
				packAndSendError(e);
			}
		} catch (IOException e) {
				packAndSendError(e);
		} catch (NullPointerException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1000);
		}catch (Exception e) {
			packAndSendError(e);
			return;
		}
	}

	/**
	 * Runs on the worker; the reset to 0 means a thread started without a new action does nothing.
	 */
	public void run() {
		if(action==ACTION_FETCH){
			startDonwloadContent();
		}
		if(action==ACTION_DELETE){
			deletePost();
		}
		action=0;
	}

	/**
	 * Comment and share items need a non-empty HTML link; edit and delete need isEditable.
	 * onOptionsItemSelected matches these exact titles.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(post.getHtmlLink()!=null && !TextUtils.isEmpty(post.getHtmlLink())){
			menu.add("See Comments").setIcon(R.drawable.comment);
			menu.add("Comment").setIcon(R.drawable.com_create);
			menu.add("Share").setIcon(R.drawable.share);
		}
		if(isEditable){
			menu.add("Edit").setIcon(R.drawable.create_post);
			menu.add("Delete").setIcon(R.drawable.dratfs_discard);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getTitle().equals("See Comments")){
			Intent intentComment = new Intent(ctx, Comments.class);
			intentComment.putExtra("post_id",post.getPostId());
			intentComment.putExtra("blog_id",post.getBlogId());
			intentComment.putExtra("post_title",post.getPostName());
			// accountID is assigned only on the 401 retry path, so it stays 0 when the first
			// request succeeded.
			intentComment.putExtra("authstr", accountID);
			startActivity(intentComment);
		}
		
		if(item.getTitle().equals("Comment")){
			DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
			// Commenting needs at least one stored account.
			if (dbAdapter.getAccountTable().getAllAccounts().size() < 1) {
				Toast.makeText(ctx,
						ctx.getResources().getString(R.string.T_NO_ACC_ADDED),
						Toast.LENGTH_LONG).show();
			} else {
				Intent intentComment = new Intent(ctx, CreateComment.class);
				intentComment.putExtra("post_id", post.getPostId());
				intentComment.putExtra("blog_id", post.getBlogId());
				intentComment.putExtra("post_title", post.getPostName());
				startActivity(intentComment);
			}
			dbAdapter.close();
		}
		
		if (item.getTitle().equals("Edit")) {
			Intent intentEdit = new Intent(ctx, CreatePost.class);
			intentEdit
					.putExtra("postid", post.getPostInternalId());
			intentEdit.putExtra("alter", "alter");
			startActivity(intentEdit);
			// Closes the reader after opening the editor, so the post is read again when the
			// reader is next opened.
			finish();
		}

		if(item.getTitle().equals("Delete")){
			pDialog = new ProgressDialog(ctx);
			pDialog.setMessage("Deleting post");
			pDialog.setTitle("Please wait...");
			pDialog.show();
			Thread deletePostThread = new Thread(this, "DeleteThread");
			// Set before start() so run() calls deletePost.
			action = ACTION_DELETE;
			deletePostThread.start();
		}
		
		if(item.getTitle().equals("Share")){
			// The share text is the quoted post title followed by the post's HTML link.
			String shareBody = "Check out this blog "+" \""+post.getPostName()+"\"   ";
			shareBody+=post.getHtmlLink();
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, post.getPostName());
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			sharingIntent.setType("text/plain");
			startActivity(Intent.createChooser(sharingIntent, null));
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pDialog.dismiss();
		pDialog=null;
	}
	
	
	/**
	 * Uses the feed's account credentials to get a GoogleService and delete the remote post, then
	 * removes the local row. Every exception is turned into a Handler message, so the dialog is
	 * always dismissed. The local accountID hides the field of the same name.
	 */
	private void deletePost() {
		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		int feedID = post.getFeedID();
		BlogFeeds blogfeed = dbAdapter.getFeedTable().getFeedDetails(feedID);
		int accountID = blogfeed.getAccountID();
		BlogAccount blogAccount = dbAdapter.getAccountTable().getAccount(accountID);
		dbAdapter.close();
		try {
			GoogleService gService = BlogUtils.getService(blogAccount.getUser(),blogAccount.getPass());
			BlogUtils.deletePost(gService, post.getLink());
			// the local record goes only once Blogger has deleted the post
			dbAdapter = DataUtils.getDBAdapter(ctx);
			dbAdapter.getPostTable().deletePostByPostID(post.getPostId());
			dbAdapter.close();
			handler.sendEmptyMessage(ACTION_DELETE);
		} catch (GoogleService.CaptchaRequiredException e) {
			packAndSendError(e);
		} catch (BlogawayException e) {
			packAndSendError(e);
		} catch (ServiceException e) {
			packAndSendError(e);
		} catch (IOException e) {
			packAndSendError(e);
		} catch (NullPointerException e) {
			packAndSendError(e);
		}catch (Exception e) {
			packAndSendError(e);
		}
	}
	
	/**
	 * Turns the exception into a Message through DataUtils and posts it, so the UI thread
	 * dismisses the dialog and shows the error.
	 */
	private void packAndSendError(Exception e) {
		Message msg = DataUtils.prepareMsg(e);
		handler.sendMessage(msg);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
