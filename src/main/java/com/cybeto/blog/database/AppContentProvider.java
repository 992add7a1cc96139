/*
 * Exposes the app's SQLite posts and categories tables, plus a posts-by-category join, through
 * content URIs under one authority, and hands every read and write to the shared DatabaseHandler
 * singleton. The static UriMatcher sorts each URI into one of five codes. query, insert, update,
 * delete and getType each switch on that code to choose a table and, for single-row URIs, an _id
 * taken from the second path segment. Writes notify observers of the affected URI, and query
 * registers the returned cursor on its URI, so cursors reload after changes. Inserting a post
 * whose postId already exists falls back to updating that stored row.
 */
package com.cybeto.blog.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.cybeto.blog.network.model.Post;
import com.cybeto.blog.network.model.PostCategory;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class AppContentProvider extends ContentProvider {

    public static final String SCHEME = "content://";
    public static final String AUTHORITY = "com.cybeto.kishorim.provider";
    /**
     * Base strings ending in a slash are meant for appending a row id or category id; the schema
     * strings without it are parsed into the URI constants below.
     */
    public static final String POSTS_BASE = SCHEME + AUTHORITY + "/post/";
    public static final String ARTICLE_SCHEMA = SCHEME + AUTHORITY + "/post";
    public static final String CATEGORIES_BASE = SCHEME + AUTHORITY + "/category/";
    public static final String CATEGORY_ARTICLES_SCHEMA = SCHEME + AUTHORITY + "/category_posts";
    public static final String CATEGORIES_SCHEMA = SCHEME + AUTHORITY + "/category";
    public static final String CATEGORIES_POSTS_ALL_BASE = SCHEME + AUTHORITY + "/category_posts/";

    /**
     * Match codes returned by uriMatcher; the '#' patterns accept only numeric segments, so each
     * single-row code guarantees a numeric id at path segment 1.
     */
    public static final int POST_ALL = 1;
    public static final int POST_SINGLE = 2;
    public static final int CATEGORY_ALL = 3;
    public static final int CATEGORY_SINGLE = 4;
    public static final int CATEGORY_POST_ALL = 5;

    public static final Uri URI_ARTICLES = Uri.parse(ARTICLE_SCHEMA);
    public static final Uri URI_CATEGORIES = Uri.parse(CATEGORIES_SCHEMA);
    public static final Uri URI_CATEGORY_ARTICLES = Uri.parse(CATEGORY_ARTICLES_SCHEMA);

    static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, "post", POST_ALL);
        uriMatcher.addURI(AUTHORITY, "post/#", POST_SINGLE);
        uriMatcher.addURI(AUTHORITY, "category", CATEGORY_ALL);
        uriMatcher.addURI(AUTHORITY, "category/#", CATEGORY_SINGLE);
        // category_posts has no bare form, so a category id is required; query matches it against
        // the categoryId stored in post_categories, not a categories _id.
        uriMatcher.addURI(AUTHORITY, "category_posts/#", CATEGORY_POST_ALL);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        String articleId;
        int n = 0;

        switch (uriMatcher.match(uri)) {
            case POST_SINGLE:
                // For .../post/5 the segments are [post, 5], so the id is 5; with a selection of
                // "type = 2" the where clause becomes "_id = 5 AND (type = 2)".
                articleId = uri.getPathSegments().get(1);
                n = DatabaseHandler.getInstance(getContext()).getWritableDatabase().delete(
                        "posts",
                        "_id = " + articleId
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""), selectionArgs);
                break;

            case POST_ALL:
                // Without a selection every row of the table is deleted.
                n = DatabaseHandler.getInstance(getContext()).getWritableDatabase().delete("posts", selection, selectionArgs);
                break;

            case CATEGORY_SINGLE:
                String categoryRowId = uri.getPathSegments().get(1);
                n = DatabaseHandler.getInstance(getContext()).getWritableDatabase().delete(
                        "categories",
                        "_id = " + categoryRowId
                                + (!TextUtils.isEmpty(selection) ? " AND ("
                                + selection + ')' : ""), selectionArgs);
                break;

            case CATEGORY_ALL:
                n = DatabaseHandler.getInstance(getContext()).getWritableDatabase().delete("categories", selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        long _ID;
        Uri _uri = uri;

        // Only the two collection URIs accept inserts; any other URI, or an insert that fails,
        // returns the given URI unchanged rather than one with an id appended.
        switch (uriMatcher.match(uri)) {
            case POST_ALL:
                try {
                    // postId is passed separately so a duplicate can be found and updated in place
                    // instead of failing.
                    _ID = insertOrUpdateById(uri, "posts", values, values.getAsString("postId"));
                    if (_ID > 0) {
                        // A new row with _id 7 yields .../post/7, and only that single-row URI is
                        // notified.
                        _uri = ContentUris.withAppendedId(URI_ARTICLES, _ID);
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                } catch (Exception e) {
                }

                break;

            case CATEGORY_ALL:
                try {
                    // Categories use plain insert, which reports a conflict on the unique
                    // categoryId by returning -1 instead of throwing, so a duplicate leaves the
                    // URI unchanged and sends no notification.
                    _ID = DatabaseHandler.getInstance(getContext()).getWritableDatabase().insert("categories", "", values);
                    if (_ID > 0) {
                        _uri = ContentUris.withAppendedId(URI_CATEGORIES, _ID);
                        getContext().getContentResolver().notifyChange(_uri, null);
                    }
                } catch (Exception e) {
                }
                break;

            default:
                //do nothing
                break;

        }
        return _uri;

    }

    /**
     * Returns the _id of the new row, or of the existing row with the same postId once it has been
     * updated, or 0 when the insert hit a constraint but no row with that postId exists. The table
     * argument applies only to the first insert; the fallback always reads and updates posts.
     */
    private long insertOrUpdateById(Uri uri, String table, ContentValues values,
                                    String articleId) throws SQLException {

        long _ID = 0;
        try {
            _ID = DatabaseHandler.getInstance(getContext()).
                    getWritableDatabase().insertOrThrow(table, null, values);
        } catch (SQLiteConstraintException e) {

            //the post already exists, update it instead
            Cursor cursor = getContext().getContentResolver().query(URI_ARTICLES,
                    Post.FIELDS,
                    "postId = ?",
                    new String[]{articleId}, null);

            // The lookup goes back through the content resolver, which routes URI_ARTICLES to this
            // provider's POST_ALL query. Example: inserting postId 42 when it already sits at _id
            // 7 makes insertOrThrow fail, this cursor finds _id 7, the update rewrites that row
            // and 7 is returned.
            if (cursor.moveToFirst()) {

                Post post = new Post(cursor);
                cursor.close();


                int nrRows = DatabaseHandler.getInstance(getContext()).getWritableDatabase().update("posts", values,
                        "postId = ?", new String[]{articleId});
                // Zero updated rows means the conflict was not on postId, so the original
                // exception is rethrown to insert, whose catch ends the insert with the URI
                // unchanged.
                if (nrRows == 0) {
                    throw e;
                } else {
                    _ID = post.getId();
                }

            } else {
                cursor.close();
            }
        }

        return (_ID);
    }

    @Override
    public boolean onCreate() {
        // Nothing is prepared here; DatabaseHandler opens the database on the first call that
        // needs it.
        return (true);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor c = null;

        switch (uriMatcher.match(uri)) {
            case POST_ALL:
                c = DatabaseHandler.getInstance(getContext()).getWritableDatabase().query("posts", projection, selection, selectionArgs, null, null, sortOrder);

                break;
            case POST_SINGLE:
                String articleId = uri.getPathSegments().get(1);
                c = DatabaseHandler.getInstance(getContext()).getReadableDatabase().
                        query("posts",
                                projection, "_id = ?",
                                new String[]{articleId},
                                null, null, sortOrder);
                break;
            case CATEGORY_ALL:
                c = DatabaseHandler.getInstance(getContext()).getWritableDatabase().query("categories", projection, selection, selectionArgs, null, null, sortOrder);

                break;
            case CATEGORY_SINGLE:
                String categoryRowId = uri.getPathSegments().get(1);
                c = DatabaseHandler.getInstance(getContext()).getReadableDatabase().
                        query("categories",
                                projection, "_id = ?",
                                new String[]{categoryRowId},
                                null, null, sortOrder);
                break;

            case CATEGORY_POST_ALL:
                HashMap<String, String> mColumnMap = buildColumnMap();
                String categoryId = uri.getPathSegments().get(1);

                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                // Posts are joined to their link rows on the server-side postId, not on _id, and
                // the query below groups by posts.postId so a post linked to the category by
                // several identical link rows comes back once.
                qb.setTables("posts" + " JOIN " + "post_categories" + " ON (" + "posts.postId" + " = " + "post_categories.postId" + ")");
                // With a projection map the builder rewrites each requested column through the
                // map, so callers must request the qualified names used as keys; a null projection
                // selects every mapped column.
                qb.setProjectionMap(mColumnMap);
                // This condition is ANDed with any caller selection; the category id comes
                // straight from the matched numeric segment.
                qb.appendWhere(PostCategory.addPrefix("categoryId") + "=" + categoryId);

                // then queries the joined table
                c = qb.query(DatabaseHandler.getInstance(getContext()).getReadableDatabase(), projection, selection, selectionArgs, "posts.postId", null, sortOrder);

                break;

            default:
                break;
        }
        // For an unmatched URI c is still null, so this call throws; the catch prints the trace
        // and null is returned.
        try{
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return (c);
    }

    /**
     * Maps each qualified column to an aliased expression. A post column keeps its bare name as
     * alias, so the result reads like a posts cursor. A link-table column's alias swaps the dot
     * for an underscore (a.b becomes a_b), so it cannot clash with a post column of the same name
     * such as postId.
     */
    private static HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        for (String col : Post.FIELDS) {
            String qualifiedCol = Post.addPrefix(col);
            map.put(qualifiedCol, qualifiedCol + " as " + col);
        }
        for (String col : PostCategory.FIELDS) {
            String qualifiedCol = PostCategory.addPrefix(col);
            String replace = qualifiedCol.replace(".", "_");
            map.put(qualifiedCol, qualifiedCol + " AS " + replace);
        }
        return map;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String articleId, categoryRowId, table = "";
        int updateCount = 0;
        SQLiteDatabase db = DatabaseHandler.getInstance(getContext()).getReadableDatabase();

        // Only single-row URIs are handled; the id is put ahead of any caller selection as in
        // delete, for example "_id=3 AND (name = ?)". Any other URI leaves no table chosen, so the
        // update below fails inside the try and 0 is returned.
        switch (uriMatcher.match(uri)) {
            case POST_SINGLE:
                articleId = uri.getPathSegments().get(1);
                selection = "_id" + "=" + articleId
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : "");
                table = "posts";
                break;
            case CATEGORY_SINGLE:
                categoryRowId = uri.getPathSegments().get(1);
                selection = "_id" + "=" + categoryRowId
                        + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : "");
                table = "categories";
                break;
        }

        try {
            updateCount = db.update(table, values, selection, selectionArgs);
        } catch (Exception e) {

        }
        // Observers are notified only when at least one row changed.
        if (updateCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return (updateCount);
    }

    @Override
    public String getType(Uri uri) {
        String contentType = null;

        // Collection URIs report a dir type and single-row URIs an item type; the category_posts
        // join and unmatched URIs get null.
        switch (uriMatcher.match(uri)) {
            case POST_ALL:
                contentType = "vnd.android.cursor.dir/com.cybeto.kishorim.provider.post";
                break;
            case POST_SINGLE:
                contentType = "vnd.android.cursor.item/com.cybeto.kishorim.provider.post";
                break;
            case CATEGORY_ALL:
                contentType = "vnd.android.cursor.dir/com.cybeto.kishorim.provider.category";
                break;
            case CATEGORY_SINGLE:
                contentType = "vnd.android.cursor.item/com.cybeto.kishorim.provider.category";
                break;
        }

        return (contentType);
    }

    /**
     * Formats the current time with the yyyy-MM-dd HH:mm:ss pattern in the default locale.
     */
    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }
}
