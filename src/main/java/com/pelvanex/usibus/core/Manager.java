/*
 * Holds the app-wide state as one lazily created instance: the fixed station list built in the
 * constructor, the active tab and station, the shared preferences, an optional clock override and
 * the tab event listeners. It also runs the timetable update: checkForDatabaseUpdate() asks the
 * server for the current database version, checkForDatabaseUpdate(int) compares it with the
 * version stored in preferences and starts a zip download if it is newer, and fileDownloadFinished
 * unpacks and installs the file and records the version. setContext, setSharedPreferences and
 * setAppDirectory must be called before the update and preference methods, because those read the
 * queue, preferences and directory they set.
 */
package com.pelvanex.usibus.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelvanex.usibus.R;
import com.pelvanex.usibus.core.database.DatabaseHelper;
import com.pelvanex.usibus.core.tools.FileDownloader;
import com.pelvanex.usibus.core.tools.Zip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Manager {
	public Boolean isNewFeatureAvailable = false;
	// -Dusibus.server points the app at another server, such as the stand-in in stubs/.
	private static final String baseURL = System.getProperty("usibus.server", "https://api.busapp.example/");
	private String activeTab;
	private static final String remoteServerAddress = "https://api.busapp.example/database/";
	private static final String remoteDatabaseVersion = "https://api.busapp.example/database/usibus.version";
	/**
	 * Name of a downloaded version file; fileDownloadFinished parses its whole content as an
	 * integer version.
	 */
	private static final String localDatabaseVersion = "newusibus.version";
	/**
	 * Built from baseURL, so setting the usibus.server property also moves where the zip is
	 * fetched from.
	 */
	private static final String remoteDatabaseFileCompressed = baseURL + "database/usibus.sqlite.zip";
	private static final String localDatabaseFileCompressed = "newusibus.sqlite.zip";
	/**
	 * Name of the database inside the zip; installDatabase reads appDirectory plus this name, so
	 * appDirectory must end with a path separator.
	 */
	private static final String localDatabaseFile = "usibus.sqlite";
	private String _dataBasePath;
	/**
	 * Version announced by the last check that started a download, saved only once installDatabase
	 * succeeds; it is still 0 if an install runs without such a check.
	 */
	private int tmpNewDatabaseVersion;
	/**
	 * Null until setContext creates it, so checkForDatabaseUpdate() must not run before that.
	 */
	public RequestQueue volleyQueue;
	private Context context;
	private String appDirectory;
	private int numTabs;
	/**
	 * Null until setSharedPreferences is called; every method reading versions or the saved active
	 * station needs it.
	 */
	SharedPreferences settings;
	private ReminderManager m_reminderManager = new ReminderManager();

	/**
	 * Deletes only the downloaded zip, and returns false if it is already gone; the extracted
	 * database file stays.
	 */
	private boolean removeUnusedFiles(){
		File f = new File(appDirectory + localDatabaseFileCompressed);
		return f.delete();
	}


	/**
	 * A response without an integer "databaseversion" throws JSONException, which is only printed,
	 * and network errors are only logged, so in both cases nothing is downloaded.
	 */
	public void checkForDatabaseUpdate()  {

		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, baseURL + "appstatus", null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				Log.v("Manager", json.toString());
				try {
					int newDatabaseVersion = json.getInt("databaseversion");
					checkForDatabaseUpdate(newDatabaseVersion);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.v("Manager", error.toString());
			}
		});
		volleyQueue.add(request);

	}

	/**
	 * Dispatches on the local file name a download was saved under. The zip is unpacked into
	 * appDirectory before installing, because installDatabase reads the extracted "usibus.sqlite";
	 * a failed unpack installs nothing.
	 */
	public void fileDownloadFinished(String filename) {
		// The three names differ, so at most one branch runs for a given file.
		if (filename.equals(localDatabaseFile)) {
			installDatabase();
		}
		// The && means the unpack is tried only for the zip name, and a false result skips the
		// install.
		if (filename.equals(localDatabaseFileCompressed) && Zip.unpackZip(appDirectory, localDatabaseFileCompressed)) {
			installDatabase();
		}

		if (filename.equals(localDatabaseVersion)){
			try {
				// Lines are joined without separators, so a file holding "7" and a newline yields
				// "7" and version 7; any other text makes parseInt throw, which the catch only
				// prints.
				int newDatabaseVersion = Integer.parseInt(getStringFromFile(getAppDirectory() + filename));
				checkForDatabaseUpdate(newDatabaseVersion);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With 3 stored and 5 announced, the zip download starts and 5 is remembered; with 5 announced
	 * again after install nothing happens. With no stored version the local value is 0, so any
	 * positive server version starts the first download.
	 */
	public void checkForDatabaseUpdate(int newDatabaseVersion) {
		int localDatabaseVersion = getLocalDatabaseVersion();
		if (localDatabaseVersion < newDatabaseVersion) {
			FileDownloader fileDownloader = new FileDownloader();
			// The second argument is the same local zip name that fileDownloadFinished checks for.
			fileDownloader.execute(remoteDatabaseFileCompressed, localDatabaseFileCompressed);
			tmpNewDatabaseVersion = newDatabaseVersion;
		}
	}

	/**
	 * The version is saved only after the install returns without IOException, so a failed install
	 * keeps the old version and the next check downloads again; the zip is deleted only on
	 * success.
	 */
	private void installDatabase() {
		try {
			DatabaseHelper.installDatabase(appDirectory + localDatabaseFile);
			saveNewDatabaseVersion(tmpNewDatabaseVersion);
			removeUnusedFiles();
			Toast.makeText(context, "Fahrplan aktualisiert.", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public Context getContext() {
		return context;
	}

	/**
	 * Each call builds a new Volley queue bound to this context; ReminderManager and the toast in
	 * installDatabase also take the context from here.
	 */
	public void setContext(Context context) {
		this.context = context;
		volleyQueue = Volley.newRequestQueue(context);
	}


	// Reads all lines and joins them without line separators
	public static String convertStreamToString(InputStream is) throws Exception {
		// Decodes with the platform's default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}

	public static String getStringFromFile (String filePath) throws Exception {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();
		return ret;
	}

	/**
	 * Returns 0 when no version has been stored yet.
	 */
	public int getLocalDatabaseVersion() {
		SharedPreferences prefs = getSharedPreferences();
		return prefs.getInt("_local_database_version", 0);
	}

	public void saveNewDatabaseVersion(int newDatabaseVersion) {
		// getInstance returns this same object, so this reads the preferences set by
		// setSharedPreferences.
		SharedPreferences prefs = Manager.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("_local_database_version", newDatabaseVersion);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	// Event Listener

	private ArrayList<TabEventListener> listeners = new ArrayList<TabEventListener>();

	/**
	 * Listeners are never removed, and one added twice receives every event twice.
	 */
	public void addTabEventListener(TabEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Calls listeners in the order they were added, on the caller's thread; adding a listener from
	 * inside a callback throws ConcurrentModificationException.
	 */
	public void notifyListenersRefresh() {
		for (TabEventListener listener : listeners) {
			listener.refresh();
		}
	}

	public void notifyListenersSwipeLeft() {
		for (TabEventListener listener : listeners) {
			listener.swipeLeft();
		}
	}

	public void notifyListenersSwipeRight() {
		for (TabEventListener listener : listeners) {
			listener.swipeRight();
		}
	}

	public void notifyListenersActive(String tab) {
		for (TabEventListener listener : listeners) {
			listener.tabBecameActive(tab);
		}
	}

	// Instance

	private static Manager instance;
	/**
	 * Synchronized so that concurrent first calls build only one instance with one station list.
	 */
	public static synchronized Manager getInstance()
	{
		if (instance == null)
			instance = new Manager();
		return instance;
	}

	/**
	 * Linear search over the list; for example id 5 returns the "Siegen" station, and an unknown
	 * id returns null.
	 */
	public Station getStationByID(int stationID) {
		for (int i = 0; i < stations.size(); i++) {
			if (stationID == stations.get(i).getId()) {
				return stations.get(i);
			}
		}
		return null;
	}

	public String getActiveTab() {
		return activeTab;
	}

	/**
	 * The field is set before notifying, so listeners calling getActiveTab already see the new
	 * tab.
	 */
	public void setActiveTab(String activeTab) {
		this.activeTab = activeTab;
		notifyListenersActive(activeTab);
		Log.i("GN_MANAGER", "Active Tab: " + activeTab);
	}

	public void swipeRight() {
		notifyListenersSwipeRight();
	}

	public void swipeLeft() {
		notifyListenersSwipeLeft();
	}

	public String getDataBasePath() {
		return _dataBasePath;
	}

	public void setDataBasePath(String dataBasePath) {

		_dataBasePath = dataBasePath;
	}


	public ArrayList<Station> getStations() {
		return stations;
	}

	public void setStations(ArrayList<Station> stations) {
		this.stations = stations;
	}

	public String getAppDirectory() {
		return appDirectory;
	}

	public void setAppDirectory(String appDirectory) {
		this.appDirectory = appDirectory;
	}

	private Station activeStation;
	/**
	 * Checks the in-memory choice first, then the id saved in preferences, then the first station.
	 * On a first start no id is saved, the default 0 matches none of the ids 1 to 10, and "AR
	 * oben" is returned.
	 */
	public Station getActiveStation() {
		Station station = activeStation;
		if (station != null) {return station;}
		station = getStationByID(getSharedPreferences().getInt("ActiveStationId", 0));
		if (station != null) {return station;}
		return getStations().get(0);
	}
	public int getActiveStationIndex() {
		Station station = getActiveStation();
		if (station != null) {
			// indexOf uses equals, which Station does not override, so it finds the exact instance
			// held in the list.
			return getStations().indexOf(station);
		}
		return 0;
	}
	public void setActiveStation(Station activeStation) {
		this.activeStation = activeStation;
		// Persisting the id lets getActiveStation restore the choice after a restart, when the
		// in-memory field is empty again.
		getSharedPreferences().edit().putInt("ActiveStationId", activeStation.getId()).apply();
	}


	public Station getStationByTabTitle(String tabTitle) {
		for (int i = 0; i < stations.size(); i++) {
			String title = stations.get(i).getTabTitle();
			// The == test matches when both titles are null, and equals covers all other cases.
			if (tabTitle == title || (tabTitle != null && tabTitle.equals(title))) {
				return stations.get(i);
			}
		}
		return null;
	}

	public SimpleDateFormat dateFormat_HHmm = new SimpleDateFormat ("HH:mm");
	public SimpleDateFormat dateFormat_DayderddMMyyyy = new SimpleDateFormat ("E, dd.MM.yyyy");
	public SimpleDateFormat dateFormat_ddMMyyHHmm = new SimpleDateFormat ("dd.MM.yy HH:mm");
	public SimpleDateFormat dateFormat = new SimpleDateFormat ("HH:mm:ss");
	public SimpleDateFormat dateFormatFull = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

	/**
	 * Field initializers run before the constructor body, so this list exists when the constructor
	 * adds the stations.
	 */
	private ArrayList<Station> stations = new ArrayList<Station>();

	public int getNumTabs() {
		return numTabs;
	}

	public void setNumTabs(int numTabs) {
		this.numTabs = numTabs;
	}

	public void setSharedPreferences(SharedPreferences prefs) {
		settings = prefs;
	}

	public SharedPreferences getSharedPreferences() {
		return settings;
	}

	private Calendar m_currentCalendar;
	/**
	 * Null until the first setCurrentCalendar call, which is why hasCurrentCalendar checks for
	 * null.
	 */
	private Boolean m_hasCurrentCalendar;

	/**
	 * Returns a copy of the override if one is set, otherwise a fresh calendar at the current time
	 * on every call. Callers may change what they get without touching the override.
	 */
	public Calendar getCurrentCalendar() {
		if (m_currentCalendar != null) {
			return (Calendar) m_currentCalendar.clone();
		}
		return Calendar.getInstance();
	}

	public void setCurrentCalendar(Calendar currentCalendar) {
		// Keeps the caller's instance itself, so changes the caller makes later show up in future
		// copies from getCurrentCalendar.
		m_currentCalendar = currentCalendar;
		if (m_currentCalendar != null) {
			m_hasCurrentCalendar = true;
		} else {
			m_hasCurrentCalendar = false;
		}
	}

	public Boolean hasCurrentCalendar() {
		if (m_hasCurrentCalendar != null) {
			return m_hasCurrentCalendar;
		}
		return false;
	}

	public ReminderManager getReminderManager() {
		return m_reminderManager;
	}

	/**
	 * The list order sets each station's index, and getActiveStationIndex returns positions in it.
	 */
	private Manager() {
		Station station = new Station(1, "AR oben", "Adolf Reichwein Str.", true, R.drawable.ic_tab_ar, R.drawable.map_aro);
		stations.add(station);
		station = new Station(2, "AR unten", "R. Schumann Str.", true, R.drawable.ic_tab_ar, R.drawable.map_aru);
		stations.add(station);
		station = new Station(3, "Hölderlin", "Hölderlin Str.", true, R.drawable.ic_tab_h, R.drawable.map_h);
        stations.add(station);
        station = new Station(4, "H (Ersatz)", "Hölderlin Ersatzhaltestelle", true, R.drawable.ic_tab_h, R.drawable.map_he);
        stations.add(station);
        station = new Station(5, "Siegen", "Siegen (ZOB)", true, R.drawable.ic_tab_si, R.drawable.map_s);
        stations.add(station);
        station = new Station(6, "Weidenau", "Weidenau (ZOB)", true, R.drawable.ic_tab_w, R.drawable.map_w);
        stations.add(station);
		station = new Station(7, "PB", "W.v.Humbolt Platz", false, R.drawable.ic_tab_pb, R.drawable.map_pb);
		stations.add(station);
		station = new Station(8, "ENC", "Emmy Nöther Campus", false, R.drawable.ic_tab_enc, R.drawable.map_enc);
		stations.add(station);
		station = new Station(9, "WS", "Weidenauer Str.", false, R.drawable.ic_tab_ws, R.drawable.map_ws);
		stations.add(station);
		station = new Station(10, "Kölner Tor", "Kölner Tor", false, R.drawable.ic_tab_kt, R.drawable.map_kt);
		stations.add(station);
        // Counts every station, including the four created with visible set to false.
        setNumTabs(stations.size());

	}
}
