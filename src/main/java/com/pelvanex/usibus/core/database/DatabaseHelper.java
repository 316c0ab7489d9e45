/*
 * Supplies the app's SQLite database by copying a bundled asset onto the path given by Manager.
 * The constructor checks whether that file exists and compares the shipped version with the one
 * stored in shared preferences. When the file is missing or older, it installs the asset, and on a
 * version change it saves the new version. installDatabase can also move a downloaded file into
 * place. onOpen switches the journal to DELETE mode and turns off write-ahead logging.
 */
package com.pelvanex.usibus.core.database;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.pelvanex.usibus.core.Manager;
import com.pelvanex.usibus.core.tools.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SQL-DatabaseHelper
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Name given to SQLiteOpenHelper; installs and existence checks use Manager.getDataBasePath()
	 * instead.
	 */
	public static String DB_NAME = "data.db";
	/**
	 * Set by each constructor call. installDatabase(null) reads assets through it, so a helper
	 * must be built first.
	 */
	private static Context context;

	public static String TIME = "time";
	public static String BUSNAME = "busname";
	public static String PASSING = "passing";
	public static String DESTINATION = "destination";

	/**
	 * Raising this makes the next construction overwrite the local file, even one that exists.
	 */
	private static int shippedDatabaseVersion = 46;


	public DatabaseHelper(Context context) throws IOException
	{
		
		// Schema version 1 with empty onCreate and onUpgrade: the schema comes from the copied
		// file, not from SQL run here.
		super(context, DB_NAME, null, 1);
		DatabaseHelper.context = context;

		boolean exists = checkdatabase();
		int local_version = Manager.getInstance().getSharedPreferences().getInt("_local_database_version",0);
		boolean update = shippedDatabaseVersion > local_version;

		if (!exists || update)
		{
			System.out.println("Database doesn't exist");

			createdatabase(update);

			if(update)
			{
				Manager.getInstance().saveNewDatabaseVersion(shippedDatabaseVersion);
			}
		}

	}


	/**
	 * Wraps a copy failure in an Error, so it is not caught as an IOException by callers.
	 */
	public void createdatabase(boolean updating) throws IOException
	{
		boolean dbExist = checkdatabase(); 

		if (!dbExist || updating)
		{

			// Lets SQLiteOpenHelper create the database file before the asset is copied over it,
			// and closes it again so that no connection stays open on the overwritten file.
			this.getReadableDatabase();
			this.close();

			try
			{

				installDatabase(null);


			}
			catch (IOException e)
			{

				throw new Error("Error copying database");
			}


		}

	}

	/**
	 * Checks only that the file exists, not that it is a valid database.
	 */
	private boolean checkdatabase()
	{
		boolean checkdb = false;
		try
		{
			File file = new File(Manager.getInstance().getDataBasePath());
			checkdb = file.exists();
		}
		catch (SQLiteException e)
		{

			System.out.println("Database doesn't exist");
		}

		return checkdb;
	}


	/**
	 * With null, copies the bundled "usibus.sqlite" asset. Otherwise, moves the given file onto
	 * the database path, and throws IOException when that move fails.
	 */
	public static void installDatabase(String downloadfile) throws IOException
	{

		Log.v("DATABASES", "Trying to install database!");

		File destinationFile = new File(Manager.getInstance().getDataBasePath());
		File databaseDirectory = destinationFile.getParentFile();
		if (!databaseDirectory.exists())
		{
			if(!databaseDirectory.mkdirs())
			{
				Log.v("DATABASES", "Cannot create database directory!");

			}
		}



		if(downloadfile == null)
		{


			InputStream myInput = context.getAssets().open("usibus.sqlite");
			OutputStream myOutput = new FileOutputStream(Manager.getInstance().getDataBasePath());

			// Copies in 1024-byte chunks until read reports end of stream.
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0)
			{
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			myOutput.close();
			myInput.close();

		}
		else
		{
			File sourceFile = new File(downloadfile);

			if (!FileUtils.moveFile(sourceFile,destinationFile))
			{
				throw new IOException("Cannot move " + downloadfile);
			}


		}


	}


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		DatabaseUtils.stringForQuery(db, "PRAGMA journal_mode=DELETE", null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {db.disableWriteAheadLogging();}
	}
}
