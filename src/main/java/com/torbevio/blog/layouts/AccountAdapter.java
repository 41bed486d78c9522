/*
 * Feeds a ListView with blog accounts, drawing each as a row with its name, user and feed count,
 * plus an icon that marks the default account. The adapter works directly on the list passed in,
 * so deleteAccount and setDefaultAccount change the caller's list too. Neither method notifies the
 * view, so the caller must ask it to refresh afterwards.
 */
package com.torbevio.blog.layouts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbevio.blog.R;
import com.torbevio.blog.bo.BlogAccount;

import java.util.ArrayList;

public class AccountAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<BlogAccount> listOfAccount;
	
	public AccountAdapter(ArrayList<BlogAccount> listOfAccount, Context context) {
		
		this.context = context;
		this.listOfAccount = listOfAccount;
	}
	@Override
	public int getCount() {

		return this.listOfAccount.size();
	}

	@Override
	public Object getItem(int position) {

		return this.listOfAccount.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Uses the row position as the id, so ids shift when an account is removed.
		return position;
	}

	public void deleteAccount(int selectedAccountID) {

		for (BlogAccount blogAccount : listOfAccount) {
			
			if (blogAccount.getAccountID() == selectedAccountID) {
				
				// Returning right after the removal keeps the for-each loop from going on over the
				// changed list; only the first account with that id is removed, and an unknown id
				// leaves the list unchanged.
				listOfAccount.remove(blogAccount);
				return;
			}
		}
	}

	@Override
	public View getView(int index, View convertView, ViewGroup viewGroup) {

		BlogAccount blogAccount = listOfAccount.get(index);
		
		if (convertView == null) {
		
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.account_row, null);
		}
		
		// The row's tag holds its account, so the account can be read back from the view.
		convertView.setTag(blogAccount);
		TextView textViewAccountName = (TextView) convertView.findViewById(R.id.tvAccountName);
		textViewAccountName.setText("    " + blogAccount.getAccountName());
		
		if (blogAccount.isDefault()) {
		
			textViewAccountName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.def_account, 0, 0, 0);
		
		} else {
		
			textViewAccountName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.normal, 0, 0, 0);
		}
		
		TextView textViewUser = (TextView) convertView.findViewById(R.id.tvUser);
		textViewUser.setText(blogAccount.getUser());
		
		TextView textViewFeeds = (TextView) convertView.findViewById(R.id.tvFeeds);
		textViewFeeds.setText(blogAccount.getFeeds() + " feed(s)");
		
		return convertView;
	}

	public void setDefaultAccount(int defaultAccountID) {

		for (BlogAccount blogAccount : listOfAccount) {
			
			// Clears the flag on every other account, so at most one is marked default; an id
			// matching none leaves all unmarked.
			if (blogAccount.getAccountID() == defaultAccountID) {
				
				blogAccount.setDefault(true);
			
			} else {
			
				blogAccount.setDefault(false);
			}
		}
	}
	
}
