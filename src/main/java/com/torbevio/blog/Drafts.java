package com.torbevio.blog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbevio.blog.bo.BlogDraft;
import com.torbevio.blog.db.DBAdapter;
import com.torbevio.blog.layouts.DraftsAdapter;
import com.torbevio.blog.utils.DataUtils;

/**
 * Lists the stored drafts; a tap opens one in CreatePost. The list is reloaded on each resume.
 */
public class Drafts extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private Context ctx;
	private ListView listView;
	private DraftsAdapter adapter;
	private BlogDraft selectedDraft;

	private static final String DELETE = "Delete";
	private static final String DELETE_ALL = "Delete all";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drafts);
		ctx = this;

		listView = (ListView) findViewById(R.id.listDrafts);
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenu.setHeaderTitle("Select an action");
				contextMenu.add(DELETE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
		adapter = new DraftsAdapter(ctx, dbAdapter.getDraftTable().retrieveDrafts());
		dbAdapter.close();
		listView.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int index, long id) {
		Intent intent = new Intent(ctx, CreatePost.class);
		intent.putExtra("draftid", ((BlogDraft) view.getTag()).getId());
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> list, View view, int index, long id) {
		selectedDraft = (BlogDraft) view.getTag();
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().equals(DELETE)) {
			DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
			dbAdapter.getDraftTable().deleteDraftByID((int) selectedDraft.getId());
			dbAdapter.close();
			adapter.removeDraft(selectedDraft.getId());
			adapter.notifyDataSetChanged();
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(DELETE_ALL).setIcon(R.drawable.dratfs_discard);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals(DELETE_ALL)) {
			DBAdapter dbAdapter = DataUtils.getDBAdapter(ctx);
			dbAdapter.getDraftTable().deleteAll();
			dbAdapter.close();
			adapter.removeAll();
			adapter.notifyDataSetChanged();
		}
		return super.onOptionsItemSelected(item);
	}
}
