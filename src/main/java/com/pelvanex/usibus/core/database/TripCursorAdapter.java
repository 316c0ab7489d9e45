/*
 * Shows a station's trips from one cursor as list rows. It overrides getView, so each row is read
 * straight from the cursor by position, and newView and bindView are not used. The row at the
 * selected position uses a preview layout with four reminder buttons for 10, 15, 20 and 30
 * minutes, while other rows use the plain trip layout. Each cell carries its ViewHolder and view
 * type as tags, and a recycled cell is reused only when its type matches the row's. A button click
 * toggles a reminder in the shared Manager's reminder manager for this station, trip and minute
 * count, then repaints the button; rows whose time has passed today are greyed unless the Manager
 * has a current calendar.
 */
package com.pelvanex.usibus.core.database;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.pelvanex.usibus.R;
import com.pelvanex.usibus.core.Manager;
import com.pelvanex.usibus.core.Station;
import com.pelvanex.usibus.core.Trip;

import java.text.ParseException;
import java.util.Calendar;

public class TripCursorAdapter extends CursorAdapter implements View.OnClickListener {
	private LayoutInflater mInflater;
	private Context m_context;

	/**
	 * Same cursor handed to the superclass; getView moves it to each row's position, so its row
	 * pointer changes on every call.
	 */
	private Cursor cur;

	private Station m_station = null;
	private Trip m_selectedTrip = null;
	/**
	 * Null before the first set, -1 when no row is expanded, else the position drawn with the
	 * preview layout.
	 */
	private Integer m_selectedIndex = null;

	/**
	 * Copies the parsed hour, minute and second onto today's date and returns true when now is at
	 * or after that moment; with a current calendar in Manager it returns false for every trip.
	 * Throws ParseException if the time does not match Manager's dateFormat.
	 */
	private boolean isBusPast (String busTime) throws ParseException {
		if (Manager.getInstance().hasCurrentCalendar()) {
			return false;
		} else {
			Calendar currentTime = Calendar.getInstance();
			Calendar busCalTime = Calendar.getInstance();
			Calendar cal = Calendar.getInstance();
			cal.setTime(Manager.getInstance().dateFormat.parse(busTime));

			busCalTime.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
			busCalTime.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
			busCalTime.set(Calendar.SECOND, cal.get(Calendar.SECOND));

			 return currentTime.after(busCalTime) || currentTime.equals(busCalTime);
		}
	}

	public TripCursorAdapter(Context context, Cursor cursor, Station station, Integer selectedIndex) {
		// context,cursor,autoRequery
		super(context, cursor, false);
		m_context = context;
		m_station = station;
		mInflater = LayoutInflater.from(context);
		cur = cursor;
		// m_selectedIndex is still null here, so the given index is stored as is unless the
		// new-feature flag is off.
		setSelectedPosition(selectedIndex);
	}

	/**
	 * Selecting the position already selected collapses it to -1, and any other value, null
	 * included, replaces it: with 3 selected, passing 3 gives -1 and passing 5 gives 5. With the
	 * new-feature flag off the result is always -1, so no preview row is drawn.
	 */
	public void setSelectedPosition(Integer position) {
		if(!Manager.getInstance().isNewFeatureAvailable) {
			m_selectedIndex = -1;
			return;
		}
        if(m_selectedIndex != null && position != null && m_selectedIndex.equals(position)) {
			m_selectedIndex = -1;
        } else {
			m_selectedIndex = position;
		}
	}

	public Integer getSelectedPosition() {
		return m_selectedIndex;
	}

	/**
	 * Inflates without a parent and fills a ViewHolder; only preview cells get the alert view and
	 * buttons, each wired to this adapter's onClick and painted for the trip. The holder and view
	 * type go into tags that getView reads back.
	 */
	private View createTableViewCell(int layout, Integer viewType, Trip trip) {
		View _cell = mInflater.inflate(layout, null);
		ViewHolder _viewHolder = new ViewHolder();
		_viewHolder.time = _cell.findViewById(R.id.time);
		_viewHolder.busname = _cell.findViewById(R.id.name);
		_viewHolder.destination = _cell.findViewById(R.id.destination);
		_viewHolder.passing = _cell.findViewById(R.id.passing);
		if (viewType.equals(R.string.listviewitem_trip_alert)) {
			_viewHolder.alertView = _cell.findViewById(R.id.listviewitem_station_alert_view);
			_viewHolder.button10 = _cell.findViewById(R.id.listviewitem_station_preview_button10);
			_viewHolder.button10.setOnClickListener(this);
			_viewHolder.button15 = _cell.findViewById(R.id.listviewitem_station_preview_button15);
			_viewHolder.button15.setOnClickListener(this);
			_viewHolder.button20 = _cell.findViewById(R.id.listviewitem_station_preview_button20);
			_viewHolder.button20.setOnClickListener(this);
			_viewHolder.button30 = _cell.findViewById(R.id.listviewitem_station_preview_button30);
			_viewHolder.button30.setOnClickListener(this);

			updateReminderButtons(_viewHolder, trip);
		}
		_cell.setTag(R.string.listviewitem_trip_viewholder, _viewHolder);
		_cell.setTag(R.string.listviewitem_trip_viewholdertype, viewType);
		return _cell;
	}

	/**
	 * Tags a preview cell's four buttons with the trip and paints them from its reminder state.
	 */
	private void updateReminderButtons(ViewHolder viewHolder, Trip trip) {
		updateReminderButton(viewHolder.button10, trip, 10, false);
		updateReminderButton(viewHolder.button15, trip, 15, false);
		updateReminderButton(viewHolder.button20, trip, 20, false);
		updateReminderButton(viewHolder.button30, trip, 30, false);
	}

