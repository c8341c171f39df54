// Stand-in for the xUtils 2 library, written for this project.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small ORM over one SQLite database. An entity's table is its @Table name (else the class's
 * simple name); its columns are all non-static fields, named by @Column/@Id or the field name.
 */
public class DbUtils {
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();
	private static final Map<Class<?>, TableInfo> INFOS = new ConcurrentHashMap<Class<?>, TableInfo>();

	private final SQLiteDatabase db;
	private final Set<String> createdTables = Collections.synchronizedSet(new HashSet<String>());
	private volatile boolean debug;

	public static class DaoConfig {
		private final Context context;
		private String dbName = "xUtils.db";
		private int dbVersion = 1;
		private DbUpgradeListener dbUpgradeListener;

		public DaoConfig(Context context) {
			Context app = context.getApplicationContext();
			this.context = app != null ? app : context;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public void setDbVersion(int dbVersion) {
			this.dbVersion = dbVersion;
		}

		public void setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
			this.dbUpgradeListener = dbUpgradeListener;
		}
	}

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	/** One instance per database name; a cached one is reused while it is open on the same file. */
	public static synchronized DbUtils create(DaoConfig config) {
		DbUtils cached = INSTANCES.get(config.dbName);
		String path = config.context.getDatabasePath(config.dbName).getPath();
		if (cached != null && cached.db.isOpen() && path.equals(cached.db.getPath())) {
			return cached;
		}
		DbUtils created = new DbUtils(config);
		INSTANCES.put(config.dbName, created);
		return created;
	}

	private DbUtils(DaoConfig config) {
		db = config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
		int old = db.getVersion();
		if (old != config.dbVersion) {
			// If the stored version differs and no listener is set, this stub keeps the existing
			// tables. xUtils 2 instead drops the whole database in that case before it sets the
			// new version.
			if (old != 0 && config.dbUpgradeListener != null) {
				config.dbUpgradeListener.onUpgrade(this, old, config.dbVersion);
			}
			db.setVersion(config.dbVersion);
		}
	}

	/** Accepted for compatibility; every call here is a single statement. */
	public DbUtils configAllowTransaction(boolean allowTransaction) {
		return this;
	}

