/*
 * Keeps text values in SQLite tables that are created on demand; each row holds a key, a value, a
 * description and an absolute expiry time. An in-memory set remembers tables known to exist, so
 * most calls skip the sqlite_master lookup. putToCache creates the table if needed, while
 * getFromCache and removeFromCache do nothing on a table that does not exist yet. Expired rows are
 * deleted lazily on each get, and close empties the set so later calls check the database again.
 */
package com.weltaria.common.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weltaria.common.UserApp;
import com.weltaria.common.utils.StringUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * SQLite cache of the app (url_cache.db). Each cache table holds key → text value with an expiry
 * time (ms since epoch, 0 = never expires); tables are created on first use.
 */
public class UrlCache {
	private static final String DB_NAME = "url_cache.db";

	private final Context context;
	private final SQLiteOpenHelper dbHelper;
	private final Set<String> initedTables = new HashSet<String>();

	public UrlCache(Context context) {
		this.context = context;
		// Version 1 with empty onCreate and onUpgrade: the helper creates no schema itself, and
		// every table comes from initCacheTable.
		dbHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public synchronized boolean isCacheTableInited(String tableName) {
		if (initedTables.contains(tableName))
			return true;
		// Only a table that was found is remembered; a missing one is looked up again on every
		// call until it is created.
		Cursor c = dbHelper.getReadableDatabase().rawQuery(
				"SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{tableName});
		try {
			if (!c.moveToFirst())
				return false;
		} finally {
			c.close();
		}
		initedTables.add(tableName);
		return true;
	}

	private void initCacheTable(String tableName) {
		if (isCacheTableInited(tableName))
			return;
		// tableName is joined into the SQL text, so it must be a valid identifier; CACHE_KEY is
		// the primary key, which gives one row per key.
		dbHelper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + tableName
				+ " (CACHE_KEY TEXT PRIMARY KEY, CACHE_VALUE TEXT, DESCRIPTION TEXT, EXPIRED_TM INTEGER)");
		initedTables.add(tableName);
	}

	//expiredTm: 从现在起的有效毫秒数, 0为永不过期
	public synchronized void putToCache(String tableName, String description, String key, Object value, long expiredTm) {
		initCacheTable(tableName);
		ContentValues cv = new ContentValues();
		cv.put("CACHE_KEY", key);
		cv.put("CACHE_VALUE", StringUtils.asString(value));
		cv.put("DESCRIPTION", description);
		// A relative expiry becomes absolute, e.g. 60000 at time 1000 stores 61000; 0 or a
		// negative value stores 0, which never expires.
		cv.put("EXPIRED_TM", expiredTm > 0 ? System.currentTimeMillis() + expiredTm : 0);
		// CONFLICT_REPLACE makes a put on an existing key overwrite that key's row.
		dbHelper.getWritableDatabase().insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	//过期的记录被删除, 取不到时为null
	public synchronized Object getFromCache(String tableName, String key) {
		if (!isCacheTableInited(tableName))
			return null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes every expired row of the table, not only the requested key; rows with 0 are
		// kept, and a row whose expiry equals the current time counts as expired.
		db.delete(tableName, "EXPIRED_TM>0 AND EXPIRED_TM<=?", new String[]{Long.toString(System.currentTimeMillis())});
		Cursor c = db.query(tableName, new String[]{"CACHE_VALUE"}, "CACHE_KEY=?", new String[]{key}, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	//tip: 删除后提示给用户的信息, 可为null
	public synchronized void removeFromCache(String tableName, String key, String tip) {
		if (isCacheTableInited(tableName))
			dbHelper.getWritableDatabase().delete(tableName, "CACHE_KEY=?", new String[]{key});
		// The toast is shown even when the table did not exist and nothing was deleted.
		if (tip != null && tip.length() > 0)
			UserApp.showToastInThread(context, tip, false);
	}

	/**
	 * Delegates with null params, so the request is a GET and can be cached.
	 */
	public Object executeCacheUrl(String urlString) {
		return executeCacheUrl(urlString, null);
	}

	//url的JSON应答: GET的应答在ct_url_cache中缓存CAHCE_EXPIRE_TIME_SHORT, 带params的POST不缓存
	public JSONObject executeCacheUrl(String urlString, Map<String, Object> params) {
		// The cast fails unless the current app is a NetUserApp; the cache stores the answer text,
		// and each call builds a new JSONObject from it.
		return NetUtils.getUrlJsonData(urlString, params, (NetUserApp) UserApp.curApp(context), NetUserApp.CAHCE_EXPIRE_TIME_SHORT);
	}

	public synchronized void close() {
		dbHelper.close();
		initedTables.clear();
	}
}
