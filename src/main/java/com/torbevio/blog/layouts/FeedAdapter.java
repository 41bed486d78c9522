/*
 * Feeds a ListView with blog feeds, showing each title and its formatted update time, with an icon
 * on the default feed. Like the other adapters here, it edits the caller's list in place and
 * leaves refreshing the view to the caller.
 */
package com.torbevio.blog.layouts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbevio.blog.R;
import com.torbevio.blog.bo.BlogFeeds;

import java.util.ArrayList;

public class FeedAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<BlogFeeds> listOfFeeds;
	
	public FeedAdapter(Context context, ArrayList<BlogFeeds> listOfFeeds) {
	
		this.context = context;
		this.listOfFeeds = listOfFeeds;
	}
	@Override
	public int getCount() {

		return this.listOfFeeds.size();
	}

	@Override
	public Object getItem(int index) {
		
		return listOfFeeds.get(index);
	}

	@Override
	public long getItemId(int index) {

		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		BlogFeeds blogFeeds = listOfFeeds.get(position);
		
		if (convertView == null) {
		
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.feeds_row, null);
		}
		
		// Stores the feed on the row so the feed can be recovered from the row view.
		convertView.setTag(blogFeeds);
		TextView textViewFeedName = (TextView) convertView.findViewById(R.id.tvFeedName);
		textViewFeedName.setText("    " + blogFeeds.getTitle());
		
		if (blogFeeds.isDefault()) {
		
			textViewFeedName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.def_account, 0, 0, 0);
		
		} else {
		
			textViewFeedName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.normal, 0, 0, 0);
		}
		
		TextView textViewFeedUpdated = (TextView) convertView.findViewById(R.id.tvUpdated);
		textViewFeedUpdated.setText(blogFeeds.getFormattedUpdated());
		
		return convertView;
	}

	public void setDefault(int defaultFeedID) {

		// Marks only the feed with the given id as default and clears all others; an id matching
		// none leaves none marked.
		for (BlogFeeds blogFeeds : listOfFeeds) {
			
			if (blogFeeds.getFeedID() == defaultFeedID) {
			
				blogFeeds.setDefault(true);
				
			} else {
			
				blogFeeds.setDefault(false);
			}
		}
	}

	public void deleteFeed(int selectedFeedID) {

		for (BlogFeeds blogFeeds : listOfFeeds) {
			
			if (blogFeeds.getFeedID() == selectedFeedID) {
			
				// Stops right after removing, so the for-each does not go on over the changed
				// list; only the first match is removed.
				listOfFeeds.remove(blogFeeds);
				return;
			}
		}
	}

}
