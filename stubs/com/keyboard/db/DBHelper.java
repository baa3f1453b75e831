// Stand-in for the emoticon keyboard library (com.keyboard), written for this app.
package com.keyboard.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.keyboard.bean.EmoticonBean;
import com.keyboard.bean.EmoticonSetBean;

import java.util.ArrayList;

/** Stores emoticon sets and their emoticons in SQLite. Call {@link #cleanup()} when done. */
public class DBHelper {

	private static final String DB_NAME = "emoticons.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_SET = "emoticon_set";
	private static final String TABLE_EMOTICON = "emoticon";

	private final OpenHelper openHelper;

	public DBHelper(Context context) {
		openHelper = new OpenHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	/** Stores the set and its emoticons, replacing any set stored before under the same name. */
	public void insertEmoticonSet(EmoticonSetBean bean) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			String[] nameArg = { bean.getName() };
			db.delete(TABLE_EMOTICON, "set_name = ?", nameArg);
			db.delete(TABLE_SET, "name = ?", nameArg);

			ContentValues set = new ContentValues();
			set.put("name", bean.getName());
			set.put("line", bean.getLine());
			set.put("row_count", bean.getRow());
			set.put("icon_uri", bean.getIconUri());
			set.put("item_padding", bean.getItemPadding());
			set.put("vertical_spacing", bean.getVerticalSpacing());
			set.put("show_del_btn", bean.isShowDelBtn() ? 1 : 0);
			db.insertOrThrow(TABLE_SET, null, set);

			for (EmoticonBean emoticon : bean.getEmoticonList()) {
				ContentValues values = new ContentValues();
				values.put("set_name", bean.getName());
				values.put("event_type", emoticon.getEventType());
				values.put("icon_uri", emoticon.getIconUri());
				values.put("content", emoticon.getContent());
				db.insertOrThrow(TABLE_EMOTICON, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** The stored sets with these names, in the order the names are given; unknown names are skipped. */
	public ArrayList<EmoticonSetBean> queryEmoticonSet(String... names) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		ArrayList<EmoticonSetBean> result = new ArrayList<>();
		for (String name : names) {
			result.addAll(querySets(db, "name = ?", new String[] { name }));
		}
		return result;
	}

	/** Every stored set, in the order they were inserted. */
	public ArrayList<EmoticonSetBean> queryAllEmoticonSet() {
		return querySets(openHelper.getReadableDatabase(), null, null);
	}

	private ArrayList<EmoticonSetBean> querySets(SQLiteDatabase db, String selection, String[] args) {
		ArrayList<EmoticonSetBean> sets = new ArrayList<>();
		try (Cursor c = db.query(TABLE_SET, null, selection, args, null, null, "_id")) {
			while (c.moveToNext()) {
				EmoticonSetBean bean = new EmoticonSetBean(c.getString(c.getColumnIndexOrThrow("name")),
						c.getInt(c.getColumnIndexOrThrow("line")), c.getInt(c.getColumnIndexOrThrow("row_count")));
				bean.setIconUri(c.getString(c.getColumnIndexOrThrow("icon_uri")));
				bean.setItemPadding(c.getInt(c.getColumnIndexOrThrow("item_padding")));
				bean.setVerticalSpacing(c.getInt(c.getColumnIndexOrThrow("vertical_spacing")));
				bean.setShowDelBtn(c.getInt(c.getColumnIndexOrThrow("show_del_btn")) != 0);
				bean.setEmoticonList(queryEmoticons(db, bean.getName()));
				sets.add(bean);
			}
		}
		return sets;
	}

	private ArrayList<EmoticonBean> queryEmoticons(SQLiteDatabase db, String setName) {
		ArrayList<EmoticonBean> list = new ArrayList<>();
		try (Cursor c = db.query(TABLE_EMOTICON, new String[] { "event_type", "icon_uri", "content" }, "set_name = ?",
				new String[] { setName }, null, null, "_id")) {
			while (c.moveToNext()) {
				list.add(new EmoticonBean(c.getLong(0), c.getString(1), c.getString(2)));
			}
		}
		return list;
	}

	/** Closes the database. */
	public void cleanup() {
		openHelper.close();
	}

	private static final class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_SET + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, "
					+ "line INTEGER, row_count INTEGER, icon_uri TEXT, item_padding INTEGER, vertical_spacing INTEGER, "
					+ "show_del_btn INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_EMOTICON + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, set_name TEXT NOT NULL, "
					+ "event_type INTEGER, icon_uri TEXT, content TEXT)");
			db.execSQL("CREATE INDEX emoticon_set_name ON " + TABLE_EMOTICON + " (set_name)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMOTICON);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SET);
			onCreate(db);
		}
	}
}
