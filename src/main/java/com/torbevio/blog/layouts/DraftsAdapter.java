/*
 * Feeds a ListView with saved drafts, showing each title with its content rendered from HTML. The
 * adapter works on the caller's list directly, so removeDraft and removeAll change that list, and
 * the caller must refresh the view.
 */
package com.torbevio.blog.layouts;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbevio.blog.R;
import com.torbevio.blog.bo.BlogDraft;

import java.util.ArrayList;

public class DraftsAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<BlogDraft> listOfDrafts;
	
	public DraftsAdapter(Context context, ArrayList<BlogDraft> listOfDrafts) {
		
		this.context = context;
		this.listOfDrafts = listOfDrafts;
	}
	
	@Override
	public int getCount() {
		
		return listOfDrafts.size(); 
	}
	
	@Override
	public Object getItem(int position) {
		
		// Returns the position itself rather than the draft; the draft is kept in the row view's
		// tag.
		return position;
	}
	
	@Override
	public long getItemId(int draftID) {
		
		return draftID;
	}

	public void removeDraft(long draftID) {

		// position stays -1 unless some draft has the id. whichOne counts the index as the loop
		// walks, so a match on the third draft leaves 2.
		int position = -1;
		int whichOne = -1;
		
		for (BlogDraft blogDraft : listOfDrafts) {
			
			whichOne++;
			
			if (blogDraft.getId() == draftID) {
				
				position = whichOne;
				break;
			}
		}
		
		listOfDrafts.remove(position);
	}

	@Override
	public View getView(int index, View convertView, ViewGroup viewGroup) {

		BlogDraft blogDraft = listOfDrafts.get(index);
		
		if (convertView == null) {
		
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.drafts_row, null);
		}
		
		convertView.setTag(blogDraft);
		
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
		tvTitle.setText(blogDraft.getTitle());
		
		TextView tvContent = (TextView) convertView.findViewById(R.id.tvPostContent);
		tvContent.setText(Html.fromHtml(blogDraft.getContent()));

		return convertView;
	}

	public void removeAll() {

		listOfDrafts.clear();
	}

}
