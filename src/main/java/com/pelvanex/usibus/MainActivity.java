/*
 * Builds the bus timetable's main screen around the Manager singleton and one DatabaseAdapter,
 * whose station ID decides whose trips are queried. onCreate configures Manager, opens the
 * timetable, registers as tab listener and builds the tabs and lists. It then shows the active
 * station and starts the update check. Station changes arrive through tabBecameActive, swipeLeft
 * and swipeRight, which end in showStation and refresh. A one-second tick, running only between
 * onResume and onPause, asks Manager to notify its listeners, and refresh reopens the database
 * when Manager reports a new local version.
 */
package com.pelvanex.usibus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvanex.usibus.core.Manager;
import com.pelvanex.usibus.core.Station;
import com.pelvanex.usibus.core.TabEventListener;
import com.pelvanex.usibus.core.Trip;
import com.pelvanex.usibus.core.database.DatabaseAdapter;
import com.pelvanex.usibus.core.database.DatabaseHelper;
import com.pelvanex.usibus.core.database.StationsRecyclerAdapter;
import com.pelvanex.usibus.core.database.TripCursorAdapter;
import com.pelvanex.usibus.core.database.TripRecyclerAdapter;
import com.pelvanex.usibus.menu.MenuAdapter;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * The app's start: sets up Manager, opens the timetable and shows the active station with its tab
 * strip, countdown, trips, an overview of the visible stations and the side menu. Manager's
 * listener callbacks drive every change of station, and a tick once a second refreshes.
 */
public class MainActivity extends Activity implements TabEventListener, MenuAdapter.RecyclerSelectListener {
	/**
	 * Shared by every query; refresh points it at each visible station in turn and then back at
	 * the active one.
	 */
	private DatabaseAdapter database;
	/**
	 * The version the open database was read at; refresh reopens it when Manager's local version
	 * differs.
	 */
	private int databaseVersion;
	private LinearLayout tabs;
	private TextView stationTitle;
	private TextView countdown;
	private RecyclerView trips;
	private ListView today;
	private TripCursorAdapter todayAdapter;
	private RecyclerView menu;
	private TripRecyclerAdapter tripAdapter;
	/**
	 * Past, today and tomorrow cursors of the active station, held by tripAdapter and replaced on
	 * each refresh.
	 */
	private Cursor[] tripCursors;
	private StationsRecyclerAdapter overviewAdapter;
	private MenuAdapter menuAdapter;

