/*
 * Creates the tbl_xns schema for the quake database and, when the version rises, drops and
 * recreates the table, so stored quakes are lost on upgrade.
 */
package ksm.plylab.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class QuakeDbHelper extends SQLiteOpenHelper
{
	private static final int DB_VERSION = 4;

	@Override
	public final void onCreate(SQLiteDatabase database)
	{
		database.execSQL("CREATE TABLE tbl_xns ( _id integer PRIMARY KEY AUTOINCREMENT, title text NOT NULL, mag float NOT NULL, lat float NOT NULL, lng float NOT NULL, date text NOT NULL, link text NOT NULL);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		database.execSQL("DROP TABLE IF EXISTS tbl_xns");
		onCreate(database);
	}

	public QuakeDbHelper(Context context, String name)
	{
		// The name picks the database file; QuakeStore passes xns_db.
		super(context, name, null, DB_VERSION);
	}
}
