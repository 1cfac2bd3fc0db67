/*
 * Provides create, read, update, delete and copy operations on the templates table, all through
 * one writable database handle that the constructor opens via DBHelper. Writes are built either as
 * ContentValues or as SQL strings with values concatenated in; reads walk a cursor and turn each
 * row into a Template through cursorToTemplate. That conversion also loads the owning Group by
 * building a new GroupDAO for every row, so reading templates touches the groups table too.
 * createTemplate is the single insert path, and both copy methods reuse it.
 */
package com.belrorio.texttemplates.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belrorio.texttemplates.model.Group;
import com.belrorio.texttemplates.model.Template;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class manages the Template table. Methods of this class are used to insert, edit, delete or update information of a template.
 *
 */
public class TemplateDAO {
    public final static String TAG = "TemplateDAO";

    /**
     * Assigned by open(), which the constructor calls; every query method uses it without a null
     * check, so open must have run first.
     */
    private SQLiteDatabase mDatabase;
    private DBHelper mDbHelper;
    /**
     * Doubles as the projection for id-based reads and as the exact column set that
     * DBHelper.checkDbIsValid expects. A column must be added here and in the CREATE TABLE
     * statement together, or imported databases will be rejected.
     */
    public static String[] mAllColumns = {
            DBHelper.COLUMN_TEMPLATE_ID,
            DBHelper.COLUMN_TEMPLATE_NAME,
            DBHelper.COLUMN_TEMPLATE_DESCRIPTION,
            DBHelper.COLUMN_TEMPLATE_COLOR,
            DBHelper.COLUMN_TEMPLATE_TEXT,
            DBHelper.COLUMN_TEMPLATE_PHONE_NUMBER,
            DBHelper.COLUMN_TEMPLATE_RECIPIENT_TYPE,
            DBHelper.COLUMN_TEMPLATE_FAVORITE,
            DBHelper.COLUMN_TEMPLATE_INDEX,
            DBHelper.COLUMN_TEMPLATE_ICON,
            DBHelper.COLUMN_TEMPLATE_APPEND_TEXT,
            DBHelper.COLUMN_TEMPLATE_FAMILY_TYPE,
            DBHelper.COLUMN_TEMPLATE_FAMILY_ID,
            DBHelper.COLUMN_TEMPLATE_GROUP_ID
    };
    /**
     * Kept only so cursorToTemplate can build a GroupDAO for each row it converts.
     */
    private Context mContext;


