/*
 * Opens the app's SQLite database through a private SQLiteOpenHelper that builds or upgrades the
 * schema, and hands out lazily made table objects that share the open handle. Tag rows are read
 * and written here directly rather than through a table object.
 */
package com.torbevio.blog.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.ArrayAdapter;

import com.torbevio.blog.utils.DataUtils;

import java.util.ArrayList;

/**
 * Call open() before any table getter. Each table object keeps the sqlDB it was built with, so
 * open() drops the ones built before it.
 */
public class DBAdapter {

	private final Context context;
	/**
	 * Made once per adapter; the actual database handle comes from it in open().
	 */
	private DatabaseHelper dbHelper;
	private SQLiteDatabase sqlDB;
	private AccountTable accountTable;
	private FeedTable feedTable;
	private PostTable postTable;
	private DraftTable draftTable;

	public DBAdapter(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(this.context);
	}

	public DBAdapter open() throws SQLException {
		// On the first open this may run onCreate or onUpgrade, depending on the stored schema
		// version compared with DBConstants.DB_VER.
		sqlDB = dbHelper.getWritableDatabase();
		accountTable = null;
		feedTable = null;
		postTable = null;
		draftTable = null;
		return this;
	}

	/**
	 * Closing the helper also closes the database the cached table objects still refer to, until
	 * open() is called again.
	 */
	public void close() {
		dbHelper.close();
	}

	/**
	 * Built on first request from the current sqlDB and reused until open() resets it; the other
	 * three getters follow the same pattern.
	 */
	public AccountTable getAccountTable() {
		if (accountTable == null) {
			accountTable = new AccountTable(sqlDB);
		}
		return accountTable;
	}

	public FeedTable getFeedTable() {
		if (feedTable == null) {
			feedTable = new FeedTable(sqlDB);
		}
		return feedTable;
	}

	public PostTable getPostTable() {
		if (postTable == null) {
			postTable = new PostTable(sqlDB);
		}
		return postTable;
	}

	public DraftTable getDraftTable() {
		if (draftTable == null) {
			draftTable = new DraftTable(sqlDB);
		}
		return draftTable;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DBConstants.DB_NAME, null, DBConstants.DB_VER);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh install gets all five tables at the current schema in one pass, and
			// onUpgrade is not called.
			db.execSQL(DBConstants.SQL_C_TABLE_ACCOUNT);
			db.execSQL(DBConstants.SQL_C_TABLE_FEEDS);
			db.execSQL(DBConstants.SQL_C_TABLE_POSTS);
			db.execSQL(DBConstants.SQL_C_TABLE_DRAFTS);
			db.execSQL(DBConstants.SQL_C_TABLE_TAGS);
		}

		/**
		 * Each step runs for every upgrade that passes its version. Going from 1 uses the combined
		 * block, not the 1→2 and 2→3 blocks.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == 1 && newVersion == 2) {
				db.execSQL("ALTER TABLE drafts ADD attachment text;");
			}
			if (oldVersion == 2 && newVersion >= 3) {
				// Clears all posts, then adds is_read defaulting to 0 and last_synced with the
				// same default BlogFeeds uses.
				db.execSQL("DELETE FROM posts;");
				db.execSQL("ALTER TABLE posts ADD is_read boolean default 0;");
				db.execSQL("ALTER TABLE feeds ADD last_synced text default '2008-01-01 00:00';");
			}
			if (oldVersion == 1 && newVersion >= 3) {
				db.execSQL("DELETE FROM posts;");
				db.execSQL("ALTER TABLE drafts ADD attachment text;");
				db.execSQL("ALTER TABLE posts ADD is_read boolean default 0;");
				db.execSQL("ALTER TABLE feeds ADD last_synced text default '2008-01-01 00:00';");
			}
			if(newVersion == 4) {
				ContentValues values = new ContentValues();
				values.put(DBConstants.C_DRAFTS_CONTENT, "");
				db.update(DBConstants.TB_POSTS, values, null, null);
			}
			// Any upgrade from below 5 to 5 or above creates the tags table here.
			if(newVersion >= 5 && oldVersion < 5) {
				db.execSQL(DBConstants.SQL_C_TABLE_TAGS);
			}
			// Encrypts each stored password in place; one ContentValues is reused because each put
			// replaces the previous password value.
			if(oldVersion < 6) {
				Cursor cursor = db.query(DBConstants.TB_ACCOUNT, null, null, null, null, null, null);
				ContentValues values = new ContentValues();
				while(cursor.moveToNext()) {
					String password = cursor.getString(cursor.getColumnIndex(DBConstants.C_ACC_PASS));
					long accountId = cursor.getLong(cursor.getColumnIndex(DBConstants.KEY_ROW));
					values.put(DBConstants.C_ACC_PASS, DataUtils.encryptPassword(password));
					// The literal "_id" is the value of DBConstants.KEY_ROW.
					db.update(DBConstants.TB_ACCOUNT, values, "_id = "  + accountId, null);
				}
				cursor.close();
			}
			if(oldVersion < 9 && newVersion >= 9) {
				db.execSQL("ALTER TABLE posts ADD html_link text;");
			}
			if(newVersion == 11) {
				try {
					// Removes posts whose html_link is null or 'NA'; any exception is caught and
					// the upgrade continues.
					db.execSQL("delete from posts where html_link IS null OR html_link = 'NA';");
				} catch(Exception e) {
					
				}
			}
			// Creating tags again fails when it already exists, for instance from 4 to 11 after
			// the step above made it; the catch keeps that from aborting the upgrade.
			if(oldVersion > 1) {
				try {
					db.execSQL(DBConstants.SQL_C_TABLE_TAGS);
				} catch(Exception e) {
					
				}
			}
		}

	}

	public ArrayList<String> getAllLabels() {
		ArrayList<String> labels = new ArrayList<String>();
		// Returns every tag row's text in query order; addTag inserts without a duplicate check,
		// so repeats can appear.
		Cursor cursor = sqlDB.query(DBConstants.TB_TAGS, null, null, null, null, null, null);
		while(cursor.moveToNext()) {
			labels.add(cursor.getString(cursor.getColumnIndex(DBConstants.C_TAGS)));
		}
		cursor.close();
		return labels;
	}

	public void addTag(String tag) {
		ContentValues values = new ContentValues();
		values.put(DBConstants.C_TAGS, tag);
		sqlDB.insert(DBConstants.TB_TAGS, null, values);
	}

	/**
	 * Appends every tag to the adapter passed in and returns that same adapter.
	 */
	public ArrayAdapter<String> getTags(ArrayAdapter<String> adapter) {
		Cursor cursor = sqlDB.query(DBConstants.TB_TAGS, null, null, null, null, null, null);
		while(cursor.moveToNext()) {
			adapter.add(cursor.getString(cursor.getColumnIndex(DBConstants.C_TAGS)));
		}
		cursor.close();
		return adapter;
	}

}