	@Override
	public View getView(int position, View _cell, ViewGroup parent) {
		cur.moveToPosition(position);
		Trip trip = new Trip(	cur.getString(cur.getColumnIndex(DatabaseHelper.TIME)), 
				cur.getString(cur.getColumnIndex(DatabaseHelper.BUSNAME)), 
				cur.getString(cur.getColumnIndex(DatabaseHelper.DESTINATION)), 
				cur.getString(cur.getColumnIndex(DatabaseHelper.PASSING)));
		int layout;
		Integer viewType;
		// Integer.equals keeps a null or -1 selection from matching any row.
		if (Integer.valueOf(position).equals(getSelectedPosition())) {
			layout = R.layout.listviewitem_station_preview;
			viewType = R.string.listviewitem_trip_alert;
		} else {
			layout = R.layout.listviewitem_trip;
			viewType = R.string.listviewitem_trip_normal;
		}
		if (_cell == null) {
			_cell = createTableViewCell(layout, viewType, trip);
		} else {
			// A recycled cell of the other type has a different layout and holder, so a fresh one
			// is inflated instead.
			if (!((Integer)_cell.getTag(R.string.listviewitem_trip_viewholdertype)).equals(viewType)) {
				_cell = createTableViewCell(layout, viewType, trip);
			} else if (viewType.equals(R.string.listviewitem_trip_alert)) {
				// A recycled preview cell's buttons are tagged with this row's trip and repainted.
				updateReminderButtons((ViewHolder) _cell.getTag(R.string.listviewitem_trip_viewholder), trip);
			}
		}
		ViewHolder _viewHolder = (ViewHolder) _cell.getTag(R.string.listviewitem_trip_viewholder);
		boolean isPast = false;
		// On a parse failure isPast stays false and the row is drawn as not past.
		try {
			isPast = isBusPast(trip.getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		String time = trip.getTime();
		// Drops the seconds only when they are zero: "08:15:00" shows as "08:15", while "08:15:30"
		// stays whole.
		if(time.endsWith(":00")) {
			time = time.substring(0, 5);
		}
		_viewHolder.time.setText(time);
		_viewHolder.busname.setText(trip.getBusname());
		_viewHolder.destination.setText(trip.getDestination());
		_viewHolder.passing.setText(trip.getPassing());
		int grey = Color.rgb(120, 120, 120);
		// Both branches set every colour because a recycled cell may still carry another row's
		// colours.
		if (isPast) {
			_viewHolder.time.setTextColor(grey);
			_viewHolder.busname.setTextColor(grey);
			_viewHolder.destination.setTextColor(grey);
			_viewHolder.passing.setTextColor(grey);
		} else {
			_viewHolder.time.setTextColor(Color.BLACK);
			_viewHolder.busname.setTextColor(Color.BLACK);
			_viewHolder.destination.setTextColor(Color.BLACK);
			_viewHolder.passing.setTextColor(Color.BLACK);
		}
		return _cell;
	}

	/**
	 * Rows are built in getView, so these CursorAdapter hooks are left empty.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) { return; }

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) { return null; }
	
	static class ViewHolder {
		TextView time;
		TextView busname;
		TextView destination;
		TextView passing;
		
		/**
		 * Set only in preview cells; in normal cells this and the buttons stay null.
		 */
		LinearLayout alertView;
		Button button10;
		Button button15;
		Button button20;
		Button button30;
	}
	
	/**
	 * With t null, the trip is read from the tag set when the cell was created. With shouldChange
	 * false the button is only repainted; with true the reminder for this station, trip and minute
	 * count is toggled. A set reminder is painted in the button's colours swapped.
	 */
	void updateReminderButton(Button button, Trip t, int minutes, Boolean shouldChange) {
		Trip trip;
		if(t == null) {
			trip = (Trip) button.getTag(R.string.tag_trip);
		} else {
			trip = t;
			button.setTag(R.string.tag_trip, t);
		}
		// The paint shows the state after any toggle: removing a reminder paints the plain
		// colours, adding one paints them swapped.
		if(Manager.getInstance().getReminderManager().hasReminder(m_station, trip, minutes)) {
			if(shouldChange) {
				Manager.getInstance().getReminderManager().unremind(m_station, trip, minutes);
			}
			button.setBackgroundColor(m_context.getResources().getColor(shouldChange ? R.color.buttonBackgroundColor : R.color.buttonTextColor));
			button.setTextColor(m_context.getResources().getColor(shouldChange ? R.color.buttonTextColor : R.color.buttonBackgroundColor));
		} else {
			if(shouldChange) {
				Manager.getInstance().getReminderManager().remind(m_station, trip, minutes);
			}
			button.setBackgroundColor(m_context.getResources().getColor(shouldChange ? R.color.buttonTextColor : R.color.buttonBackgroundColor));
			button.setTextColor(m_context.getResources().getColor(shouldChange ? R.color.buttonBackgroundColor : R.color.buttonTextColor));
		}
	}
	
	@Override
	public void onClick(View view) {
		// Only the four reminder buttons register this listener, so the cast holds; the minute
		// count comes from the button's id and the trip from its tag.
		Button cb = (Button)view;
		switch (view.getId()) {
		case R.id.listviewitem_station_preview_button10:
			updateReminderButton(cb, null, 10, true);
			break;
		case R.id.listviewitem_station_preview_button15:
			updateReminderButton(cb, null, 15, true);
			break;
		case R.id.listviewitem_station_preview_button20:
			updateReminderButton(cb, null, 20, true);
			break;
		case R.id.listviewitem_station_preview_button30:
			updateReminderButton(cb, null, 30, true);
			break;
		}
	}
}
