/*
 * Answers departure questions for one selected bus station from the app's SQLite file. open() must
 * run first, because every query goes through the mDb handle it sets up. The query builders work
 * out the day type from the date. A bank holiday counts as Sunday, and a weekday can also admit
 * semester or extended-semester trips. They join trips with routes, busses and the source and
 * destination station names, filtered by time and by the source station. stationID, set through
 * setStationID, is shared by the fetch methods and the next-bus methods. The next-bus methods turn
 * the first matching row's time into a Calendar.
 */
package com.pelvanex.usibus.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;

import com.pelvanex.usibus.core.Manager;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Adapter für SQL
 */
public class DatabaseAdapter
{
	/**
	 * Passed to DatabaseHelper on each open().
	 */
	private final Context _context;

	/**
	 * Set by open(); it keeps its own connection, which close() releases.
	 */
	private DatabaseHelper mDbHelper;
	/**
	 * After open(), holds a read-write handle opened directly on the helper database's path, not
	 * the helper's own connection.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Station that every fetch and next-bus method queries; it is 0 until setStationID is called.
	 */
	private int stationID;
	private Calendar actualDate;

	public DatabaseAdapter(Context context)
	{
		this._context = context;
	}

	/**
	 * The helper may copy or refresh the database file while it is constructed. Its readable
	 * database is then used only to learn the file path, which is reopened with OPEN_READWRITE.
	 * Returns this so calls can be chained.
	 */
	public DatabaseAdapter open() throws SQLException, IOException
	{
		mDbHelper = new DatabaseHelper(_context);
		mDb = mDbHelper.getReadableDatabase();
		mDb = SQLiteDatabase.openDatabase(mDb.getPath(),null,SQLiteDatabase.OPEN_READWRITE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) mDb.disableWriteAheadLogging();

		return this;

	}


	/**
	 * Null checks let close() run before open() or after a failed open().
	 */
	public void close()
	{
		if (mDbHelper != null)
		{
			mDbHelper.close();
		}
		if (mDb != null)
		{
			mDb.close();
		}
	}

