/*
 * Stores, lists, loads and deletes rows of the drafts table through the SQLiteDatabase DBAdapter
 * passes in, copying each column to or from a BlogDraft field. insertDraft doubles as save: a
 * draft with id 0 becomes a new row, and any other id overwrites the row with that _id.
 */
package com.torbevio.blog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbevio.blog.bo.BlogDraft;

import java.util.ArrayList;

public class DraftTable {

	private SQLiteDatabase sqlDB;
	
	DraftTable(SQLiteDatabase sqlDB) {
		this.sqlDB = sqlDB;
	}
	
	
	public long insertDraft(BlogDraft draft) {
		ContentValues values = new ContentValues();
		// The int feed ID is boxed as a Long for ContentValues.
		values.put(DBConstants.C_DRAFTS_FEEDID, Long.valueOf(draft.getFeedID()));
		values.put(DBConstants.C_DRAFTS_FEEDNAME, draft.getFeedTitle());
		values.put(DBConstants.C_DRAFTS_TITLE, draft.getTitle());
		values.put(DBConstants.C_DRAFTS_CONTENT, draft.getContent());
		values.put(DBConstants.C_DRAFTS_TAGS, draft.getTags());
		values.put(DBConstants.C_DRAFTS_ATTACHMENT, draft.getAttachment());
		// The return value differs by branch: insert gives the new _id (for example 7) or -1 on
		// failure, while update gives the number of rows changed (1, or 0 if _id 7 no longer
		// exists).
		if(draft.getId() == 0) {
			return sqlDB.insert(DBConstants.TB_DRAFTS, null, values);
		} else {
			return sqlDB.update(DBConstants.TB_DRAFTS, values, DBConstants.KEY_ROW + "=" + draft.getId(), null);
		}
		
	}
	
	public ArrayList<BlogDraft> retrieveDrafts() {
		ArrayList<BlogDraft> drafts = new ArrayList<BlogDraft>();
		Cursor cursor = sqlDB.query(DBConstants.TB_DRAFTS, null, null, null, null, null, null);
		while(cursor.moveToNext()) {
			BlogDraft draft = new BlogDraft();
			// Loading the _id lets a later insertDraft update this row instead of adding a copy.
			draft.setId(cursor.getLong(cursor.getColumnIndex(DBConstants.KEY_ROW)));
			draft.setFeedID(cursor.getInt(cursor.getColumnIndex(DBConstants.C_DRAFTS_FEEDID)));
			draft.setFeedTitle(cursor.getString(cursor.getColumnIndex(DBConstants.C_DRAFTS_FEEDNAME)));
			draft.setTitle(cursor.getString(cursor.getColumnIndex(DBConstants.C_DRAFTS_TITLE)));
			draft.setContent(cursor.getString(cursor.getColumnIndex(DBConstants.C_DRAFTS_CONTENT)));
			draft.setTags(cursor.getString(cursor.getColumnIndex(DBConstants.C_DRAFTS_TAGS)));
			draft.setAttachment(cursor.getString(cursor.getColumnIndex(DBConstants.C_DRAFTS_ATTACHMENT)));
			drafts.add(draft);
		}
		cursor.close();
		return drafts;
	}
	
	public BlogDraft getDraftByID(int id) {
		BlogDraft draft = new BlogDraft();
		// _id is unique, so at most one row comes back.
		Cursor cursor = sqlDB.query(DBConstants.TB_DRAFTS, null, DBConstants.KEY_ROW + "=" + id, null, null, null, null);
		cursor.moveToNext();
		draft.setId(cursor.getLong(cursor.getColumnIndex(DBConstants.KEY_ROW)));
		draft.setFeedID(cursor.getInt(cursor.getColumnIndex(DBConstants.C_DRAFTS_FEEDID)));
		draft.setFeedTitle(cursor.getString(cursor.getColumnIndex(DBConstants.C_DRAFTS_FEEDNAME)));
		draft.setTitle(cursor.getString(cursor.getColumnIndex(DBConstants.C_DRAFTS_TITLE)));
		draft.setContent(cursor.getString(cursor.getColumnIndex(DBConstants.C_DRAFTS_CONTENT)));
		draft.setTags(cursor.getString(cursor.getColumnIndex(DBConstants.C_DRAFTS_TAGS)));
		draft.setAttachment(cursor.getString(cursor.getColumnIndex(DBConstants.C_DRAFTS_ATTACHMENT)));
		cursor.close();
		return draft;
		
	}
	
	public void deleteDraftByID(int id) {
		// Deletes nothing when no row has this _id.
		sqlDB.delete(DBConstants.TB_DRAFTS, DBConstants.KEY_ROW + "=" + id, null);
	}
	
	public void deleteAll() {
		// A null where clause removes every draft row.
		sqlDB.delete(DBConstants.TB_DRAFTS, null, null);
	}
}
