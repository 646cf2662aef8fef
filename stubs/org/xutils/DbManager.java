// Stand-in replacement of the xUtils3 library (org.xutils): the database of x.getDb(DaoConfig), on
// Android's SQLite in the app's database folder. Tables come from @Table classes and their
// @Column fields (the @Column isId field is the primary key, numbered by SQLite when autoGen is
// set and the field is an integer) and are created when first used. All values go to SQLite as
// bound parameters; every failure is thrown as DbException.
package org.xutils;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import org.xutils.common.util.KeyValue;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DbManager {

    private static final Map<String, DbManager> INSTANCES = new HashMap<>();
    private static final Map<Class<?>, TableInfo> TABLES = new ConcurrentHashMap<>();

    private final DaoConfig config;
    private SQLiteDatabase database;
    /** Entity classes whose table was created on the open database. */
    private final Set<Class<?>> created = Collections.synchronizedSet(new HashSet<Class<?>>());

    private DbManager(DaoConfig config) {
        this.config = config;
    }

    static synchronized DbManager getInstance(DaoConfig config) {
        DbManager manager = INSTANCES.get(config.dbName);
        if (manager == null) {
            manager = new DbManager(config);
            INSTANCES.put(config.dbName, manager);
        }
        return manager;
    }

    /** Opens the database file of the current application (again when it changed or was closed). */
    private synchronized SQLiteDatabase db() throws DbException {
        Application app = x.app();
        if (app == null) {
            throw new DbException("x.Ext.init(app) has not been called");
        }
        File file = app.getDatabasePath(config.dbName);
        if (database != null && database.isOpen() && file.getPath().equals(database.getPath())) {
            return database;
        }
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        created.clear();
        int oldVersion = database.getVersion();
        if (oldVersion != config.dbVersion) {
            if (oldVersion != 0) {
                if (config.dbUpgradeListener != null) {
                    config.dbUpgradeListener.onUpgrade(this, oldVersion, config.dbVersion);
                } else {
                    dropDb();
                }
            }
            database.setVersion(config.dbVersion);
        }
        return database;
    }

    private TableInfo table(Class<?> entityType) throws DbException {
        TableInfo info = TABLES.get(entityType);
        if (info == null) {
            info = new TableInfo(entityType);
            TABLES.put(entityType, info);
        }
        SQLiteDatabase sqlite = db();
        // Tables are created here on the first use of any call, reads included. In xUtils, a read
        // of a table that does not exist yet creates nothing.
        if (!created.contains(entityType)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(info.name)).append(" (");
            for (int i = 0; i < info.columns.size(); i++) {
                Field f = info.columns.get(i);
                sql.append(i > 0 ? ", " : "").append(quote(columnName(f))).append(' ');
                if (f == info.id && info.autoId) {
                    sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
                } else {
                    sql.append(sqlType(f.getType())).append(f == info.id ? " PRIMARY KEY" : "");
                }
            }
            try {
                sqlite.execSQL(sql.append(')').toString());
            } catch (RuntimeException e) {
                throw new DbException(e);
            }
            created.add(entityType);
        }
        return info;
    }

    /**
     * This also writes the new row id back into an auto id field of each saved entity, as xUtils's
     * saveBindingId does. xUtils's save leaves that field as it was.
     */
    public void save(Object entity) throws DbException {
        if (entity instanceof List) {
            inTransaction((List<?>) entity, item -> insert(item, false));
        } else {
            insert(entity, false);
        }
    }

    /** Inserts a row, or replaces the row with the same id (a zero auto id always inserts). */
    public void saveOrUpdate(Object entity) throws DbException {
        if (entity instanceof List) {
            inTransaction((List<?>) entity, this::saveOrUpdate);
            return;
        }
        TableInfo info = table(entity.getClass());
        Object id = info.id == null ? null : get(info.id, entity);
        boolean newRow = info.autoId && (id == null || ((Number) id).longValue() == 0);
        insert(entity, !newRow);
    }

    public int update(Class<?> entityType, WhereBuilder whereBuilder, KeyValue... nameValuePairs) throws DbException {
        TableInfo info = table(entityType);
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(info.name)).append(" SET ");
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < nameValuePairs.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quote(nameValuePairs[i].key)).append(" = ?");
            args.add(toSqlValue(nameValuePairs[i].value));
        }
        appendWhere(sql, args, whereBuilder);
        return execute(sql.toString(), args.toArray(), false);
    }

    /** Deletes the row of the entity's id, or of each entity in a list. */
    public void delete(Object entity) throws DbException {
        if (entity instanceof List) {
            inTransaction((List<?>) entity, this::delete);
            return;
        }
        TableInfo info = table(entity.getClass());
        if (info.id == null) {
            throw new DbException("no @Column(isId = true) in " + entity.getClass().getName());
        }
        delete(entity.getClass(), WhereBuilder.b(columnName(info.id), "=", get(info.id, entity)));
    }

    public void delete(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    public int delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        TableInfo info = table(entityType);
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(info.name));
        List<Object> args = new ArrayList<>();
        appendWhere(sql, args, whereBuilder);
        return execute(sql.toString(), args.toArray(), false);
    }

    public void dropTable(Class<?> entityType) throws DbException {
        TableInfo info = TABLES.containsKey(entityType) ? TABLES.get(entityType) : new TableInfo(entityType);
        execute("DROP TABLE IF EXISTS " + quote(info.name), new Object[0], false);
        created.remove(entityType);
    }

    /** Drops every table of the database. */
    public void dropDb() throws DbException {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        for (String name : names) {
            execute("DROP TABLE IF EXISTS " + quote(name), new Object[0], false);
        }
        created.clear();
    }

    public <T> T findFirst(Class<T> entityType) throws DbException {
        return selector(entityType).findFirst();
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return selector(entityType).findAll();
    }

    public <T> Selector<T> selector(Class<T> entityType) {
        return new Selector<>(this, entityType);
    }

    public Cursor execQuery(String sql) throws DbException {
        try {
            return db().rawQuery(sql, null);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            db().execSQL(sql);
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
        created.clear();
    }

    private void insert(Object entity, boolean replace) throws DbException {
        TableInfo info = table(entity.getClass());
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Field f : info.columns) {
            if (f == info.id && info.autoId && !replace) {
                continue;
            }
            names.append(names.length() > 0 ? ", " : "").append(quote(columnName(f)));
            marks.append(marks.length() > 0 ? ", ?" : "?");
            args.add(toSqlValue(get(f, entity)));
        }
        String sql = (replace ? "INSERT OR REPLACE INTO " : "INSERT INTO ") + quote(info.name)
                + " (" + names + ") VALUES (" + marks + ")";
        int rowId = execute(sql, args.toArray(), true);
        if (info.autoId && !replace) {
            try {
                info.id.set(entity, info.id.getType() == long.class || info.id.getType() == Long.class
                        ? (Object) (long) rowId : (Object) rowId);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }
    }

    /** Runs one statement with bound values; returns the new row id of an insert, else the rows changed. */
    private int execute(String sql, Object[] args, boolean insert) throws DbException {
        try (SQLiteStatement statement = db().compileStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                Object v = args[i];
                if (v == null) {
                    statement.bindNull(i + 1);
                } else if (v instanceof Float || v instanceof Double) {
                    statement.bindDouble(i + 1, ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    statement.bindLong(i + 1, ((Number) v).longValue());
                } else if (v instanceof byte[]) {
                    statement.bindBlob(i + 1, (byte[]) v);
                } else {
                    statement.bindString(i + 1, v.toString());
                }
            }
            return insert ? (int) statement.executeInsert() : statement.executeUpdateDelete();
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private interface ItemOp {
        void run(Object item) throws DbException;
    }

    /** Runs op on every item in one transaction; nothing is kept when one of them fails. */
    private void inTransaction(List<?> list, ItemOp op) throws DbException {
        SQLiteDatabase sqlite = db();
        sqlite.beginTransaction();
        try {
            for (Object item : list) {
                op.run(item);
            }
            sqlite.setTransactionSuccessful();
        } finally {
            sqlite.endTransaction();
        }
    }

    private static void appendWhere(StringBuilder sql, List<Object> args, WhereBuilder where) {
        if (where != null && where.toString().length() > 0) {
            sql.append(" WHERE ").append(where);
            Collections.addAll(args, where.getArgs());
        }
    }

    private static String quote(String name) {
        return '"' + name + '"';
    }

    private static String columnName(Field f) {
        return f.getAnnotation(Column.class).name();
    }

    private static Object get(Field f, Object entity) throws DbException {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        if (t.isPrimitive() || Number.class.isAssignableFrom(t) || t == Boolean.class || Date.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        return "TEXT";
    }

    private static Object toSqlValue(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static Object fromCursor(Cursor c, int i, Class<?> t) {
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == byte[].class) return c.getBlob(i);
        if (t == char.class || t == Character.class) return c.getString(i).charAt(0);
        if (Date.class.isAssignableFrom(t)) return new Date(c.getLong(i));
        return c.getString(i);
    }

    private <T> List<T> query(Class<T> entityType, String sql, Object[] args) throws DbException {
        TableInfo info = table(entityType);
        String[] bind = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            bind[i] = String.valueOf(args[i]);
        }
        List<T> result = new ArrayList<>();
        try (Cursor cursor = db().rawQuery(sql, bind)) {
            Constructor<T> constructor = entityType.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T entity = constructor.newInstance();
                for (Field f : info.columns) {
                    int index = cursor.getColumnIndex(columnName(f));
                    if (index >= 0 && !cursor.isNull(index)) {
                        f.set(entity, fromCursor(cursor, index, f.getType()));
                    }
                }
                result.add(entity);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return result;
    }

    /** The table and columns of an entity class (its fields and its superclasses' fields). */
    private static final class TableInfo {
        final String name;
        final List<Field> columns = new ArrayList<>();
        Field id;
        boolean autoId;

        TableInfo(Class<?> entityType) {
            Table table = entityType.getAnnotation(Table.class);
            name = table != null ? table.name() : entityType.getSimpleName();
            for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Column column = f.getAnnotation(Column.class);
                    if (column == null || Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    f.setAccessible(true);
                    columns.add(f);
                    if (column.isId() && id == null) {
                        id = f;
                        Class<?> t = f.getType();
                        autoId = column.autoGen() && (t == int.class || t == Integer.class
                                || t == long.class || t == Long.class);
                    }
                }
            }
        }
    }

    public static class DaoConfig {
        private String dbName = "xUtils.db";
        private int dbVersion = 1;
        private DbUpgradeListener dbUpgradeListener;

        public DaoConfig setDbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        public DaoConfig setDbVersion(int dbVersion) {
            this.dbVersion = dbVersion;
            return this;
        }

        public DaoConfig setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
            this.dbUpgradeListener = dbUpgradeListener;
            return this;
        }
    }

    public interface DbUpgradeListener {
        void onUpgrade(DbManager db, int oldVersion, int newVersion);
    }

    /** A query of one entity table, built by chaining and run by findFirst, findAll or count. */
    public static final class Selector<T> {
        private final DbManager manager;
        private final Class<T> entityType;
        private WhereBuilder where;
        private final StringBuilder orderBy = new StringBuilder();
        private int limit;
        private int offset;

        Selector(DbManager manager, Class<T> entityType) {
            this.manager = manager;
            this.entityType = entityType;
        }

        public Selector<T> where(String columnName, String op, Object value) {
            where = WhereBuilder.b(columnName, op, value);
            return this;
        }

        public Selector<T> and(String columnName, String op, Object value) {
            where = where == null ? WhereBuilder.b(columnName, op, value) : where.and(columnName, op, value);
            return this;
        }

        public Selector<T> or(String columnName, String op, Object value) {
            where = where == null ? WhereBuilder.b(columnName, op, value) : where.or(columnName, op, value);
            return this;
        }

        public Selector<T> orderBy(String columnName) {
            return orderBy(columnName, false);
        }

        public Selector<T> orderBy(String columnName, boolean desc) {
            orderBy.append(orderBy.length() > 0 ? ", " : "").append(quote(columnName)).append(desc ? " DESC" : " ASC");
            return this;
        }

        public Selector<T> limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Selector<T> offset(int offset) {
            this.offset = offset;
            return this;
        }

        public T findFirst() throws DbException {
            List<T> list = run(1);
            return list.isEmpty() ? null : list.get(0);
        }

        /**
         * On a table that was never written, this gives an empty list (the table is created on the
         * way). xUtils gives null there.
         */
        public List<T> findAll() throws DbException {
            return run(limit);
        }

        public long count() throws DbException {
            TableInfo info = manager.table(entityType);
            StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(quote(info.name));
            List<Object> args = new ArrayList<>();
            appendWhere(sql, args, where);
            String[] bind = new String[args.size()];
            for (int i = 0; i < bind.length; i++) {
                bind[i] = String.valueOf(args.get(i));
            }
            try (Cursor cursor = manager.db().rawQuery(sql.toString(), bind)) {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0;
            } catch (RuntimeException e) {
                throw new DbException(e);
            }
        }

        private List<T> run(int rows) throws DbException {
            TableInfo info = manager.table(entityType);
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(info.name));
            List<Object> args = new ArrayList<>();
            appendWhere(sql, args, where);
            if (orderBy.length() > 0) {
                sql.append(" ORDER BY ").append(orderBy);
            }
            if (rows > 0 || offset > 0) {
                sql.append(" LIMIT ").append(rows > 0 ? rows : -1).append(" OFFSET ").append(offset);
            }
            return manager.query(entityType, sql.toString(), args.toArray());
        }
    }
}