    /**
     * Opens the database right away, so a new instance is ready for queries without a separate
     * open() call.
     */
    public TemplateDAO(Context context){
        mDbHelper = new DBHelper(context);
        mContext = context;
        try {
            this.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void open() throws SQLException {
        mDatabase = mDbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper and then the handle; any later call on this instance needs open() again.
     */
    public void close() {
        mDbHelper.close();
        mDatabase.close();
    }

    /**
     * Creates a new instance of the Template model and inserts it in the SQLite database
     * @param name
     * @param description
     * @param color
     * @param text
     * @param phoneNumber
     * @param recipientType
     * @return The newly created Template
     */
    public Template createTemplate(
            String name,
            String description,
            String color,
            String text,
            String phoneNumber,
            String recipientType,
            String familyType,
            long familyId,
            long groupId,
            long index,
            String icon, int appendText){
        // Returns null when the insert fails: insert then gives -1, the id query matches no row,
        // and cursorToTemplate returns null for an empty cursor.
        Template template = null;
        ContentValues contentValues = new ContentValues();

        contentValues.put(DBHelper.COLUMN_TEMPLATE_NAME, name);
        contentValues.put(DBHelper.COLUMN_TEMPLATE_DESCRIPTION, description);
        contentValues.put(DBHelper.COLUMN_TEMPLATE_COLOR, color);
        contentValues.put(DBHelper.COLUMN_TEMPLATE_TEXT, text);
        contentValues.put(DBHelper.COLUMN_TEMPLATE_PHONE_NUMBER, phoneNumber);
        contentValues.put(DBHelper.COLUMN_TEMPLATE_RECIPIENT_TYPE, recipientType);
        // New templates always start as non-favorites, whatever the caller has in mind; only the
        // update methods can set favorite to 1.
        contentValues.put(DBHelper.COLUMN_TEMPLATE_FAVORITE, 0);
        contentValues.put(DBHelper.COLUMN_TEMPLATE_INDEX, index);
        contentValues.put(DBHelper.COLUMN_TEMPLATE_ICON, icon);
        contentValues.put(DBHelper.COLUMN_TEMPLATE_APPEND_TEXT, appendText);
        contentValues.put(DBHelper.COLUMN_TEMPLATE_FAMILY_TYPE, familyType);
        contentValues.put(DBHelper.COLUMN_TEMPLATE_FAMILY_ID, familyId);
        contentValues.put(DBHelper.COLUMN_TEMPLATE_GROUP_ID, groupId);
        long insertId = mDatabase.insert(DBHelper.TABLE_TEMPLATES, null, contentValues);

        // Reads the row back by its new id so the returned object carries the generated _id and
        // the stored values rather than the arguments.
        Cursor cursor = mDatabase.query(DBHelper.TABLE_TEMPLATES, mAllColumns, DBHelper.COLUMN_TEMPLATE_ID + " = " + insertId,
                null, null, null, null);

        cursor.moveToFirst();
        template = cursorToTemplate(cursor);
        cursor.close();

        return template;
    }

    /**
     * Edits all fields of all templates with the new given value
     * @param value
     * @param field
     */
    public void updateAllTemplates(int value, String field){
        // field goes into the SQL unquoted, so it must be a real column name. For example, value 0
        // and field "favorite" give "UPDATE templates SET favorite = 0", which clears every
        // favorite.
        String query =
                "UPDATE " + DBHelper.TABLE_TEMPLATES + " SET "
                        + field + " = " + String.valueOf(value);

        mDatabase.execSQL(query);
    }

    /**
     * Edits only one field of a specific template using it's Id
     * @param value
     * @param id
     * @param field
     */
    public void updateTemplate(int value, long id, String field){
        // Same as updateAllTemplates but limited to one row. For example, value 1, id 7 and field
        // "favorite" give "UPDATE templates SET favorite = 1 WHERE _id = 7".
        String query =
                "UPDATE " + DBHelper.TABLE_TEMPLATES + " SET "
                        + field + " = " + String.valueOf(value)
                        + " WHERE " + DBHelper.COLUMN_TEMPLATE_ID
                        + " = " + String.valueOf(id);

        mDatabase.execSQL(query);
    }

    /**
     * Edits only one field of a specific template using it's Id
     * @param value
     * @param id
     * @param field
     */
    public void updateTemplate(long value, long id, String field){
        // long overload for values such as a position or a group id that are held as long.
        String query =
                "UPDATE " + DBHelper.TABLE_TEMPLATES + " SET "
                        + field + " = " + String.valueOf(value)
                        + " WHERE " + DBHelper.COLUMN_TEMPLATE_ID
                        + " = " + String.valueOf(id);

        mDatabase.execSQL(query);
    }

    /**
     * Update template's attributes using the Id of the template
     * @param name
     * @param description
     * @param color
     * @param text
     * @param id Of the template
     */
    public int updateTemplate(String name, String description, String color, String text,
                              String phoneNumber, String recipientType, String familyType,
                              int isFav, long index, long familyId, long id, long groupId,
                              String icon, int appendText){
        // Overwrites every column, favorite included, so callers must pass the current values of
        // fields they do not mean to change. The return value is the number of rows changed, which
        // is 0 when no template has this id.
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_TEMPLATE_NAME, name);
        values.put(DBHelper.COLUMN_TEMPLATE_DESCRIPTION, description);
        values.put(DBHelper.COLUMN_TEMPLATE_COLOR, color);
        values.put(DBHelper.COLUMN_TEMPLATE_TEXT, text);
        values.put(DBHelper.COLUMN_TEMPLATE_PHONE_NUMBER, phoneNumber);
        values.put(DBHelper.COLUMN_TEMPLATE_RECIPIENT_TYPE, recipientType);
        values.put(DBHelper.COLUMN_TEMPLATE_FAVORITE, isFav);
        values.put(DBHelper.COLUMN_TEMPLATE_INDEX, index);
        values.put(DBHelper.COLUMN_TEMPLATE_ICON, icon);
        values.put(DBHelper.COLUMN_TEMPLATE_APPEND_TEXT, appendText);
        values.put(DBHelper.COLUMN_TEMPLATE_FAMILY_TYPE, familyType);
        values.put(DBHelper.COLUMN_TEMPLATE_FAMILY_ID, familyId);
        values.put(DBHelper.COLUMN_TEMPLATE_GROUP_ID, groupId);

        return mDatabase.update(DBHelper.TABLE_TEMPLATES, values,
                DBHelper.COLUMN_TEMPLATE_ID + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Deletes a single specific template
     * @param template
     */
    public void deleteTemplate(Template template){
        if (template == null)
            return;
        // Only the template's id is used; its other fields may be stale.
        long id = template.getId();
        mDatabase.delete(DBHelper.TABLE_TEMPLATES,
                DBHelper.COLUMN_TEMPLATE_ID + " = " + id, null);
    }

    /**
     * Deletes all templates of the given group
     */
    public void deleteAllTemplates(long groupId){
        // Removes every template whose group_id matches, and does nothing when none match; the
        // group row itself is left in place.
        String query = "DELETE FROM " + DBHelper.TABLE_TEMPLATES
                + " WHERE " + DBHelper.COLUMN_TEMPLATE_GROUP_ID
                        + " = " + String.valueOf(groupId);
        mDatabase.execSQL(query);
    }

    /**
     * Returns all favorite templates ordered by Group index then Template index
     * @return List of ordered favorite templates
     */
    public List<Template> getFavorites() {
        List<Template> templates = new ArrayList<>();
        // The inner join drops favorites whose group_id has no matching group. Sorting is by group
        // position first. For example, group A at position 0 holding a template at position 2
        // comes before group B at position 1 holding a template at position 0.
        Cursor cursor = mDatabase.rawQuery(
                "SELECT t.* FROM "
                        + DBHelper.TABLE_TEMPLATES + " t "
                        + "INNER JOIN " + DBHelper.TABLE_GROUPS + " g "
                        + "ON t.group_id = g._id "
                        + "WHERE t.favorite = 1 "
                        + "ORDER BY g.position, t.position", null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Template template = cursorToTemplate(cursor);
            templates.add(template);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return templates;
    }

    /**
     * Returns all templates saved on the SQLite database
     * @return Templates
     */
    public List<Template> getAllTemplates() {
        List<Template> templates = new ArrayList<Template>();

        // No ORDER BY is given, so the order of the list is not defined; use getTemplatesOfGroup
        // when order matters.
        Cursor cursor = mDatabase.query(DBHelper.TABLE_TEMPLATES, mAllColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Template template = cursorToTemplate(cursor);
            templates.add(template);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return templates;
    }

    public List<Template> getTemplatesOfGroup(long groupId) {
        List<Template> templates = new ArrayList<>();

        // groupId is inlined as a number. Rows are sorted by each template's position within the
        // group.
        String query = "SELECT * FROM "
                + DBHelper.TABLE_TEMPLATES
                + " WHERE group_id = " + String.valueOf(groupId)
                + " ORDER BY position";

        Cursor cursor = mDatabase.rawQuery(query, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Template t = cursorToTemplate(cursor);
            templates.add(t);
            cursor.moveToNext();
        }

        cursor.close();

        return templates;
    }


    /**
     * Copies the given templates into the given group. Family Ids of the copies are set to -1
     * @param templates
     */
    public void createTemplatesCopy(List<Template> templates, long groupid){
        // A null or empty list inserts nothing.
        if (templates == null || templates.isEmpty()){
            return;
        }

        for (Template template: templates){

            // Each copy gets a new _id, family id -1 and favorite 0 from createTemplate; name,
            // text, position and the other fields come from the source, and the group comes from
            // groupid.
            this.createTemplate(template.getName(),
                    template.getDescription(),
                    template.getColor(),
                    template.getText(),
                    template.getPhoneNumber(),
                    template.getRecipientType(),
                    template.getFamilyType(),
                    -1,
                    groupid,
                    template.getIndex(),
                    template.getIcon(),
                    template.getAppendText());
        }
    }

    /**
     * Copies a new template, with similar details as the one here
     * @param template
     * @param newName
     */
    public void createTemplateCopy(Template template, String newName, long groupId){
        // A null source makes this a no-op.
        if (template == null)
            return;

        // Same as one step of createTemplatesCopy, except the copy takes newName instead of the
        // source's name.
        createTemplate(newName,
                template.getDescription(),
                template.getColor(),
                template.getText(),
                template.getPhoneNumber(),
                template.getRecipientType(),
                template.getFamilyType(),
                -1,
                groupId,
                template.getIndex(),
                template.getIcon(),
                template.getAppendText());
    }

    /**
     * Returns the Id of a specific template object based on its title
     * @param name
     * @param parentId
     * @return Template Id or -1 when the template does not exist
     */
    public long templateExists(String name, long parentId){
        long id = -1;

        // The order must match the placeholders in the selection below: group id first, then name.
        String[] whereArgs = {
                String.valueOf(parentId),
                name
        };
        Cursor cursor = mDatabase.query(DBHelper.TABLE_TEMPLATES,
                new String[] { DBHelper.COLUMN_TEMPLATE_ID },
                DBHelper.COLUMN_TEMPLATE_GROUP_ID + " = ? AND " + DBHelper.COLUMN_TEMPLATE_NAME + " = ?", whereArgs,
                null, null, null);

        // With no match moveToFirst returns false and the id stays -1; with several matches only
        // the first row's id is returned.
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            id = cursor.getLong(
                    cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_ID));
        }

        cursor.close();

        return id;
    }

    /**
     * Returns a Template instance from the data given on the queried cursor
     * @param cursor
     * @return Template or null if the cursor doesn't exist.
     */
    private Template cursorToTemplate(Cursor cursor) {
        // Returning null here also covers the failed-insert case in createTemplate.
        if (cursor == null || cursor.getCount() == 0)
            return null;
        Template template = new Template();

        try {

            int i;

            // The id column is the only one besides group_id that must be present; any other
            // missing column just leaves that field at the Template default.
            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_ID);
            if (i == -1)
                return null;
            else
                template.setId(cursor.getLong(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_NAME);
            if (i != -1)
                template.setName(cursor.getString(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_DESCRIPTION);
            if (i != -1)
                template.setDescription(cursor.getString(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_COLOR);
            if (i != -1)
                template.setColor(cursor.getString(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_TEXT);
            if (i != -1)
                template.setText(cursor.getString(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_PHONE_NUMBER);
            if (i != -1)
                template.setPhoneNumber(cursor.getString(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_RECIPIENT_TYPE);
            if (i != -1)
                template.setRecipientType(cursor.getString(i));

            // Stored as an integer; the rest of this class writes 0 and 1.
            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_FAVORITE);
            if (i != -1)
                template.setFavorite(cursor.getInt(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_INDEX);
            if (i != -1)
                template.setIndex(cursor.getLong(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_ICON);
            if (i != -1)
                template.setIcon(cursor.getString(i));

            // Stored as an integer, defaulting to 0 in the schema when not given.
            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_APPEND_TEXT);
            if (i != -1)
                template.setAppendText(cursor.getInt(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_FAMILY_TYPE);
            if (i != -1)
                template.setFamilyType(cursor.getString(i));

            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_FAMILY_ID);
            if (i != -1)
                template.setFamilyId(cursor.getLong(i));

            // Without a group_id column the row is rejected entirely. With it, a missing group
            // leaves the template's group unset but the template is still returned.
            i = cursor.getColumnIndex(DBHelper.COLUMN_TEMPLATE_GROUP_ID);
            if (i == -1)
                return null;
            else {
                long parentID = cursor.getLong(i);
                // Runs one extra query per converted row, so a list of n templates triggers n
                // group lookups.
                Group group = new GroupDAO(mContext).getGroupById(parentID);
                if (group != null)
                    template.setGroup(group);
            }

        } catch (Exception ex) {
            // A conversion error is only printed; the template is returned with whatever fields
            // were set before the error.
            ex.printStackTrace();
        }

        return template;
    }
}
