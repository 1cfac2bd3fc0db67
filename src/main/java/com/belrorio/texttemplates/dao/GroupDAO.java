package com.belrorio.texttemplates.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.texttemplates.model.Group;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the Group table. Methods of this class are used to insert, edit, delete or update information of group(s)
 *
 */
public class GroupDAO {
    public final static String TAG = "GroupDAO";

    @SuppressWarnings("unused")
    private Context mContext;
    private DBHelper mDbHelper;
    private SQLiteDatabase mDatabase;
    /**
     * Serves both as the query projection and, in DBHelper.checkDbIsValid, as the exact column set
     * a groups table must have.
     */
    public static String[] mAllColumns = {
            DBHelper.COLUMN_GROUP_ID,
            DBHelper.COLUMN_GROUP_NAME,
            DBHelper.COLUMN_GROUP_DESCRIPTION,
            DBHelper.COLUMN_GROUP_COLOR,
            DBHelper.COLUMN_GROUP_INDEX,
            DBHelper.COLUMN_GROUP_ICON
    };


    /**
     * The connection opens in the constructor, so each instance holds a writable database until
     * close(). Failures from getWritableDatabase are runtime exceptions and pass through this
     * catch.
     */
    public GroupDAO(Context context){
        mContext = context;
        mDbHelper = new DBHelper(context);
        try {
            this.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    public void close() {
        mDbHelper.close();
        mDatabase.close();
    }

    /**
     * Creates a new instance of the Group model and inserts it in the SQLite database
     * @param name
     * @param description
     * @param color
     * @return The newly created Group
     */
    public Group createGroup(
            String name,
            String description,
            String color,
            long index, String icon){
        Group group = null;
        ContentValues contentValues = new ContentValues();

        contentValues.put(DBHelper.COLUMN_GROUP_NAME, name);
        contentValues.put(DBHelper.COLUMN_GROUP_DESCRIPTION, description);
        contentValues.put(DBHelper.COLUMN_GROUP_COLOR, color);
        contentValues.put(DBHelper.COLUMN_GROUP_INDEX, index);
        contentValues.put(DBHelper.COLUMN_GROUP_ICON, icon);

        // insert returns -1 when the row is rejected, for example a null name against NOT NULL;
        // the lookup of _id = -1 then finds no row and this method returns null.
        long insertId = mDatabase.insert(DBHelper.TABLE_GROUPS, null, contentValues);

        Cursor cursor = mDatabase.query(DBHelper.TABLE_GROUPS, mAllColumns,
                DBHelper.COLUMN_GROUP_ID + " = " + insertId, null, null, null,
                null);

        cursor.moveToFirst();
        group = cursorToGroup(cursor);
        cursor.close();

        return group;
    }

    /**
     * Edits all fields of all groups with the new given value
     * @param value
     * @param field
     */
    public void updateAllGroups(int value, String field){
        // field is written into the SQL text as it stands, so it must be a COLUMN_GROUP_* name.
        // For example updateAllGroups(0, COLUMN_GROUP_INDEX) runs "UPDATE groups SET position =
        // 0".
        String query =
                "UPDATE " + DBHelper.TABLE_GROUPS + " SET "
                        + field + " = " + String.valueOf(value);

        mDatabase.execSQL(query);
    }

    /**
     * Edits only one field of a specific group using it's Id
     * @param value
     * @param mId
     * @param field
     */
    public void updateGroup(int value, long mId, String field){
        // Same statement as the long overload; an id that matches no row changes nothing and
        // reports nothing.
        String query =
                "UPDATE " + DBHelper.TABLE_GROUPS + " SET "
                        + field + " = " + String.valueOf(value)
                        + " WHERE " + DBHelper.COLUMN_GROUP_ID
                        + " = " + String.valueOf(mId);

        mDatabase.execSQL(query);
    }

    /**
     * Edits only one field of a specific group using it's Id
     * @param value
     * @param mId
     * @param field
     */
    public void updateGroup(long value, long mId, String field){
        String query =
                "UPDATE " + DBHelper.TABLE_GROUPS + " SET "
                        + field + " = " + String.valueOf(value)
                        + " WHERE " + DBHelper.COLUMN_GROUP_ID
                        + " = " + String.valueOf(mId);

        mDatabase.execSQL(query);
    }

    /**
     * Update group's attributes using the Id of the group
     * @param name
     * @param description
     * @param color
     * @param index
     * @param id Of the group
     */
    public int updateGroup(String name, String description, String color, long index, long id, String icon){
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_GROUP_NAME, name);
        values.put(DBHelper.COLUMN_GROUP_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_GROUP_COLOR, color);
        values.put(DBHelper.COLUMN_GROUP_INDEX, index);
        values.put(DBHelper.COLUMN_GROUP_ICON, icon);

        // Returns the number of rows changed, 0 when no group has this id.
        return mDatabase.update(DBHelper.TABLE_GROUPS, values,
                DBHelper.COLUMN_GROUP_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Deletes a single specific group
     * @param group
     */
    public void deleteGroup(Group group){
        if (group == null)
            return;
        long id = group.getId();

        // Delete all templates of this group, then delete group:

        String query = "DELETE FROM " + DBHelper.TABLE_TEMPLATES
                + " WHERE " + DBHelper.COLUMN_TEMPLATE_GROUP_ID
                + " = " + String.valueOf(id);
        // Templates go first: with no foreign key they would otherwise stay with a group_id that
        // points to no group, and the inner join in getFavorites would hide them.
        mDatabase.execSQL(query);

        mDatabase.delete(DBHelper.TABLE_GROUPS, DBHelper.COLUMN_GROUP_ID
                + " = " + id, null);
    }

    /**
     * Deletes all groups together with all templates
     */
    public void deleteAllGroups(){
        // Same order as deleteGroup: templates, then groups.
        String query = "DELETE FROM " + DBHelper.TABLE_TEMPLATES;
        mDatabase.execSQL(query);

        query = "DELETE FROM " + DBHelper.TABLE_GROUPS;
        mDatabase.execSQL(query);
    }

    public int getTemplatesCount(Group group) {
        if (group == null)
            return 0;

        String query = "SELECT COUNT(*) FROM "
                + DBHelper.TABLE_TEMPLATES
                + " WHERE group_id = " + group.getId();

        // COUNT(*) always yields exactly one row, so moveToFirst succeeds and an empty group gives
        // 0.
        Cursor cursor = mDatabase.rawQuery(query, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);

        cursor.close();
        return count;
    }

    /**
     * Returns all groups saved on the SQLite database
     * @return Groups
     */
    public List<Group> getAllGroups() {
        List<Group> groups = new ArrayList<Group>();
        Cursor cursor;

        // Rows with equal position come back in no defined order.
        String query = "SELECT * FROM " + DBHelper.TABLE_GROUPS
                + " ORDER BY " + DBHelper.COLUMN_GROUP_INDEX;

        cursor = mDatabase.rawQuery(query, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Group group = cursorToGroup(cursor);
                groups.add(group);
                cursor.moveToNext();
            }
            // Make sure to close the cursor
            cursor.close();
        }
        return groups;
    }

    /**
     * Searches and returns a single specific Group object based on the Id
     * @param id
     * @return Group object
     */
    public Group getGroupById(long id) {
        Cursor cursor = mDatabase.query(DBHelper.TABLE_GROUPS, mAllColumns,
                DBHelper.COLUMN_GROUP_ID + " = ?",
                new String[] { String.valueOf(id) }, null, null,
                null);

        // For an unknown id the cursor is empty and cursorToGroup returns null.
        if (cursor != null) {
            cursor.moveToFirst();
        }
        Group group = cursorToGroup(cursor);
        cursor.close();
        return group;
    }

    /**
     * Returns the Id of a specific group based on its name
     * @param name
     * @return Group Id or -1 when the group does not exist
     */
    public long groupExists(String name){
        long id = -1;

        Cursor cursor = mDatabase.query(DBHelper.TABLE_GROUPS,
                new String[] { DBHelper.COLUMN_GROUP_ID }, DBHelper.COLUMN_GROUP_NAME + " = ?",
                new String[] { name }, null, null, null);

        // Names carry no UNIQUE constraint; with duplicates this returns the id of whichever
        // matching row comes first.
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            id = cursor.getLong(
                    cursor.getColumnIndex(DBHelper.COLUMN_GROUP_ID));
        }

        cursor.close();

        return id;
    }

    /**
     * Returns a Group instance from the data given on the queried cursor
     * @param cursor
     * @return Group
     */
    protected Group cursorToGroup(Cursor cursor) {
        // The cursor must already sit on a row. Without an _id column null is returned; any other
        // missing column leaves that field at the Group default.
        if (cursor == null || cursor.getCount() == 0)
            return null;

        Group group = new Group();

        try {
            int i;

            i = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_ID);
            if (i == -1)
                return null;
            else
                group.setId(cursor.getLong(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_NAME);
            if (i != -1)
                group.setName(cursor.getString(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_DESCRIPTION);
            if (i != -1)
                group.setDescription(cursor.getString(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_COLOR);
            if (i != -1)
                group.setColor(cursor.getString(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_INDEX);
            if (i != -1)
                group.setIndex(cursor.getLong(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_GROUP_ICON);
            if (i != -1)
                group.setIcon(cursor.getString(i));

        } catch (Exception ex) {
            // A read error is only logged, and the partly filled group is still returned.
            ex.printStackTrace();
        }
        return group;
    }
}
