/*
 * One departure from the timetable: time, bus name, destination and passing stops. The Cursor
 * constructor reads the cursor's current row by the column names in DatabaseHelper, so the cursor
 * must already sit on a row that has all four columns.
 */
package com.pelvanex.usibus.core;

import android.database.Cursor;

import com.pelvanex.usibus.core.database.DatabaseHelper;

public class Trip {
	/**
	 * Expected as HH:mm:ss, because ReminderManager splits it at colons into three numbers and
	 * shows its first five characters.
	 */
	private String time;
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	private String busname;
	public String getBusname() {
		return busname;
	}
	public void setBusname(String busname) {
		this.busname = busname;
	}
	private String destination;
	public String getDestination() {
		return destination;
	}
	public void setDestination(String destination) {
		this.destination = destination;
	}
	private String passing;
	public String getPassing() {
		return passing;
	}
	public void setPassing(String passing) {
		this.passing = passing;
	}

	public Trip(String time, String busname, String destination, String passing)
	{
		super();
		this.time = time;
		this.busname = busname;
		this.destination = destination;
		this.passing = passing;
	}

	public Trip(Cursor c) {
		this(c.getString(c.getColumnIndex(DatabaseHelper.TIME)), c.getString(c.getColumnIndex(DatabaseHelper.BUSNAME)), c.getString(c.getColumnIndex(DatabaseHelper.DESTINATION)), c.getString(c.getColumnIndex(DatabaseHelper.PASSING)));
	}
}
