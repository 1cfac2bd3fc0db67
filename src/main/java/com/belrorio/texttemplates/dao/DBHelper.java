package com.belrorio.texttemplates.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belrorio.texttemplates.model.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class contains parameters needed to create the SQLite database
 *
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG = "DBHelper";

    // Database details
    private static final int DATABASE_VERSION = 6;
    public static final String DATABASE_NAME = "text.templates";

    // Group table details:
    public static final String TABLE_GROUPS = "groups";
    /**
     * The primary key is named _id, the column name Android's cursor adapters look for.
     */
    public static final String COLUMN_GROUP_ID = "_id";
    public static final String COLUMN_GROUP_NAME = "name";
    public static final String COLUMN_GROUP_DESCRIPTION = "description";
    public static final String COLUMN_GROUP_COLOR = "color";
    public static final String COLUMN_GROUP_INDEX = "position";
    public static final String COLUMN_GROUP_ICON = "icon";

    // Template table details:
    public static final String TABLE_TEMPLATES = "templates";
    public static final String COLUMN_TEMPLATE_ID = "_id";
    public static final String COLUMN_TEMPLATE_NAME = "name";
    public static final String COLUMN_TEMPLATE_DESCRIPTION = "description";
    public static final String COLUMN_TEMPLATE_COLOR = "color";
    public static final String COLUMN_TEMPLATE_TEXT = "text";
    public static final String COLUMN_TEMPLATE_PHONE_NUMBER = "phone_number";
    public static final String COLUMN_TEMPLATE_RECIPIENT_TYPE = "recipient_type";
    public static final String COLUMN_TEMPLATE_FAVORITE = "favorite";
    /**
     * The raw queries in GroupDAO and TemplateDAO spell out "position", "group_id", "favorite" and
     * "_id" literally, so renaming these constants alone would not change those queries.
     */
    public static final String COLUMN_TEMPLATE_INDEX = "position";
    public static final String COLUMN_TEMPLATE_ICON = "icon";
    public static final String COLUMN_TEMPLATE_APPEND_TEXT = "append_text";
    public static final String COLUMN_TEMPLATE_FAMILY_TYPE = "family_type";
    public static final String COLUMN_TEMPLATE_FAMILY_ID = "family_id";
    /**
     * The schema declares no foreign key from here to groups._id; GroupDAO removes a group's
     * templates itself before removing the group.
     */
    public static final String COLUMN_TEMPLATE_GROUP_ID = "group_id";

    // Model table details:
    public static final String TABLE_MODELS = "models";
    public static final String COLUMN_MODEL_ID = "_id";
    public static final String COLUMN_MODEL_NAME = "name";
    public static final String COLUMN_MODEL_DESCRIPTION = "description";
    public static final String COLUMN_MODEL_TEXT = "text";

    private Context context;

    // SQL Statement to create groups table
    private static final String SQL_CREATE_TABLE_GROUPS =
            "CREATE TABLE " + TABLE_GROUPS + "(" +
                    COLUMN_GROUP_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_GROUP_NAME + " TEXT NOT NULL, " +
                    COLUMN_GROUP_DESCRIPTION + " TEXT NOT NULL, " +
                    COLUMN_GROUP_COLOR + " TEXT NOT NULL, " +
                    COLUMN_GROUP_INDEX + " INTEGER DEFAULT 0, " +
                    COLUMN_GROUP_ICON + " TEXT NOT NULL " +
                    ");";
    // SQL Statement to create templates table
    private static final String SQL_CREATE_TABLE_TEMPLATES =
            "CREATE TABLE " + TABLE_TEMPLATES + "(" +
                    COLUMN_TEMPLATE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_TEMPLATE_NAME + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_DESCRIPTION + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_COLOR + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_TEXT + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_PHONE_NUMBER + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_RECIPIENT_TYPE + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_FAVORITE + " INTEGER NOT NULL, " +
                    COLUMN_TEMPLATE_INDEX + " INTEGER DEFAULT 0, " +
                    COLUMN_TEMPLATE_ICON + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_APPEND_TEXT + " INTEGER DEFAULT 0, " +
                    COLUMN_TEMPLATE_FAMILY_TYPE + " TEXT NOT NULL, " +
                    COLUMN_TEMPLATE_FAMILY_ID + " INTEGER NOT NULL, " +
                    COLUMN_TEMPLATE_GROUP_ID + " INTEGER NOT NULL " +
                    ");";
    // SQL Statement to create models table
    private static final String SQL_CREATE_TABLE_MODELS =
            "CREATE TABLE " + TABLE_MODELS + "(" +
                    COLUMN_MODEL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_MODEL_NAME + " TEXT NOT NULL, " +
                    COLUMN_MODEL_DESCRIPTION + " TEXT NOT NULL, " +
                    COLUMN_MODEL_TEXT + " TEXT NOT NULL " +
                    ");";

    /**
     * The name and version arguments are not used: every instance opens DATABASE_NAME at
     * DATABASE_VERSION, so all helpers share one file.
     */
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
        this.context = context;
    }

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Called when the database is created for the first time.
     *
     * @param db The database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file has no schema yet. No table references another in SQL, so the
        // creation order carries no constraint.
        db.execSQL(SQL_CREATE_TABLE_GROUPS);
        db.execSQL(SQL_CREATE_TABLE_TEMPLATES);
        db.execSQL(SQL_CREATE_TABLE_MODELS);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // With write-ahead logging off, each commit lands in the main database file instead of a
        // separate -wal file, which matters when the file is read by path as checkDbIsValid does.
        db.disableWriteAheadLogging();
    }

    /**
     * Called when the application has a new version update
     *
     * @param db         The SQLite database
     * @param oldVersion The database's old version
     * @param newVersion The database's new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs: no table is altered or recreated, so raising DATABASE_VERSION by itself
        // changes no schema on an installed database.
        Log.w(TAG, "Upgrading the database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * Checks if the file contains a valid database (including columns) in it
     * @param db
     * @return True if the database is valid, false if otherwise
     */
    public static boolean checkDbIsValid(File db) {
        // Only the groups and templates tables are checked; the models table may be absent without
        // failing the check.
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            // Declare and populate database structure array (tables, columns):
            List<Table> tbls = new ArrayList<>();
            tbls.add(new Table(TABLE_GROUPS, GroupDAO.mAllColumns));
            tbls.add(new Table(TABLE_TEMPLATES, TemplateDAO.mAllColumns));

            // Get database reference:
            database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);

            // Do database operations:
            String[] columns;
            for (Table tbl: tbls){
                // A null projection returns every column of the table; a missing table makes this
                // query throw, which ends in false.
                cursor = database.query(true, tbl.getName(), null, null, null, null, null, null, null);

                columns = tbl.getColumns();
                for (String col: columns){
                    // Throws IllegalArgumentException when an expected column is absent.
                    cursor.getColumnIndexOrThrow(col);
                }

                // Check database table columns to make sure the db table does not contain any extra column:
                for(String col: cursor.getColumnNames()){
                    // An extra column fails too, so the file must hold exactly the columns in the
                    // DAO's mAllColumns; a column added to a CREATE TABLE string has to be added
                    // there as well.
                    if (!Arrays.asList(tbl.getColumns()).contains(col)) {
                        cursor.close();
                        database.close();
                        return false;
                    }
                }

                cursor.close();
            }

            database.close();
        } catch (Exception e){
            // We throw an exception when we cannot find a column or table on the database
            // (I.e the database does not contain the column or table)
            e.printStackTrace();
            if (cursor != null) cursor.close();
            if (database != null) database.close();
            // Any failure, including a file that is not an SQLite database, gives false.
            return false;
        }
        return true;
    }
}
