/*
 * Reads and writes rows of the accounts table through the SQLiteDatabase handed in by DBAdapter.
 * Passwords pass through DataUtils.encryptPassword on the way in and decryptPassword on the way
 * out, so callers see the plain text. The default account is kept as the text "true" or "false" in
 * the isdefault column: the first inserted account gets "true", and setDefAcc moves the flag by
 * clearing every row and then setting one.
 */
package com.torbevio.blog.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbevio.blog.bo.BlogAccount;
import com.torbevio.blog.utils.DataUtils;

import java.util.ArrayList;

public class AccountTable {
	private SQLiteDatabase sqlDB;

	AccountTable(SQLiteDatabase database) {
		this.sqlDB = database;
	}

	public long insertNewAccount(final String user, final String pass,
			final String name, final String feeds) {
		ContentValues values = new ContentValues();
		values.put(DBConstants.C_ACC_USER, user);
		// Stored encrypted; each method below that returns a BlogAccount decrypts after loading
		// the row.
		values.put(DBConstants.C_ACC_PASS, DataUtils.encryptPassword(pass));
		values.put(DBConstants.C_ACC_NAME, name);
		values.put(DBConstants.C_ACC_FEEDS, feeds);
                
                // Counts existing rows to pick the default flag: an empty table makes this account
                // the default with "true", otherwise it is stored as "false".
                Cursor cursor = sqlDB.query(DBConstants.TB_ACCOUNT, null, null, null, null, null, null);
                if(cursor.getCount() > 0) {
                    values.put(DBConstants.C_ACC_DEFAULT, "false");
                } else {
                    values.put(DBConstants.C_ACC_DEFAULT, "true");
                }
                cursor.close();
		return sqlDB.insert(DBConstants.TB_ACCOUNT, null, values);
	}

	/**
	 * * Return true if account already exists
	 * 
	 * @param name
	 * @return
	 */
	public boolean isAccountExists(String name) {
		boolean flag = false;
		Cursor cursor = sqlDB.query(DBConstants.TB_ACCOUNT, null,
				DBConstants.C_ACC_NAME + "=?", new String[] { name }, null,
				null, null);
		// Matches on the name column, not the username; the name is bound as a query argument.
		if (cursor.getCount() > 0) {
			flag = true;
		}
		cursor.close();
		return flag;
	}

	/**
	 * Return all blog account details.
	 * 
	 * @return
	 */
	public ArrayList<BlogAccount> getAllAccounts() {
		ArrayList<BlogAccount> accounts = new ArrayList<BlogAccount>();
		Cursor cursor = sqlDB.query(DBConstants.TB_ACCOUNT, null, null, null, null, null,
				null);
		while (cursor.moveToNext()) {
			BlogAccount account = new BlogAccount();
			account.setAccountID(cursor.getInt(cursor.getColumnIndex(DBConstants.KEY_ROW)));
			account.setUser(cursor.getString(cursor.getColumnIndex(DBConstants.C_ACC_USER)));
			account.setAccountName(cursor.getString(cursor.getColumnIndex(DBConstants.C_ACC_NAME)));
			account.setPass(cursor.getString(cursor.getColumnIndex(DBConstants.C_ACC_PASS)));
			account.setFeeds(cursor.getString(cursor.getColumnIndex(DBConstants.C_ACC_FEEDS)));

			// Any stored value other than the exact text "false" is read as default.
			if (cursor.getString(cursor.getColumnIndex(DBConstants.C_ACC_DEFAULT)).equals("false")) {
				account.setDefault(false);
			} else {
				account.setDefault(true);
			}
			// The encrypted value is loaded first and replaced with its decrypted form before the
			// account is added.
			account.setPass(DataUtils.decryptPassword(account.getPass()));
			accounts.add(account);
		}
		cursor.close();
		return accounts;
	}

	/**
	 * Return the blog account information based on the id.
	 * 
	 * @param id
	 * @return
	 */
	public BlogAccount getAccount(int id) {
		BlogAccount account = new BlogAccount();
		// Reads the row whose _id equals id; the isdefault column is not copied onto the returned
		// account.
		Cursor cursor = sqlDB.query(DBConstants.TB_ACCOUNT, null, DBConstants.KEY_ROW + "=" + id,
				null, null, null, null);
		cursor.moveToNext();
		account.setAccountID(id);
		account.setAccountName(cursor.getString(cursor
				.getColumnIndex(DBConstants.C_ACC_NAME)));
		account.setUser(cursor.getString(cursor
				.getColumnIndex(DBConstants.C_ACC_USER)));
		account.setPass(cursor.getString(cursor
				.getColumnIndex(DBConstants.C_ACC_PASS)));
		account.setFeeds(cursor.getString(cursor.getColumnIndex(DBConstants.C_ACC_FEEDS)));
		account.setPass(DataUtils.decryptPassword(account.getPass()));
		cursor.close();
		return account;
	}

