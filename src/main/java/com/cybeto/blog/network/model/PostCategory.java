/*
 * Describes a join table that links posts to categories in SQLite. CREATE_TABLE and FIELDS list
 * its three columns, and the Cursor constructor rebuilds one row from a query result by looking up
 * each column by name. addPrefix qualifies a column with the table name, which keeps it distinct
 * in joins where other tables share a column name such as _id.
 */
package com.cybeto.blog.network.model;

import android.database.Cursor;

public class PostCategory {

    public static final String TABLE_NAME = "post_categories";
    public static final String ALIAS_JOINER = "_";

    public static final String COL_ID = "_id";
    public static final String COL_POST_ID = "postId";
    public static final String COL_CATEGORY_ID = "categoryId";


    /**
     * There is no UNIQUE or foreign-key constraint, so the same post and category pair can be
     * stored more than once.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME + "(" +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COL_POST_ID + " INTEGER,"
            + COL_CATEGORY_ID + " INTEGER)";

    public static final String[] FIELDS = new String[]{
            COL_ID,
            COL_POST_ID,
            COL_CATEGORY_ID
    };

    public PostCategory() {

    }

    public static String addPrefix(String key) {
        // For example, addPrefix(COL_POST_ID) gives "post_categories.postId".
        return TABLE_NAME + "." + key;
    }

    public PostCategory(int id, int postId, int categoryId) {
        this.id = id;
        this.postId = postId;
        this.categoryId = categoryId;
    }

    public PostCategory(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex(PostCategory.COL_ID));
        this.postId = cursor.getLong(cursor.getColumnIndex(PostCategory.COL_POST_ID));
        this.categoryId = cursor.getLong(cursor.getColumnIndex(PostCategory.COL_CATEGORY_ID));
    }

    private long id;
    private long postId;
    private long categoryId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPostId() {
        return postId;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }
}
