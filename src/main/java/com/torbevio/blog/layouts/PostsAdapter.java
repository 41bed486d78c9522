/*
 * Feeds a ListView with blog posts: unread ones get white text and an icon, read ones turn gray,
 * and drafts get a magenta author line. The list belongs to the caller and is edited in place by
 * removePost, markAsRead, addPosts and clear. addPosts also re-sorts it by the natural order of
 * BlogPosts.
 */
package com.torbevio.blog.layouts;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbevio.blog.R;
import com.torbevio.blog.bo.BlogPosts;

import java.util.ArrayList;
import java.util.Collections;

public class PostsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<BlogPosts> listOfPosts;
	
	public PostsAdapter(Context context, ArrayList<BlogPosts> listOfPosts) {
	
		this.context = context;
		this.listOfPosts = listOfPosts;
	}
	@Override
	public int getCount() {

		return this.listOfPosts.size();
	}

	@Override
	public Object getItem(int index) {

		return listOfPosts.get(index);
	}

	@Override
	public long getItemId(int index) {

		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		BlogPosts blogPosts = listOfPosts.get(position);
		
		if (convertView == null) {
		
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.posts_row, null);
		}
		
		convertView.setTag(blogPosts);
		
		TextView textViewPostTitle = (TextView) convertView.findViewById(R.id.tvPostTitle);
		textViewPostTitle.setText("  " + blogPosts.getPostName());
		
		if (!blogPosts.isRead()) {
		
			textViewPostTitle.setTextColor(Color.WHITE);
			textViewPostTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unread, 0, 0, 0);
		
		} else {
		
			textViewPostTitle.setTextColor(Color.GRAY);
			// Zero ids clear any unread icon left on a recycled row view.
			textViewPostTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		TextView textViewAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
		String author = "By: " + blogPosts.getAuthor();
		
		// A post whose HTML link is the text "NA" is shown as a draft; a null link counts as
		// published.
		if ((blogPosts.getHtmlLink() != null) && (blogPosts.getHtmlLink().equals("NA"))) {
		
			author += " (draft)";
			textViewAuthor.setTextColor(Color.MAGENTA);
		
		} else {
		
			textViewAuthor.setTextColor(Color.GRAY);
		}
		
		textViewAuthor.setText(author);
		
		TextView textViewDate = (TextView) convertView.findViewById(R.id.tvComments);
		textViewDate.setText(blogPosts.getFormattedUpdated());
		
		return convertView;
	}

	public void removePost(String postID) {

		for (BlogPosts blogPosts : listOfPosts) {
			
			// Only the first post with this id is removed, and the loop ends at once, so it never
			// goes on over the changed list.
			if (blogPosts.getPostId().equals(postID)) {
			
				listOfPosts.remove(blogPosts);
				return;
			}
		}
	}

	public void markAsRead(int postInternalID) {
	
		for (BlogPosts blogPosts : listOfPosts) {
			
			if (blogPosts.getPostInternalId() == postInternalID) {
			
				blogPosts.setRead(true);
				break;
			}
		}
	}

	public void addPosts(ArrayList<BlogPosts> listOfRetrievedPosts) {

		listOfPosts.addAll(listOfRetrievedPosts);
		// Sorting needs BlogPosts to be Comparable; retrieved posts are merged into their sorted
		// place rather than appended at the end.
		Collections.sort(listOfPosts);
	}
	
	public void clear() {
		
		listOfPosts.clear();
	}

}