	/** When on, logs each statement. */
	public DbUtils configDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	/** Inserts every column; a 0/null numeric id or a null text id is left to SQLite, and an assigned numeric id is written back. */
	public void save(Object entity) throws DbException {
		TableInfo t = table(entity.getClass());
		try {
			StringBuilder cols = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			List<Object> args = new ArrayList<Object>();
			boolean autoId = false;
			for (int i = 0; i < t.fields.size(); i++) {
				Field f = t.fields.get(i);
				Object v = f.get(entity);
				if (f == t.id && (v == null || t.numericId && ((Number) v).longValue() == 0)) {
					autoId = t.numericId;
					continue;
				}
				cols.append(cols.length() > 0 ? ", " : "").append(quote(t.columns.get(i)));
				marks.append(marks.length() > 0 ? ", ?" : "?");
				args.add(v);
			}
			String sql = "INSERT INTO " + quote(t.name)
					+ (args.isEmpty() ? " DEFAULT VALUES" : " (" + cols + ") VALUES (" + marks + ")");
			// An assigned numeric id is written back into the entity here. In xUtils 2, save only
			// runs the insert, and writing the generated id back is the job of saveBindingId.
			long rowId = execute(sql, args, true);
			if (autoId) {
				Class<?> type = t.id.getType();
				t.id.set(entity, type == int.class || type == Integer.class ? (Object) (int) rowId : (Object) rowId);
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	/** The row whose id equals id, or null. */
	public <T> T findById(Class<T> entityType, Object id) throws DbException {
		TableInfo t = table(entityType);
		if (t.id == null) {
			throw new DbException("no id column in " + t.name);
		}
		if (id == null) {
			return null;
		}
		List<T> rows = query(entityType, t, " WHERE " + quote(t.idColumn) + " = ?", new String[] { String.valueOf(id) });
		return rows.isEmpty() ? null : rows.get(0);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		// table() creates a missing table first, so an entity type that was never saved gives an
		// empty list here. xUtils 2 findAll returns null when the table does not exist.
		return query(entityType, table(entityType), "", null);
	}

	/** Writes the named columns (all non-id columns when none are named) of the row with the entity's id. */
	public void update(Object entity, String... columnNames) throws DbException {
		TableInfo t = table(entity.getClass());
		if (t.id == null) {
			throw new DbException("no id column in " + t.name);
		}
		try {
			StringBuilder sql = new StringBuilder("UPDATE ").append(quote(t.name)).append(" SET ");
			List<Object> args = new ArrayList<Object>();
			for (int i = 0; i < t.fields.size(); i++) {
				Field f = t.fields.get(i);
				if (f == t.id || !named(columnNames, t.columns.get(i), f.getName())) {
					continue;
				}
				sql.append(args.isEmpty() ? "" : ", ").append(quote(t.columns.get(i))).append(" = ?");
				args.add(f.get(entity));
			}
			if (args.isEmpty()) {
				return;
			}
			sql.append(" WHERE ").append(quote(t.idColumn)).append(" = ?");
			args.add(t.id.get(entity));
			execute(sql.toString(), args, false);
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	public Cursor execQuery(String sql) throws DbException {
		log(sql);
		try {
			return db.rawQuery(sql, null);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void execNonQuery(String sql) throws DbException {
		log(sql);
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/** Drops every user table; entity tables are created again on next use. */
	public void dropDb() throws DbException {
		List<String> names = new ArrayList<String>();
		Cursor c = execQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
				+ " AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'");
		try {
			while (c.moveToNext()) {
				names.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		for (String name : names) {
			execNonQuery("DROP TABLE IF EXISTS " + quote(name));
		}
		createdTables.clear();
	}

	private static boolean named(String[] names, String column, String field) {
		if (names == null || names.length == 0) {
			return true;
		}
		for (String n : names) {
			if (column.equalsIgnoreCase(n) || field.equalsIgnoreCase(n)) {
				return true;
			}
		}
		return false;
	}

	private long execute(String sql, List<Object> args, boolean insert) throws DbException {
		log(sql);
		SQLiteStatement st = null;
		try {
			st = db.compileStatement(sql);
			for (int i = 0; i < args.size(); i++) {
				DatabaseUtils.bindObjectToProgram(st, i + 1, args.get(i));
			}
			if (insert) {
				return st.executeInsert();
			}
			st.executeUpdateDelete();
			return 0;
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			if (st != null) {
				st.close();
			}
		}
	}

	private <T> List<T> query(Class<T> type, TableInfo t, String where, String[] args) throws DbException {
		List<T> rows = new ArrayList<T>();
		Cursor c = null;
		try {
			Constructor<T> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			String sql = "SELECT * FROM " + quote(t.name) + where;
			log(sql);
			c = db.rawQuery(sql, args);
			while (c.moveToNext()) {
				T entity = ctor.newInstance();
				for (int i = 0; i < t.fields.size(); i++) {
					int index = c.getColumnIndex(t.columns.get(i));
					if (index >= 0) {
						read(t.fields.get(i), entity, c, index);
					}
				}
				rows.add(entity);
			}
		} catch (ReflectiveOperationException | SQLException e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return rows;
	}

	private static void read(Field f, Object entity, Cursor c, int i) throws IllegalAccessException {
		Class<?> type = f.getType();
		Object v;
		if (c.isNull(i)) {
			if (type.isPrimitive()) {
				return;
			}
			v = null;
		} else if (type == int.class || type == Integer.class) {
			v = c.getInt(i);
		} else if (type == long.class || type == Long.class) {
			v = c.getLong(i);
		} else if (type == short.class || type == Short.class) {
			v = c.getShort(i);
		} else if (type == byte.class || type == Byte.class) {
			v = (byte) c.getInt(i);
		} else if (type == boolean.class || type == Boolean.class) {
			v = c.getInt(i) != 0;
		} else if (type == float.class || type == Float.class) {
			v = c.getFloat(i);
		} else if (type == double.class || type == Double.class) {
			v = c.getDouble(i);
		} else if (type.isAssignableFrom(String.class)) {
			v = c.getString(i);
		} else {
			return;
		}
		f.set(entity, v);
	}

	private TableInfo table(Class<?> type) throws DbException {
		TableInfo t = tableInfo(type);
		if (!createdTables.contains(t.name)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(t.name)).append(" (");
			for (int i = 0; i < t.fields.size(); i++) {
				Field f = t.fields.get(i);
				sql.append(i > 0 ? ", " : "").append(quote(t.columns.get(i))).append(' ');
				if (f == t.id) {
					sql.append(t.numericId ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "TEXT PRIMARY KEY");
				} else {
					sql.append(sqlType(f.getType()));
				}
			}
			execNonQuery(sql.append(')').toString());
			createdTables.add(t.name);
		}
		return t;
	}

	private static String sqlType(Class<?> type) {
		if (type == int.class || type == long.class || type == short.class || type == byte.class
				|| type == boolean.class || type == Integer.class || type == Long.class || type == Short.class
				|| type == Byte.class || type == Boolean.class) {
			return "INTEGER";
		}
		if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
			return "REAL";
		}
		return "TEXT";
	}

	private static String quote(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}

	private void log(String sql) {
		if (debug) {
			Log.d("DbUtils", sql);
		}
	}

	private static TableInfo tableInfo(Class<?> type) {
		TableInfo t = INFOS.get(type);
		if (t != null) {
			return t;
		}
		Table table = type.getAnnotation(Table.class);
		t = new TableInfo(table != null && table.name().length() > 0 ? table.name() : type.getSimpleName());
		Field byName = null;
		for (Class<?> k = type; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
					continue;
				}
				Id id = f.getAnnotation(Id.class);
				Column column = f.getAnnotation(Column.class);
				String name = column != null && column.column().length() > 0 ? column.column()
						: id != null && id.column().length() > 0 ? id.column() : f.getName();
				if (t.columns.contains(name)) {
					continue;
				}
				f.setAccessible(true);
				t.fields.add(f);
				t.columns.add(name);
				if (id != null && t.id == null) {
					t.id = f;
				} else if (byName == null && (f.getName().equals("id") || f.getName().equals("_id"))) {
					byName = f;
				}
			}
		}
		if (t.id == null) {
			t.id = byName;
		}
		if (t.id != null) {
			Class<?> idType = t.id.getType();
			t.idColumn = t.columns.get(t.fields.indexOf(t.id));
			t.numericId = idType == int.class || idType == long.class || idType == Integer.class || idType == Long.class;
		}
		INFOS.put(type, t);
		return t;
	}

	private static final class TableInfo {
		final String name;
		final List<Field> fields = new ArrayList<Field>();
		final List<String> columns = new ArrayList<String>();
		Field id;
		String idColumn;
		boolean numericId;

		TableInfo(String name) {
			this.name = name;
		}
	}
}
