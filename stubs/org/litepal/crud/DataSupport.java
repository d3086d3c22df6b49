/*
 * Small stand-in for LitePal's DataSupport, written for this project from the way the app calls it:
 * a model's declared String fields are kept in a table named after its class in litepal.db.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DataSupport {

	public boolean save() {
		SQLiteDatabase db = open(getClass());
		try {
			ContentValues values = new ContentValues();
			for (Field f : fields(getClass())) {
				values.put(f.getName(), (String) f.get(this));
			}
			return db.insert(getClass().getSimpleName(), null, values) != -1;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			db.close();
		}
	}

	public static <T> List<T> findAll(Class<T> modelClass) {
		SQLiteDatabase db = open(modelClass);
		List<T> list = new ArrayList<>();
		List<Field> fields = fields(modelClass);
		Cursor c = db.query(modelClass.getSimpleName(), null, null, null, null, null, "id");
		try {
			while (c.moveToNext()) {
				T model = modelClass.getDeclaredConstructor().newInstance();
				for (Field f : fields) {
					f.set(model, c.getString(c.getColumnIndexOrThrow(f.getName())));
				}
				list.add(model);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
			db.close();
		}
		return list;
	}

	private static List<Field> fields(Class<?> modelClass) {
		List<Field> list = new ArrayList<>();
		for (Field f : modelClass.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static SQLiteDatabase open(Class<?> modelClass) {
		SQLiteDatabase db = LitePalApplication.getContext().openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + modelClass.getSimpleName() + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : fields(modelClass)) {
			sql.append(", ").append(f.getName()).append(" TEXT");
		}
		db.execSQL(sql.append(")").toString());
		return db;
	}
}
