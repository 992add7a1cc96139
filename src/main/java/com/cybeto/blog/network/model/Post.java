/*
 * Maps a blog post between the JSON that Gson parses from the API, a row in the SQLite table
 * defined by CREATE_TABLE, and this object. getContent writes the object into ContentValues, and
 * the Cursor constructor reads a row back, so both must match the column constants and the schema.
 * The transient fields (row id, bookmark flag, type) are skipped by Gson and exist only locally,
 * while categories come only from JSON and are never stored.
 */
package com.cybeto.blog.network.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.cybeto.blog.app.Config;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Post {


    public static final String TABLE_NAME = "posts";

    public static final String COL_ID = "_id";
    public static final String COL_POST_ID = "postId";
    public static final String COL_TITLE = "title";
    public static final String COL_CONTENT = "content";
    public static final String COL_AUTHOR = "author";

    public static final String COL_IMAGE_LARGE = "imageLarge";
    public static final String COL_IMAGE_MEDIUM = "imageMedium";
    public static final String COL_IMAGE_SMALL = "imageSmall";

    public static final String COL_IS_BOOKMARKED = "isBookmarked";
    public static final String COL_URL = "url";
    public static final String COL_TYPE = "type";
    public static final String COL_CREATED_AT = "timestamp";


    /**
     * Each post has two keys: _id is the local row number SQLite assigns, and postId holds the
     * server's id as UNIQUE, so a second row with the same server id breaks the constraint. Text
     * and image columns fall back to '' when an insert leaves them out.
     */
    public static final String CREATE_TABLE = "CREATE TABLE "
            + TABLE_NAME + "(" +
            COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            COL_POST_ID + " INTEGER UNIQUE,"
            + COL_TITLE + " TEXT NOT NULL DEFAULT ''," +
            COL_CONTENT + " TEXT DEFAULT ''," +
            COL_AUTHOR + " TEXT DEFAULT ''," +
            COL_IMAGE_LARGE + " TEXT DEFAULT ''," +
            COL_IMAGE_MEDIUM + " TEXT DEFAULT ''," +
            COL_IMAGE_SMALL + " TEXT DEFAULT ''," +
            COL_IS_BOOKMARKED + " INTEGER DEFAULT '0'," +
            COL_TYPE + " INTEGER DEFAULT 2," +
            COL_URL + " TEXT DEFAULT ''," +
            COL_CREATED_AT + " TIMESTAMP DEFAULT '')";

    /**
     * Columns listed in schema order; the Cursor constructor looks up every one of these names, so
     * a query that feeds it should request all of them.
     */
    public static final String[] FIELDS = new String[]{
            COL_ID,
            COL_POST_ID,
            COL_TITLE,
            COL_CONTENT,
            COL_AUTHOR,
            COL_IMAGE_LARGE,
            COL_IMAGE_MEDIUM,
            COL_IMAGE_SMALL,
            COL_IS_BOOKMARKED,
            COL_TYPE,
            COL_URL,
            COL_CREATED_AT
    };

    /**
     * Qualifies a column with the table name for queries that join other tables, e.g.
     * addPrefix(COL_TITLE) gives "posts.title".
     */
    public static String addPrefix(String key) {
        return TABLE_NAME + "." + key;
    }

    /**
     * Pass addId false on insert so AUTOINCREMENT picks _id, and true only when this object
     * already holds its row id. Type goes through getType, so the -1 sentinel is stored as
     * Config.TYPE_POST, and the bookmark flag becomes 1 or 0. With no image the three image
     * columns are left out, so an insert gets '' and an update keeps the old values.
     */
    public ContentValues getContent(boolean addId) {
        ContentValues cv = new ContentValues();
        if (addId)
            cv.put(COL_ID, id);
        cv.put(COL_POST_ID, postId);
        cv.put(COL_TITLE, title);
        cv.put(COL_CONTENT, content);
        cv.put(COL_AUTHOR, author);
        cv.put(Post.COL_TYPE, getType());
        cv.put(Post.COL_URL, url);

        cv.put(COL_IS_BOOKMARKED, isBookmarked ? 1 : 0);


        if (image != null) {
            cv.put(COL_IMAGE_LARGE, image.getLarge());
            cv.put(COL_IMAGE_MEDIUM, image.getMedium());
            cv.put(COL_IMAGE_SMALL, image.getSmall());
        }

        // createdAt
        cv.put(COL_CREATED_AT, this.timestamp);

        return cv;
    }

    public Post() {
    }

    /**
     * The cursor must contain every column in FIELDS, since getColumnIndex gives -1 for a missing
     * one. An Image is always created here, so a post read from the table never has a null image
     * even when the stored paths are ''.
     */
    public Post(Cursor cursor) {
        this.id = cursor.getLong(cursor.getColumnIndex(Post.COL_ID));
        this.postId = cursor.getInt(cursor.getColumnIndex(Post.COL_POST_ID));
        this.title = cursor.getString(cursor.getColumnIndex(Post.COL_TITLE));
        this.content = cursor.getString(cursor.getColumnIndex(Post.COL_CONTENT));
        this.author = cursor.getString(cursor.getColumnIndex(Post.COL_AUTHOR));
        this.isBookmarked = cursor.getInt(cursor.getColumnIndex(Post.COL_IS_BOOKMARKED)) == 1;
        this.url = cursor.getString(cursor.getColumnIndex(Post.COL_URL));

        Image image = new Image();
        image.setLarge(cursor.getString(cursor.getColumnIndex(Post.COL_IMAGE_LARGE)));
        image.setMedium(cursor.getString(cursor.getColumnIndex(Post.COL_IMAGE_MEDIUM)));
        image.setSmall(cursor.getString(cursor.getColumnIndex(Post.COL_IMAGE_SMALL)));
        this.image = image;

        this.type = cursor.getInt(cursor.getColumnIndex(Post.COL_TYPE));
        this.timestamp = cursor.getString(cursor.getColumnIndex(Post.COL_CREATED_AT));
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Local row id; transient so Gson neither reads nor writes it, filled from the cursor or
     * through setId.
     */
    private transient long id;
    @SerializedName("id")
    private int postId;
    @SerializedName("title")
    private String title;
    @SerializedName("content")
    private String content;
    @SerializedName("author")
    private String author;
    /**
     * Has no annotation, so Gson matches the JSON key "url" by field name.
     */
    private String url;
    @SerializedName("timestamp")
    private String timestamp;
    @SerializedName("image")
    private Image image;
    /**
     * Held in memory only; posts loaded from the table have null categories.
     */
    @SerializedName("categories")
    private ArrayList<Category> categories;
    private transient boolean isBookmarked = false;

    /**
     * -1 means unset, and getType reports it as Config.TYPE_POST; a value read from the table is
     * kept as stored.
     */
    private transient int type = -1;

    public int getPostId() {
        return postId;
    }

    public void setPostId(int postId) {
        this.postId = postId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }


    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }


    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        isBookmarked = bookmarked;
    }

    public int getType() {
        if (type == -1) {
            return Config.TYPE_POST; // DEFAULT SET TO STANDARD
        }
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
