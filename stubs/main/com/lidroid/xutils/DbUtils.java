/*
 * Every non-key field is stored as TEXT through toString and read back by its Java type. Only an
 * int field named id becomes the key. xUtils instead types its columns through column converters
 * and also takes the key from an @Id annotation.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of xUtils 2 (not served): stores entities in SQLite, one table per entity class, its
 * fields as columns and the int field "id" as the auto-increment key. Values go in as parameters.
 */
public class DbUtils {
    private static DbUtils instance;
    private final SQLiteDatabase db;

    private DbUtils(Context context) {
        db = new SQLiteOpenHelper(context.getApplicationContext(), "xUtils.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static synchronized DbUtils create(Context context) {
        if (instance == null) instance = new DbUtils(context);
        return instance;
    }

    private static String table(Class<?> cls) {
        return cls.getName().replace('.', '_');
    }

    private static List<Field> columns(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Field f : cls.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) || Modifier.isTransient(m)) continue;
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }

    private static boolean isKey(Field f) {
        return f.getName().equals("id") && f.getType() == int.class;
    }

    private void createTable(Class<?> cls) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table(cls) + "\" (");
        String sep = "";
        for (Field f : columns(cls)) {
            sql.append(sep).append('"').append(f.getName()).append('"')
                    .append(isKey(f) ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT");
            sep = ", ";
        }
        db.execSQL(sql.append(')').toString());
    }

    private static ContentValues values(Object entity) throws IllegalAccessException {
        ContentValues v = new ContentValues();
        for (Field f : columns(entity.getClass())) {
            if (isKey(f)) continue;
            Object value = f.get(entity);
            v.put(f.getName(), value == null ? null : value.toString());
        }
        return v;
    }

    public void save(Object entity) throws DbException {
        try {
            createTable(entity.getClass());
            db.insertOrThrow("\"" + table(entity.getClass()) + "\"", null, values(entity));
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void update(Object entity) throws DbException {
        try {
            Field id = entity.getClass().getDeclaredField("id");
            createTable(entity.getClass());
            db.update("\"" + table(entity.getClass()) + "\"", values(entity), "id = ?",
                    new String[] {String.valueOf(id.get(entity))});
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    /** All rows in the order they were saved, or null when nothing of that class was ever saved. */
    public <T> List<T> findAll(Class<T> cls) throws DbException {
        try (Cursor exists = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] {table(cls)})) {
            if (!exists.moveToFirst()) return null;
        }
        List<T> list = new ArrayList<>();
        try (Cursor c = db.query("\"" + table(cls) + "\"", null, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                T entity = cls.getDeclaredConstructor().newInstance();
                for (Field f : columns(cls)) {
                    int i = c.getColumnIndex(f.getName());
                    if (i < 0 || c.isNull(i)) continue;
                    Class<?> t = f.getType();
                    // Booleans come back by parsing the stored text, so anything other than "true"
                    // reads as false; xUtils stores booleans as integers.
                    if (t == int.class || t == Integer.class) f.set(entity, c.getInt(i));
                    else if (t == long.class || t == Long.class) f.set(entity, c.getLong(i));
                    else if (t == double.class || t == Double.class) f.set(entity, c.getDouble(i));
                    else if (t == boolean.class || t == Boolean.class) f.set(entity, Boolean.parseBoolean(c.getString(i)));
                    else f.set(entity, c.getString(i));
                }
                list.add(entity);
            }
        } catch (Exception e) {
            throw new DbException(e);
        }
        return list;
    }
}