	public void setDefAcc(int accountID) {
		ContentValues values = new ContentValues();
		// Clears the flag on every row first, then the same ContentValues has its value replaced
		// with "true" for the chosen row; running the two updates in the other order would leave
		// no default.
		values.put(DBConstants.C_ACC_DEFAULT, "false");
		sqlDB.update(DBConstants.TB_ACCOUNT, values, null, null);
		values.put(DBConstants.C_ACC_DEFAULT, "true");
		sqlDB.update(DBConstants.TB_ACCOUNT, values, DBConstants.KEY_ROW + "=" + accountID, null);

	}

	public BlogAccount getDefaultAccount() {
		BlogAccount account;
		account = new BlogAccount();
		// Reads the first row whose isdefault text is "true"; setDefAcc leaves only one such row.
		Cursor cursor = sqlDB.query(DBConstants.TB_ACCOUNT, null, DBConstants.C_ACC_DEFAULT + "='"
				+ "true" + "'", null, null, null, null);
		cursor.moveToNext();
		account = new BlogAccount();
		account.setAccountID(cursor.getInt(cursor.getColumnIndex(DBConstants.KEY_ROW)));
		account.setUser(cursor
				.getString(cursor.getColumnIndex(DBConstants.C_ACC_USER)));
		account.setAccountName(cursor
				.getString(cursor.getColumnIndex(DBConstants.C_ACC_NAME)));
		account.setPass(cursor.getString(cursor
				.getColumnIndex(DBConstants.C_ACC_PASS)));
		account.setFeeds(cursor.getString(cursor.getColumnIndex(DBConstants.C_ACC_FEEDS)));

		if (cursor.getString(cursor.getColumnIndex(DBConstants.C_ACC_DEFAULT)).equals(
				"false")) {
			account.setDefault(false);
		} else {
			account.setDefault(true);
		}
		account.setPass(DataUtils.decryptPassword(account.getPass()));
		cursor.close();
		return account;
	}

	/**
	 * Return true if user exists else false.
	 * 
	 * @param user
	 * @return
	 */
	public boolean userExists(String user) {
		boolean flag = false;
		// Matches on username, unlike isAccountExists, which matches on name.
		Cursor cursor = sqlDB.query(DBConstants.TB_ACCOUNT, null, DBConstants.C_ACC_USER + "=?",
				new String[] { user }, null, null, null);
		if (cursor.getCount() > 0) {
			flag = true;
		}
		cursor.close();
		return flag;
	}

	/**
	 * Writes pass, encrypted like every stored password, to every row with this username.
	 */
	public void updatePassword(String user, String pass) {
		ContentValues values = new ContentValues();
		values.put(DBConstants.C_ACC_PASS, DataUtils.encryptPassword(pass));
		sqlDB.update(DBConstants.TB_ACCOUNT, values, DBConstants.C_ACC_USER + "=?", new String[] { user });
	}

	/**
	 * Delete account based on Account ID
	 * 
	 * @param accountId
	 * @return
	 */
	public int deleteAccountById(int accountId) {
		// Returns how many rows were removed, 0 when no row has that _id.
		return sqlDB.delete(DBConstants.TB_ACCOUNT, DBConstants.KEY_ROW + "=" + accountId, null);
	}

	public void updateTotalFeeds(int accountID, String feeds) {
		final ContentValues values = new ContentValues();
		values.put(DBConstants.C_ACC_FEEDS, feeds);
		// Replaces the feeds text of the account with this _id.
		sqlDB.update(DBConstants.TB_ACCOUNT, values, DBConstants.KEY_ROW + "=" + accountID, null);

	}

   /**
    * Takes the first row of an unordered query over all accounts, makes it the default through
    * setDefAcc and returns its _id.
    */
   public long setAccountAsDefault() {
            Cursor cursor = sqlDB.query(DBConstants.TB_ACCOUNT, null, null, null, null, null, null);
            cursor.moveToNext();            
            long row_id = cursor.getLong(cursor.getColumnIndex(DBConstants.KEY_ROW));
            setDefAcc((int) row_id);
            cursor.close();
            return row_id;
   }
}
