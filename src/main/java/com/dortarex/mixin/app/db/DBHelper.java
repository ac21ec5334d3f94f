package com.dortarex.mixin.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortarex.mixin.app.R;

/**
 * The app's one database. Every Db class shares the instance from getInstance. The schema is the
 * string resource DB_TABLE_CREATE, run one statement at a time.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "mixin.db";
	private static final int DB_VERSION = 1;

	private static DBHelper instance;

	private final Context context;

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		execStatements(db, context.getString(R.string.DB_TABLE_CREATE));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the first schema: nothing to upgrade from.
	}

	/**
	 * Runs a read query on the shared database; args bind the ? placeholders and may be null.
	 */
	public Cursor query(String sql, String... args) {
		return getWritableDatabase().rawQuery(sql, args);
	}

	/**
	 * Runs one statement that returns no rows.
	 */
	public void execute(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	/**
	 * Runs each ;-separated statement of the script.
	 */
	private static void execStatements(SQLiteDatabase db, String script) {
		for (String sql : script.split(";")) {
			if (sql.trim().length() > 0) {
				db.execSQL(sql);
			}
		}
	}
}