	private final Handler ticker = new Handler(Looper.getMainLooper());
	/**
	 * Re-posts itself every 1000 ms on the main looper; onResume starts the chain and onPause
	 * removes it, so no tick runs while paused.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			Manager.getInstance().notifyListenersRefresh();
			ticker.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Manager manager = Manager.getInstance();
		// Manager gets its context, preferences and paths before the adapter is opened;
		// DatabaseAdapterTest sets them up in the same order.
		manager.setContext(getApplicationContext());
		manager.setSharedPreferences(getSharedPreferences("usibus", MODE_PRIVATE));
		manager.setAppDirectory(getFilesDir().getPath() + File.separator);
		manager.setDataBasePath(getDatabasePath(DatabaseHelper.DB_NAME).getPath());
		try {
			database = new DatabaseAdapter(this).open();
			databaseVersion = manager.getLocalDatabaseVersion();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Registered before any tab exists, so every later station change comes back through the
		// callbacks below.
		manager.addTabEventListener(this);

		setContentView(R.layout.activity_main);
		tabs = findViewById(R.id.tabs);
		stationTitle = findViewById(R.id.stationTitle);
		countdown = findViewById(R.id.countdown);
		trips = findViewById(R.id.trips);
		trips.setLayoutManager(new LinearLayoutManager(this));
		today = findViewById(R.id.today);
		// Tapping a row marks it selected in the adapter and redraws the list, which is how a
		// preview row opens.
		today.setOnItemClickListener((parent, row, position, id) -> {
			todayAdapter.setSelectedPosition(position);
			todayAdapter.notifyDataSetChanged();
		});
		RecyclerView overview = findViewById(R.id.overview);
		overview.setLayoutManager(new LinearLayoutManager(this));
		overviewAdapter = new StationsRecyclerAdapter(this, new ArrayList<StationsRecyclerAdapter.CellData>());
		overview.setAdapter(overviewAdapter);
		menu = findViewById(R.id.menu);
		menu.setLayoutManager(new LinearLayoutManager(this));
		menuAdapter = new MenuAdapter(this, manager.getStations(), manager.getActiveStationIndex());
		menuAdapter.setSelectListener(this);
		menu.setAdapter(menuAdapter);

		for (final Station station : visibleStations()) {
			TextView tab = new TextView(this);
			tab.setText(station.getTabTitle());
			tab.setCompoundDrawablesWithIntrinsicBounds(0, station.getTabIcon(), 0, 0);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(24, 8, 24, 8);
			// The Station itself is the tag, so showStation can pick the highlighted tab by
			// identity.
			tab.setTag(station);
			// The click only asks Manager; showStation runs from tabBecameActive, not from here.
			tab.setOnClickListener(v -> Manager.getInstance().setActiveTab(station.getTabTitle()));
			tabs.addView(tab);
		}

		final GestureDetector swipes = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
				float dx = up.getX() - down.getX();
				// A fling counts only if the finger moved at least 100 px sideways and more
				// sideways than up or down: from x 280 to 40 at the same y gives dx -240, a swipe
				// to the left.
				if (Math.abs(dx) < 100 || Math.abs(dx) < Math.abs(up.getY() - down.getY())) {
					return false;
				}
				// A leftward fling goes to Manager.swipeLeft; this activity's own swipeLeft moves
				// one visible station forward.
				if (dx < 0) {
					Manager.getInstance().swipeLeft();
				} else {
					Manager.getInstance().swipeRight();
				}
				return true;
			}
		});
		trips.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
			@Override
			public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
				// Every touch on the trip list feeds the detector, and returning false leaves
				// scrolling and row clicks to the RecyclerView.
				swipes.onTouchEvent(e);
				return false;
			}
		});

		showStation(manager.getActiveStation());
		// The check starts once the first station is on screen and the current version is
		// recorded.
		manager.checkForDatabaseUpdate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Reminders post notifications.
			requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ticker.postDelayed(tick, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ticker.removeCallbacks(tick);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		database.close();
	}

	private ArrayList<Station> visibleStations() {
		ArrayList<Station> visible = new ArrayList<>();
		for (Station station : Manager.getInstance().getStations()) {
			if (station.isVisible()) {
				visible.add(station);
			}
		}
		return visible;
	}

	private void showStation(Station station) {
		stationTitle.setText(station.getStationTitle());
		// Set before refresh, since every trip and countdown query goes through this ID.
		database.setStationID(station.getId());
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View tab = tabs.getChildAt(i);
			tab.setBackgroundColor(getResources().getColor(tab.getTag() == station ? R.color.menuBackgroundColor : R.color.clearcolor));
		}
		menuAdapter.setActiveStationIndex(Manager.getInstance().getActiveStationIndex());
		// The new feature lists today's trips in a ListView whose rows open the reminder preview.
		boolean preview = Manager.getInstance().isNewFeatureAvailable;
		trips.setVisibility(preview ? View.GONE : View.VISIBLE);
		today.setVisibility(preview ? View.VISIBLE : View.GONE);
		// With the flag set, the ListView replaces the RecyclerView and gets a new cursor of this
		// station's trips today.
		if (preview) {
			if (todayAdapter != null) {
				// The previous adapter's cursor is closed before the adapter is replaced.
				todayAdapter.getCursor().close();
			}
			try {
				todayAdapter = new TripCursorAdapter(this, database.fetchTripsToday(), station, null);
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
			today.setAdapter(todayAdapter);
		}
		refresh();
	}

	/**
	 * Moves the active tab by step through the visible stations, stopping at either end.
	 */
	private void moveBy(int step) {
		ArrayList<Station> visible = visibleStations();
		// An active station that is not visible gives indexOf -1, so step 1 lands on the first
		// visible station and step -1 gives -2, which does nothing.
		int index = visible.indexOf(Manager.getInstance().getActiveStation()) + step;
		if (index >= 0 && index < visible.size()) {
			Manager.getInstance().setActiveTab(visible.get(index).getTabTitle());
		}
	}

