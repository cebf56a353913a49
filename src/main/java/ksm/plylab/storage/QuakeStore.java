/*
 * Wraps QuakeDao with a fixed database name and converts QuakePoints to and from its rows; callers
 * bracket save, loadAll and clear between open and close.
 */
package ksm.plylab.storage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import ksm.plylab.quake.QuakePoint;

public final class QuakeStore
{
	private QuakeDao dao;

	public QuakeStore(Context context)
	{
		dao = new QuakeDao(context);
	}

	public final void open()
	{
		dao.open("xns_db");
	}

	public final void save(QuakePoint point)
	{
		// Stores magnitude, latitude and longitude as floats, the date as epoch milliseconds and
		// the link as its string form.
		dao.insert(point.getTitle(), (float) point.getMagnitude(), (float) point.getLocation().getLatitude(), (float) point.getLocation().getLongitude(), point.getDate().getTime(), point.getLink().toString());
	}

	public final List<QuakePoint> loadAll()
	{
		return dao.queryAll();
	}

	public final void close()
	{
		dao.close();
	}

	public final void clear()
	{
		// The helper exists only after open; an SQLException while deleting is swallowed, so save
		// still goes on to insert.
		try {
			SQLiteDatabase database = dao.getHelper().getWritableDatabase();
			database.delete("tbl_xns", "", null);
		} catch (SQLException e) {}
	}
}
