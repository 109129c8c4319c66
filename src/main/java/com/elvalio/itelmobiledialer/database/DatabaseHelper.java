/*
 * Opens the app's SQLite database at schema version 3 and brings older files to that shape.
 * onCreate creates the five current tables and, for a file still at version 0, also runs onUpgrade
 * from 0, so every upgrade step must tolerate tables that are already current. onUpgrade goes by
 * the target version: it renames time columns to date through recreateTables, adds missing
 * columns, then rebuilds messages. Each rebuild copies rows into a _temp table, drops the source
 * and renames the copy, logging and leaving the source as it was when a statement fails.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public final class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Target of the upgrade run from onCreate; it equals the version passed to the superclass, so
     * both paths aim at the same schema.
     */
    private int version = 3;
    private String databaseName;

    public DatabaseHelper(final Context context, final String dbName)
    {
        super(context, dbName, null, 3);
        this.databaseName = dbName;
    }

	@Override
	public final String getDatabaseName() 
	{
		// On API 14 and later the superclass supplies the name; on earlier levels the name given
		// to the constructor is returned instead.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? super.getDatabaseName() : this.databaseName;
	}

    @Override
	public final void onCreate(final SQLiteDatabase database) {
        database.execSQL("create table if not exists log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, duration integer not null)");
        database.execSQL("create table if not exists sms_log(_id integer primary key autoincrement, number text not null, type integer not null, date integer not null, content text not null)");
        database.execSQL("create table if not exists subscriber(s_id integer primary key autoincrement, _id integer, number text not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text)");
        database.execSQL("create table if not exists messages(callerid text primary key, _id integer default 100, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null)");
		database.execSQL("create table if not exists topuplog(_id integer primary key autoincrement, topupid integer not null,  number text not null, amount text not null default 0,  status integer not null, date integer not null)");

        // With version 0 the whole upgrade path to this.version runs here; its time-to-date copies
        // fail against the date columns just created and leave those tables as they are.
        if (database.getVersion() == 0) {
            this.onUpgrade(database, 0, this.version);
        }
    }

    /* This method adds the column to the table if one is not added */
    private static void addColumn(final SQLiteDatabase database, final String table,
            final String columnName, final String columnDataType, final String defaultValue) {

        // When the column already exists or the statement is otherwise rejected, the
        // SQLiteException is caught and printed and the table is unchanged, so repeating the call
        // leaves it as it is.
        try {
            database.execSQL(
                    "ALTER TABLE " + table +
                    " ADD COLUMN " + columnName + " " + columnDataType + " DEFAULT " + defaultValue + ";");
        }
        catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    private void rebuildTable(final SQLiteDatabase database,
            final String srcTableName, final ArrayList columnList, final ArrayList dataTypes) {
        final String newTableName = srcTableName + "_temp";
        String columnNames = "";
        String columnWithDataTypes = "";

        // Joins the two lists index by index, so dataTypes needs at least as many entries as
        // columnList: [_id, number] with [integer primary key autoincrement, text not null] gives
        // "_id integer primary key autoincrement,number text not null" and the name list "_id,
        // number".
        for (int i = 0; i < columnList.size(); i++) {

            if (i != 0) {
                columnWithDataTypes += ",";
                columnNames += ", ";
            }
            columnWithDataTypes += columnList.get(i) + " " + dataTypes.get(i);
            columnNames += columnList.get(i);
        }

        try {
            // The old table is dropped only once its rows are copied, so a failed copy leaves it
            // as it was.
            database.execSQL("CREATE TABLE IF NOT EXISTS " + newTableName + " (" + columnWithDataTypes + ");");
            // The same names appear on both sides, so the source must already have every listed
            // column, and any source column left out of the list is not copied.
            database.execSQL("INSERT INTO " + newTableName + "(" + columnNames + ") SELECT " + columnNames + " FROM " + srcTableName + ";");
            database.execSQL("DROP TABLE " + srcTableName + ";");
            database.execSQL("ALTER TABLE " + newTableName + " RENAME TO " + srcTableName + ";");

        }
        catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could not create or Open the database");
        }
        finally {
            try {
                // A _temp table is left only when the copy failed, and holds none of the old rows.
                database.execSQL("DROP TABLE IF EXISTS " + newTableName + ";");
            }
            catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    /**
     * Rebuilds the table with the column at insertIndex renamed to insertColumnName, keeping its
     * type and position. For log with index 3 the copy is INSERT INTO log_temp(_id, number, type,
     * date, duration) SELECT _id, number, type, time, duration FROM log. A table without the old
     * column fails that copy and is left unchanged, and its _temp table is dropped in finally.
     */
    private void rebuildTableAddColumn(final SQLiteDatabase database,
            final String srcTableName, final ArrayList columnList, final ArrayList dataTypes,
            final int insertIndex, final String insertColumnName) {
        final String newTableName = srcTableName + "_temp";
        String columnNames = "";
        String selectedColumns = "";
        String columnWithDataTypes = "";

        for (int i = 0; i < columnList.size(); i++) {

            if (i != 0) {
                columnWithDataTypes += ",";
                columnNames += ", ";
                selectedColumns += ", ";
            }

            if (i == insertIndex) {
                columnWithDataTypes += insertColumnName + " " + dataTypes.get(i);
                columnNames += insertColumnName;
                selectedColumns += columnList.get(i);
            }
            else {
                columnWithDataTypes += columnList.get(i) + " " + dataTypes.get(i);
                columnNames += columnList.get(i);
                selectedColumns += columnList.get(i);
            }
        }

        try {
            database.execSQL("CREATE TABLE IF NOT EXISTS " + newTableName + " (" + columnWithDataTypes + ");");
            database.execSQL("INSERT INTO " + newTableName + "(" + columnNames + ") SELECT " + selectedColumns + " FROM " + srcTableName + ";");
            database.execSQL("DROP TABLE " + srcTableName + ";");
            database.execSQL("ALTER TABLE " + newTableName + " RENAME TO " + srcTableName + ";");

        }
        catch (SQLiteException e) {
            Log.e(this.getClass().getSimpleName(), "Could not create or Open the database");
        }
        finally {
            try {
                // This also runs after a successful rebuild, when the rename has already taken the
                // _temp name away, so the drop then finds nothing.
                database.execSQL("DROP TABLE IF EXISTS " + newTableName + ";");
            }
            catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), e.getMessage());
            }
        }
    }

    @Override
	public final void onUpgrade(final SQLiteDatabase database,
            final int oldVersion, final int newVersion) {
        // Downgrades and equal versions do nothing, and target versions other than 2 and 3 match
        // no case.
        if (newVersion > oldVersion) {
            // The switch goes by newVersion. An upgrade to 3 repeats the case 2 steps only for a
            // file older than version 2, whose time columns are not yet date.
            switch (newVersion) {
				case 2:
					ArrayList<String> columnNameList = new ArrayList<String>();
					ArrayList<String> columnDataTypes = new ArrayList<String>();
					recreateTables(database, columnNameList, columnDataTypes);
					break;
				case 3:
                    ArrayList<String> columnNames = new ArrayList<String>();
                    ArrayList<String> dataTypes = new ArrayList<String>();
					if (oldVersion < 2) {
						recreateTables(database, columnNames, dataTypes);
					}

                /* add new columns to the already existing tables, if they are not */
                DatabaseHelper.addColumn(database, "subscriber", "name", "text", "''");
                    // The UPDATE shares the try with the ALTER, so when received already exists
                    // the ALTER throws and existing received values are not overwritten with date.
                    try {
                        database.execSQL("ALTER TABLE messages ADD COLUMN received integer not null DEFAULT 0;");
                        database.execSQL("UPDATE messages SET received = date;");
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // recreateTables, where it ran, left both lists holding the topuplog columns,
                    // so fresh lists are needed here.
                    columnNames = new ArrayList<String>();
                    dataTypes = new ArrayList<String>();
                    // The list matches the messages definition in onCreate, so the rebuild gives
                    // an upgraded file the same received column as a new one, replacing the
                    // DEFAULT 0 column the ALTER above added.
                    columnNames.add("callerid");
                    dataTypes.add("text primary key");
                    columnNames.add("_id");
                    dataTypes.add("integer default 100");
                    columnNames.add("number");
                    dataTypes.add("text not null");
                    columnNames.add("messagetype");
                    dataTypes.add("integer not null default 2");
                    columnNames.add("deliverystatus");
                    dataTypes.add("integer not null default 1");
                    columnNames.add("date");
                    dataTypes.add("integer not null");
                    columnNames.add("messagecontent");
                    dataTypes.add("text not null");
                    columnNames.add("notification");
                    dataTypes.add("integer");
                    columnNames.add("received");
                    dataTypes.add("integer not null");
                    this.rebuildTable(database, "messages", columnNames, dataTypes);

                    break;
            }
        }
    }

	/**
	 * Moves log, sms_log and topuplog from a time column to a date column, gives sms_log a type
	 * column and drops contacts. The caller's two lists are cleared and refilled for each table,
	 * so afterwards they hold the topuplog columns.
	 */
	private void recreateTables(final SQLiteDatabase database, ArrayList<String> columnNames, ArrayList<String> dataTypes) 
	{
		// Rebuilds log with a time column, so the rename step below has a time column to turn into
		// date. A table that already has date fails the copy and is left as it is.
		columnNames.add("_id"); dataTypes.add("integer primary key autoincrement"); columnNames.add("number"); dataTypes.add("text not null"); columnNames.add("type"); 	dataTypes.add("integer not null"); columnNames.add("time"); dataTypes.add("integer not null"); columnNames.add("duration"); dataTypes.add("integer not null");
		rebuildTable(database, "log", columnNames, dataTypes);															
		
		// SQLite needs a non-null default to add a not null column, so existing sms_log rows get
		// type 0.
		addColumn(database, "sms_log", "type", "integer not null", "0");		
		
		/* rename the time column of these tables to date */		
		columnNames.clear(); dataTypes.clear(); columnNames.add("_id"); dataTypes.add("integer primary key autoincrement"); columnNames.add("number"); dataTypes.add("text not null"); columnNames.add("type"); dataTypes.add("integer not null"); columnNames.add("time"); dataTypes.add("integer not null"); 		
		columnNames.add("duration"); dataTypes.add("integer not null");
		rebuildTableAddColumn(database, "log", columnNames, dataTypes, 3, "date");
		
		// Here sms_log has time at index 2 and type last, since type was just appended; the copy
		// produces columns _id, number, date, content, type.
		columnNames.clear(); dataTypes.clear(); columnNames.add("_id");	dataTypes.add("integer primary key autoincrement"); columnNames.add("number"); dataTypes.add("text not null"); columnNames.add("time"); dataTypes.add("integer not null"); columnNames.add("content"); dataTypes.add("text not null"); columnNames.add("type"); 	dataTypes.add("integer not null");
		rebuildTableAddColumn(database, "sms_log", columnNames, dataTypes, 2, "date");																					
				
		columnNames.clear(); dataTypes.clear(); columnNames.add("_id"); dataTypes.add("integer primary key autoincrement"); columnNames.add("topupid"); dataTypes.add("integer not null");
		columnNames.add("number"); dataTypes.add("text not null"); columnNames.add("amount"); dataTypes.add("text not null default 0"); columnNames.add("status");	dataTypes.add("integer not null"); columnNames.add("time"); dataTypes.add("integer not null");
		// Index 5 is time in the topuplog list, so it becomes date in the last position.
		rebuildTableAddColumn(database, "topuplog", columnNames, dataTypes, 5, "date");	
		
		/* Dropping the old contacts table */
		try {
			// A file without a contacts table throws here; the exception is logged and the steps
			// above stay in effect.
			database.execSQL("DROP TABLE " + "contacts" + ";");		
		}catch(SQLiteException e) {
			Log.e(getClass().getSimpleName(), "Could not create or Open the database");
		}	
	}
}