	@Override
	public void refresh() {
		// Callbacks arriving after onDestroy return here without touching views or the closed
		// database.
		if (isDestroyed()) {
			return;
		}
		// An installed update was written over the open timetable: open it anew to read it.
		if (databaseVersion != Manager.getInstance().getLocalDatabaseVersion()) {
			databaseVersion = Manager.getInstance().getLocalDatabaseVersion();
			database.close();
			try {
				database.open();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		countdown.setText(database.getNextBusString());
		if (todayAdapter != null) {
			todayAdapter.notifyDataSetChanged();
		}
		try {
			// The new cursors are handed over before the old ones are closed, so the adapter never
			// holds a closed cursor; on the first call there is nothing to close.
			Cursor[] old = tripCursors;
			tripCursors = new Cursor[] {database.fetchTripsPast(), database.fetchTripsToday(), database.fetchTripsTomorrow()};
			if (tripAdapter == null) {
				tripAdapter = new TripRecyclerAdapter(tripCursors);
				trips.setAdapter(tripAdapter);
			} else {
				tripAdapter.setCursors(tripCursors);
				for (Cursor cursor : old) {
					cursor.close();
				}
			}

			// Each visible station with its next trip today and its countdown, or null for both.
			int activeId = database.getStationID();
			ArrayList<StationsRecyclerAdapter.CellData> cells = new ArrayList<>();
			for (Station station : visibleStations()) {
				database.setStationID(station.getId());
				Cursor today = database.fetchTripsToday();
				// A station with no trip left today gets null for trip and countdown, which the
				// overview shows as all gone.
				boolean left = today.getCount() > 0;
				cells.add(new StationsRecyclerAdapter.CellData(station, left ? new Trip(today) : null,
						left ? database.getNextBusString() : null));
				today.close();
			}
			database.setStationID(activeId);
			overviewAdapter.setCellData(cells);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void swipeRight() {
		if (!isDestroyed()) {
			moveBy(-1);
		}
	}

	@Override
	public void swipeLeft() {
		if (!isDestroyed()) {
			moveBy(1);
		}
	}

	@Override
	public void tabBecameActive(String tab) {
		if (isDestroyed()) {
			return;
		}
		Station station = Manager.getInstance().getStationByTabTitle(tab);
		Manager.getInstance().setActiveStation(station);
		showStation(station);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu options) {
		options.add(R.string.menu).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any options item toggles the side menu; onCreateOptionsMenu adds only one.
		menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		return true;
	}

	@Override
	public void onRecyclerItemSelected(int position) {
	}

	@Override
	public void onRecyclerItemSelectedObject(Object object) {
		MenuAdapter.CellData cell = (MenuAdapter.CellData) object;
		menu.setVisibility(View.GONE);
		if (cell.getStation() != null) {
			// A station cell only asks Manager to activate its tab; the rest follows through
			// tabBecameActive.
			Manager.getInstance().setActiveTab(cell.getStation().getTabTitle());
			return;
		}
		Uri page;
		switch (cell.getTitle()) {
			case "App Bewerten":
				page = Uri.parse("market://details?id=" + getPackageName());
				break;
			case "Kontakt":
				// The mail item starts its own intent and returns, skipping the shared ACTION_VIEW
				// at the end.
				startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.contact_mail))));
				return;
			case "Datenschutz":
				page = Uri.parse(getString(R.string.privacy_url));
				break;
			// Any other title without a station opens the imprint page.
			default:
				page = Uri.parse(getString(R.string.imprint_url));
				break;
		}
		startActivity(new Intent(Intent.ACTION_VIEW, page));
	}
}