	/**
	 * Counts datesemesterextended rows whose inclusive begin..end range holds the date formatted
	 * by dateFormatFull. The comparison is on strings, so stored dates must sort the same way.
	 * Returns -1 when no row comes back, and 0 on any exception.
	 */
	private int isSemesterExtendedDay(Calendar c)
	{
		try
		{

			String datum = Manager.getInstance().dateFormatFull.format(c.getTime());
			String sql = "SELECT COUNT(*) as anzahl FROM datesemesterextended" +
					" WHERE datesemesterextended.begin <= '" + datum + "'" +
					" AND datesemesterextended.end >= '" + datum + "'";
			Cursor mCursor = mDb.rawQuery(sql, null);
			int result = -1;

			if (mCursor.moveToFirst())
			{
				result = mCursor.getInt(mCursor.getColumnIndexOrThrow("anzahl"));
			}

			if (mCursor != null && !mCursor.isClosed())
			{
				mCursor.close();
			}

			return result;
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	/**
	 * Same count as isSemesterDay's siblings, over datesemester, but with no catch, so query
	 * errors reach the caller.
	 */
	private int isSemesterDay(Calendar c)
	{

		String datum = Manager.getInstance().dateFormatFull.format(c.getTime());
		String sql = "SELECT COUNT(*) as anzahl FROM datesemester" +
				" WHERE datesemester.begin <= '" + datum + "'" +
				" AND datesemester.end >= '" + datum + "'";
		Cursor mCursor = mDb.rawQuery(sql, null);
		int result = -1;

		if (mCursor.moveToFirst())
		{
			result = mCursor.getInt(mCursor.getColumnIndexOrThrow("anzahl"));
		}

		if (mCursor != null && !mCursor.isClosed())
		{
			mCursor.close();
		}

		return result;
	}

	/**
	 * Counts dateholyday ranges that hold the date. Only SQLiteException is caught and turned into
	 * 0.
	 */
	private int isBankHolyday(Calendar c)
	{
		try
		{
			String datum = Manager.getInstance().dateFormatFull.format(c.getTime());
			String sql = "SELECT COUNT(*) as anzahl FROM dateholyday" +
					" WHERE dateholyday.begin <= '" + datum + "'" +
					" AND dateholyday.end >= '" + datum + "'";
			Cursor mCursor = mDb.rawQuery(sql, null);
			int result = -1;

			if (mCursor.moveToFirst())
			{
				result = mCursor.getInt(mCursor.getColumnIndexOrThrow("anzahl"));
			}

			if (mCursor != null && !mCursor.isClosed())
			{
				mCursor.close();
			}

			return result;
		}
		catch (SQLiteException e)
		{
			return 0;
		}

	}

	/**
	 * Pads to two digits, e.g. 7 gives "07" and 12 gives "12".
	 */
	private String leadingZero(int i)
	{
		if (i < 10)
		{
			return "0" + i;

		}
		else
		{
			return "" + i;
		}
	}

	/**
	 * The GMT calendar's fields read as a plain duration, e.g. 3,725,000 ms gives "01:02:05". Any
	 * failure, including no departure at all, yields "".
	 */
	public String getNextBusString()
	{
		String result = "";
		try
		{
			Calendar cal = getDistanceToNextBusDate();

			result = leadingZero(cal.get(Calendar.HOUR_OF_DAY)) + ":" + leadingZero(cal.get(Calendar.MINUTE)) + ":" +
					leadingZero(cal.get(Calendar.SECOND));

		}
		catch (Exception e)
		{
		}
		return result;
	}


	/**
	 * Takes the first row of today's query and gives it today's date from getCurrentCalendar.
	 */
	public Calendar getNextBusDate() throws ParseException, NumberFormatException
	{
		String sql = getSQLQuery(stationID,false) + " LIMIT 1";
		Cursor mCursor = mDb.rawQuery(sql, null);
		String departureTime = "";

		if (mCursor.moveToFirst())
		{
			departureTime = mCursor.getString(mCursor.getColumnIndexOrThrow(DatabaseHelper.TIME));
			// Appending ":00" and cutting to 8 characters accepts both forms, e.g. "14:05" becomes
			// "14:05:00" and "14:05:30" becomes "14:05:30:00", then "14:05:30".
			departureTime += ":00";
			departureTime = departureTime.substring(0, 8);
		}

		if (mCursor != null && !mCursor.isClosed())
		{
			mCursor.close();
		}

		// With no row, departureTime stays "", so the split yields one part and a ParseException
		// follows.
		String[] buffer = departureTime.split(":");
		if (buffer.length == 3)
		{
			int hour = Integer.parseInt(buffer[0]);
			int minute = Integer.parseInt(buffer[1]);
			int second = Integer.parseInt(buffer[2]);
			Calendar abfahrt = Manager.getInstance().getCurrentCalendar();

			abfahrt.set(Calendar.HOUR_OF_DAY, hour);
			abfahrt.set(Calendar.MINUTE, minute);
			abfahrt.set(Calendar.SECOND, second);

			return abfahrt;

		}
		else
		{
			throw new ParseException("no result", 0);
		}

	}

	/**
	 * Returns the time left until the next departure, as a GMT Calendar whose fields are the
	 * duration. If today has no later trip, it uses tomorrow's first trip, e.g. now 23:50:00 and a
	 * 05:10 trip tomorrow give 05:20:00.
	 */
	public Calendar getDistanceToNextBusDate() throws ParseException, NumberFormatException
	{
		String sql = getSQLQuery(stationID,false) + " LIMIT 1";
		Cursor mCursor = mDb.rawQuery(sql, null);
		String departureTime = "";
		int tomorrow = 0;

		if (mCursor.moveToFirst())
		{
			departureTime = mCursor.getString(mCursor.getColumnIndexOrThrow(DatabaseHelper.TIME));
			departureTime += ":00";
			departureTime = departureTime.substring(0, 8);
		}
		// The tomorrow fallback runs only when today's query found nothing. tomorrow records this
		// so the date can be moved one day on.
		if (departureTime.length() == 0 && mCursor != null && !mCursor.isClosed())
		{
			mCursor.close();

			String sql2 = getSQLQueryTomorrow(stationID);
			mCursor = mDb.rawQuery(sql2, null);
			if (mCursor.moveToFirst())
			{
				departureTime = mCursor.getString(mCursor.getColumnIndexOrThrow(DatabaseHelper.TIME));
				departureTime += ":00";
				departureTime = departureTime.substring(0, 8);
				tomorrow = 1;
			}
		}

		if (mCursor != null && !mCursor.isClosed())
		{
			mCursor.close();
		}


		Calendar now = Manager.getInstance().getCurrentCalendar();


		String[] buffer = departureTime.split(":");
		if (buffer.length == 3)
		{
			int hour = Integer.parseInt(buffer[0]);
			int minute = Integer.parseInt(buffer[1]);
			int second = Integer.parseInt(buffer[2]);
			Calendar abfahrt = Manager.getInstance().getCurrentCalendar();

			if (tomorrow != 0)
			{
				abfahrt.add(Calendar.DATE, 1);
			}

			abfahrt.set(Calendar.HOUR_OF_DAY, hour);
			abfahrt.set(Calendar.MINUTE, minute);
			abfahrt.set(Calendar.SECOND, second);


			long starttime = now.getTimeInMillis();

			long endtime = abfahrt.getTimeInMillis();

			// Clamped so a departure time already passed shows as zero, not a negative span.
			long diff = Math.max(0, endtime - starttime);

			// GMT avoids a zone offset being added when the millisecond span is read back as hour,
			// minute and second fields.
			Calendar result = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			result.setTimeInMillis(diff);


			return result;

		}
		else
		{
			throw new ParseException("no result", 0);
		}

	}


	/**
	 * Maps Monday to Friday to "mofr", Sunday to "so", and the only remaining day, Saturday, to
	 * "sa".
	 */
	private String weekDay(Calendar c)
	{
		String season = "";


		int value = c.get(Calendar.DAY_OF_WEEK);
		if ((value >= Calendar.MONDAY) && (value <= Calendar.FRIDAY))
		{
			season = "mofr";
		}
		else if (value == Calendar.SUNDAY)
		{
			season = "so";
		}
		else
		{
			season = "sa";
		}

		return season;
	}


	/**
	 * Builds a query for the next day from midnight (00:00:00.000), capped at 5 rows. The time
	 * filter is strict, so a trip whose time equals the formatted midnight value is left out.
	 */
	public String getSQLQueryTomorrow(int stationid)
	{
		Calendar now = Manager.getInstance().getCurrentCalendar();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		now.add(Calendar.DATE, 1);

		String season = weekDay(now);


		// For example, a semester Tuesday gives "AND (season = 'mofr' OR season = 'semester')".
		// The extended-semester check is made only when the day is not a semester day.
		if (isBankHolyday(now) == 1)
		{
			season = "AND season = 'so'";
		}
		else if (season.equals("mofr"))
		{
			season = "AND (season = 'mofr' ";

			if (isSemesterDay(now) == 1)
			{
				season += "OR season = 'semester'";
			}
			else if (isSemesterExtendedDay(now) == 1)
			{
				season += "OR season = 'semesterextended'";
			}

			season += ")";
		}
		else
		{
			season = "AND season = '" + season + "'";

		}


		String sql = "SELECT tripid as _id, time, busname, Source.stationname as source, passing, Destination.stationname AS destination, duration " +
				"FROM trips " +
				"NATURAL JOIN routes " +
				"NATURAL JOIN busses " +
				"LEFT JOIN stations AS Source ON sourceid = Source.stationid " +
				"LEFT JOIN stations AS Destination ON destinationid = Destination.stationid " +
				"WHERE time > '" + Manager.getInstance().dateFormat.format(now.getTime()) +
				"' and Source.stationid = " + stationid + " " + season + "  ORDER BY TIME LIMIT 5";
		return sql;
	}

	/**
	 * Window from four minutes ago up to now. The day type is taken from four minutes ago, so just
	 * after midnight it is the previous day's type.
	 */
	public String getSQLQueryPast(int stationid)
	{
		Calendar now = Manager.getInstance().getCurrentCalendar();
		Calendar now2 = Manager.getInstance().getCurrentCalendar();
		now.add(Calendar.MINUTE,-4);
		String season = weekDay(now);


		if (isBankHolyday(now) == 1)
		{
			season = "AND season = 'so'";
		}
		else if (season.equals("mofr"))
		{
			season = "AND (season = 'mofr' ";

			if (isSemesterDay(now) == 1)
			{
				season += "OR season = 'semester'";
			}
			else if (isSemesterExtendedDay(now) == 1)
			{
				season += "OR season = 'semesterextended'";
			}

			season += ")";
		}
		else
		{
			season = "AND season = '" + season + "'";

		}


		String sql = "SELECT tripid as _id, time, busname, Source.stationname as source, passing, Destination.stationname AS destination, duration " +
				"FROM trips " +
				"NATURAL JOIN routes " +
				"NATURAL JOIN busses " +
				"LEFT JOIN stations AS Source ON sourceid = Source.stationid " +
				"LEFT JOIN stations AS Destination ON destinationid = Destination.stationid " +
				"WHERE time > '" + Manager.getInstance().dateFormat.format(now.getTime()) +
				"' and time < '" + Manager.getInstance().dateFormat.format(now2.getTime()) +
				"' and Source.stationid = " + stationid + " " + season + "  ORDER BY TIME";
		return sql;
	}


	/**
	 * Returns no LIMIT, so callers such as the next-bus methods append one. The four-minute
	 * look-back applies only when Manager has no current calendar of its own.
	 */
	public String getSQLQuery(int stationid, boolean withPastTrips)
	{
		Calendar now = Manager.getInstance().getCurrentCalendar();
		if (withPastTrips && !Manager.getInstance().hasCurrentCalendar())
		{
			now.add(Calendar.MINUTE, -4);
		}
		String season = weekDay(now);


		if (isBankHolyday(now) == 1)
		{
			season = "AND season = 'so'";
		}
		else if (season.equals("mofr"))
		{
			season = "AND (season = 'mofr' ";

			if (isSemesterDay(now) == 1)
			{
				season += "OR season = 'semester'";
			}
			else if (isSemesterExtendedDay(now) == 1)
			{
				season += "OR season = 'semesterextended'";
			}

			season += ")";
		}
		else
		{
			season = "AND season = '" + season + "'";

		}


		String sql = "SELECT tripid as _id, time, busname, Source.stationname as source, passing, Destination.stationname AS destination, duration " +
				"FROM trips " +
				"NATURAL JOIN routes " +
				"NATURAL JOIN busses " +
				"LEFT JOIN stations AS Source ON sourceid = Source.stationid " +
				"LEFT JOIN stations AS Destination ON destinationid = Destination.stationid " +
				"WHERE time > '" + Manager.getInstance().dateFormat.format(now.getTime()) +
				"' and Source.stationid = " + stationid + " " + season + "  ORDER BY TIME";
		return sql;
	}


	/**
	 * Each fetch method returns a cursor already on its first row, when there is one. The caller
	 * owns the cursor and closes it.
	 */
	public Cursor fetchTripsPast() throws ParseException
	{

		String sql = getSQLQueryPast(stationID);
		Cursor tmpCursor = mDb.rawQuery(sql,null);

		if (tmpCursor != null)
		{
			tmpCursor.moveToFirst();
		}

		return tmpCursor;
	}

	/**
	 * Return a Cursor over today's upcoming trips of the selected station
	 *
	 * @return Cursor over the trips
	 */
	public Cursor fetchTripsToday() throws ParseException
	{

		String sql = getSQLQuery(stationID,false);


		Cursor tmpCursor = mDb.rawQuery(sql, null);


		if (tmpCursor != null)
		{
			tmpCursor.moveToFirst();
		}

		return tmpCursor;
	}

	public Cursor fetchTripsTomorrow() throws ParseException
	{

		String sql = getSQLQueryTomorrow(stationID);


		Cursor tmpCursor = mDb.rawQuery(sql, null);


		if (tmpCursor != null)
		{
			tmpCursor.moveToFirst();
		}

		return tmpCursor;
	}

	public int getStationID()
	{
		return stationID;
	}

	/**
	 * Takes effect from the next query built; cursors already returned are not touched.
	 */
	public void setStationID(int stationID)
	{
		this.stationID = stationID;
	}


}
