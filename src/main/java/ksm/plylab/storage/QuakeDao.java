/*
 * Reads and writes quake rows in the tbl_xns table of an SQLite database. open must run first,
 * since it makes the helper and the writable db that insert, queryAll and close use. queryAll
 * turns each row with positive magnitude into a QuakePoint.
 */
package ksm.plylab.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ksm.plylab.quake.QuakePoint;

public final class QuakeDao
{
	private QuakeDbHelper helper;
	private SQLiteDatabase db;
	private Context context;
	private static final String[] columns = { "_id", "title", "mag", "lat", "lng", "date", "link" };

	public QuakeDao(Context context)
	{
		this.context = context;
	}

	/**
	 * The date millis go into a column declared text and are read back with getLong in queryAll;
	 * returns the new row id, or -1 if SQLite rejects the row.
	 */
	public final long insert(String title, float mag, float lat, float lng, long date, String link)
	{
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("mag", mag);
		values.put("lat", lat);
		values.put("lng", lng);
		values.put("date", date);
		values.put("link", link);
		return db.insert("tbl_xns", null, values);
	}

	public final QuakeDbHelper getHelper()
	{
		return helper;
	}

	/**
	 * Each call builds a new helper for the named database; close releases both it and the db.
	 */
	public final QuakeDao open(String name)
	{
		helper = new QuakeDbHelper(context, name);
		db = helper.getWritableDatabase();
		return this;
	}

	public final void close()
	{
		db.close();
		helper.close();
	}

	public final List<QuakePoint> queryAll()
	{
		List<QuakePoint> list = null;
		// Only rows with mag above 0 come back, in no set order, so points saved with magnitude 0
		// or -1 to -3 are skipped.
		StringBuilder builder = (new StringBuilder(256)).append("mag >0");
		Cursor cursor = db.query("tbl_xns", columns, builder.toString(), null, null, null, null);
		if (cursor != null)
		{
			list = new ArrayList<>();
			// On an empty result moveToFirst fails and isAfterLast is true, so the loop ends at
			// once with an empty list; null comes back only when the cursor is null.
			cursor.moveToFirst();
			do
			{
				if (cursor.isAfterLast())
					break;
				String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
				float mag = cursor.getFloat(cursor.getColumnIndexOrThrow("mag"));
				float lat = cursor.getFloat(cursor.getColumnIndexOrThrow("lat"));
				float lng = cursor.getFloat(cursor.getColumnIndexOrThrow("lng"));
				Long date = Long.valueOf(cursor.getLong(cursor.getColumnIndexOrThrow("date")));
				String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
				QuakePoint point = new QuakePoint(title, mag, lat, lng, date, link);
				list.add(point);
				cursor.moveToNext();
			} while (true);
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return list;
	}
}
