/*
 * Maps a category between a JSON payload and a local SQLite row. Gson fills categoryId and name
 * from the "id" and "title" keys and skips the transient id and isActive. The Cursor constructor
 * reads all four columns back by name, and getContent writes them into ContentValues. CREATE_TABLE
 * and FIELDS name the same columns.
 */
package com.cybeto.blog.network.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

public class Category {

    public static final String TABLE_NAME = "categories";

    public static final String COL_ID = "_id";
    public static final String COL_CATEGORY_ID = "categoryId";
    public static final String COL_NAME = "name";
    public static final String COL_IS_ACTIVE = "is_active";



    /**
     * categoryId is UNIQUE, so a second row with the same server id breaks the constraint unless
     * the caller picks a conflict strategy; is_active becomes 1 when left out.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME + "(" +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COL_CATEGORY_ID + " INTEGER UNIQUE,"
            + COL_NAME + " TEXT NOT NULL DEFAULT ''," +
            COL_IS_ACTIVE + " INTEGER DEFAULT '1')";

    public static final String[] FIELDS = new String[]{
            COL_ID,
            COL_CATEGORY_ID,
            COL_NAME,
            COL_IS_ACTIVE
    };

    private transient boolean isActive = false;

    private transient long id;

    @SerializedName("id")
    private int categoryId;

    @SerializedName("title")
    private String name;

    /**
     * Pass false so SQLite's AUTOINCREMENT assigns _id. With true, the current id is written,
     * which is 0 for an object not read from the database. isActive is stored as 1 or 0 to match
     * the read in the Cursor constructor.
     */
    public ContentValues getContent(boolean addId) {
        ContentValues cv = new ContentValues();
        if (addId)
            cv.put(COL_ID, id);
        cv.put(COL_CATEGORY_ID, categoryId);
        cv.put(COL_NAME, name);
        cv.put(COL_IS_ACTIVE, isActive ? 1 : 0);
        return cv;
    }

    public Category(int id, String name) {
        this.categoryId = id;
        this.name = name;
    }

    public Category(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex(Category.COL_ID));
        this.categoryId = cursor.getInt(cursor.getColumnIndex(Category.COL_CATEGORY_ID));
        this.name = cursor.getString(cursor.getColumnIndex(Category.COL_NAME));
        // Any stored value other than 1 reads as inactive.
        this.isActive = cursor.getInt(cursor.getColumnIndex(Category.COL_IS_ACTIVE)) == 1;

    }



    public Category() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

}
