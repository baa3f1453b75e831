// Stand-in for xUtils 2 (com.lidroid.xutils), written for this app from its call sites.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores plain objects in SQLite. Table = class name with '.'/'$' turned into '_'; columns = the
 * non-static, non-transient fields of simple types; an int/long field named "id" is the
 * auto-increment primary key and is set back on the object by save(). Tables are created on first use.
 */
public class DbUtils {
	private static final String DB_NAME = "xutils.db";
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

	private final SQLiteDatabase db;
	private final Set<Class<?>> knownTables = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static synchronized DbUtils create(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		String path = app.getDatabasePath(DB_NAME).getAbsolutePath();
		DbUtils utils = INSTANCES.get(path);
		if (utils == null || !utils.db.isOpen()) {
			utils = new DbUtils(app.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
			INSTANCES.put(path, utils);
		}
		return utils;
	}

	public synchronized void save(Object entity) throws DbException {
		Class<?> type = entity.getClass();
		ensureTable(type);
		ContentValues values = new ContentValues();
		Field idField = null;
		try {
			for (Field f : columns(type)) {
				Object v = f.get(entity);
				if (isId(f)) {
					idField = f;
					if (v == null || ((Number) v).longValue() == 0) {
						continue;
					}
				}
				put(values, f.getName(), v);
			}
			long rowId = db.insertOrThrow(tableName(type), null, values);
			if (idField != null) {
				Class<?> t = idField.getType();
				idField.set(entity, t == int.class || t == Integer.class ? (Object) (int) rowId : (Object) rowId);
			}
		} catch (SQLException | IllegalAccessException e) {
			throw new DbException("save failed for " + type.getName(), e);
		}
	}

	public synchronized <T> T findFirst(Selector selector) throws DbException {
		List<T> found = query(selector.getEntityType(), selector.getWhereClause(), selector.getWhereArgs(), "1");
		return found.isEmpty() ? null : found.get(0);
	}

	public synchronized <T> List<T> findAll(Class<T> type) throws DbException {
		return query(type, null, null, null);
	}

	public synchronized void deleteAll(Class<?> type) throws DbException {
		ensureTable(type);
		try {
			db.delete(tableName(type), null, null);
		} catch (SQLException e) {
			throw new DbException("deleteAll failed for " + type.getName(), e);
		}
	}

	/** Deletes the row whose "id" column holds the given id. */
	public synchronized void deleteById(Class<?> type, Object id) throws DbException {
		ensureTable(type);
		try {
			db.delete(tableName(type), "\"id\" = ?", new String[] { String.valueOf(id) });
		} catch (SQLException e) {
			throw new DbException("deleteById failed for " + type.getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Class<?> type, String where, String[] args, String limit) throws DbException {
		ensureTable(type);
		List<T> result = new ArrayList<T>();
		Cursor c = null;
		try {
			c = db.query(tableName(type), null, where, args, null, null, null, limit);
			List<Field> fields = columns(type);
			Constructor<?> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			while (c.moveToNext()) {
				Object entity = ctor.newInstance();
				for (Field f : fields) {
					int i = c.getColumnIndex(f.getName());
					if (i >= 0) {
						f.set(entity, read(c, i, f.getType()));
					}
				}
				result.add((T) entity);
			}
			return result;
		} catch (SQLException | ReflectiveOperationException e) {
			throw new DbException("query failed for " + type.getName(), e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private void ensureTable(Class<?> type) throws DbException {
		if (knownTables.contains(type)) {
			return;
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(type)).append("\" (");
		boolean first = true;
		for (Field f : columns(type)) {
			sql.append(first ? "" : ", ").append('"').append(f.getName()).append("\" ").append(sqlType(f));
			first = false;
		}
		if (first) {
			throw new DbException("no storable fields in " + type.getName(), null);
		}
		try {
			db.execSQL(sql.append(')').toString());
		} catch (SQLException e) {
			throw new DbException("cannot create table for " + type.getName(), e);
		}
		knownTables.add(type);
	}

	private static String tableName(Class<?> type) {
		return type.getName().replace('.', '_').replace('$', '_');
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class && !c.getName().startsWith("java.")
				&& !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic() && sqlType(f) != null) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private static boolean isId(Field f) {
		Class<?> t = f.getType();
		return f.getName().equals("id") && (t == int.class || t == Integer.class || t == long.class || t == Long.class);
	}

	private static String sqlType(Field f) {
		if (isId(f)) {
			return "INTEGER PRIMARY KEY AUTOINCREMENT";
		}
		Class<?> t = f.getType();
		if (t == String.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
			return "REAL";
		}
		return null;
	}

	private static void put(ContentValues values, String key, Object v) {
		if (v == null) {
			values.putNull(key);
		} else if (v instanceof String) {
			values.put(key, (String) v);
		} else if (v instanceof Integer) {
			values.put(key, (Integer) v);
		} else if (v instanceof Long) {
			values.put(key, (Long) v);
		} else if (v instanceof Boolean) {
			values.put(key, (Boolean) v ? 1 : 0);
		} else if (v instanceof Double) {
			values.put(key, (Double) v);
		} else if (v instanceof Float) {
			values.put(key, (Float) v);
		}
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (c.isNull(i)) {
			if (t == int.class || t == long.class || t == double.class || t == float.class) {
				return t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : t == double.class ? (Object) 0d : (Object) 0f;
			}
			return t == boolean.class ? Boolean.FALSE : null;
		}
		if (t == String.class) {
			return c.getString(i);
		}
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		}
		if (t == long.class || t == Long.class) {
			return c.getLong(i);
		}
		if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		}
		if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		}
		return c.getFloat(i);
	}
}
