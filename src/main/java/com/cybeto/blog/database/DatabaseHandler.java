/*
 * Owns the app's SQLite database of posts, of categories and of the post_categories table that
 * links the two by their server-side postId and categoryId, and offers bulk inserts, lookups and
 * mass updates on it. One shared instance, reached through getInstance, serves both direct callers
 * and AppContentProvider, so both work on the same database. Each bulk write runs its batch in one
 * transaction and then notifies a provider URI so cursors registered there reload. insertArticles
 * gathers each post's category links while inserting posts and writes them in a second transaction
 * after the posts commit.
 */
package com.cybeto.blog.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cybeto.blog.app.Config;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.network.model.Category;
import com.cybeto.blog.network.model.Post;
import com.cybeto.blog.network.model.PostCategory;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    private static DatabaseHandler singleton;

    /**
     * Creates the helper on the first call and returns that same instance afterwards, so any
     * context passed on later calls is ignored.
     */
    public static DatabaseHandler getInstance(Context context) {
        if (singleton == null) {
            singleton = new DatabaseHandler(context);
        }
        return singleton;
    }

    // Database name and version

    private static final String DATABASE_NAME = "wptoapp.db";
    /**
     * Raising this runs onUpgrade, which drops and recreates every table and loses all stored
     * posts, bookmarks and categories.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        //posts table
        String CREATE_POSTS_TABLE = "CREATE TABLE posts("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,postId INTEGER UNIQUE,title TEXT NOT NULL DEFAULT '',content TEXT DEFAULT '',author TEXT DEFAULT '',imageLarge TEXT DEFAULT '',imageMedium TEXT DEFAULT '',imageSmall TEXT DEFAULT '',isBookmarked INTEGER DEFAULT '0',type INTEGER DEFAULT 2,url TEXT DEFAULT '',timestamp TIMESTAMP DEFAULT '')";

        //Categories table
        String CREATE_CATEGORIES_TABLE = "CREATE TABLE categories("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "categoryId INTEGER UNIQUE,"
                + "name TEXT NOT NULL DEFAULT ''," + "is_active INTEGER DEFAULT '1'" + ")";

        //post categories table
        String CREATE_POST_CATEGORIES_TABLE = "CREATE TABLE post_categories("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "postId INTEGER," + "categoryId INTEGER" + ")";


        // The UNIQUE postId and categoryId columns are what make duplicate inserts conflict;
        // post_categories has no such constraint, so a repeated link is kept as a separate row,
        // which is why readers use DISTINCT or GROUP BY.
        db.execSQL(CREATE_POSTS_TABLE);
        db.execSQL(CREATE_CATEGORIES_TABLE);
        db.execSQL(CREATE_POST_CATEGORIES_TABLE);

    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS posts");
        db.execSQL("DROP TABLE IF EXISTS categories");
        db.execSQL("DROP TABLE IF EXISTS post_categories");
        // Create tables again
        onCreate(db);
    }

    /**
     * Empties the database by recreating the tables; unlike the batch writers it sends no change
     * notification.
     */
    public void dropAllTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS posts");
        db.execSQL("DROP TABLE IF EXISTS categories");
        db.execSQL("DROP TABLE IF EXISTS post_categories");
        //create tables again
        onCreate(db);
    }

    /**
     * Posts go in through insert, which returns -1 instead of throwing on a postId conflict. An
     * existing post therefore keeps its stored fields, including its bookmark flag, while its
     * category links are still collected.
     */
    public void insertArticles(List<Post> posts, boolean insertPostCategories) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<PostCategory> postCategories=new ArrayList<>();

        db.beginTransaction();
        for (Post post : posts) {
            ContentValues contentValue = new ContentValues();
            contentValue.put("postId", post.getPostId());
            contentValue.put("title", post.getTitle());
            contentValue.put("content", post.getContent());
            contentValue.put("type", post.getType());
            contentValue.put("url", post.getUrl());
            contentValue.put("author", post.getAuthor());
            // Without an image the three image columns keep their empty-string defaults.
            if (post.getImage() != null) {
                contentValue.put("imageLarge", post.getImage().getLarge());
                contentValue.put("imageMedium", post.getImage().getMedium());
                contentValue.put("imageSmall", post.getImage().getSmall());
            }
            contentValue.put("timestamp", post.getTimestamp());

            try {
                db.insert("posts", null, contentValue);
                 //post categories table

                if(insertPostCategories) {
                    // A null category list throws inside the try, so that post is still inserted
                    // but its links are skipped.
                    for (Category c : post.getCategories()) {
                        PostCategory pc = new PostCategory();
                        pc.setPostId(post.getPostId());
                        pc.setCategoryId(c.getCategoryId());
                        postCategories.add(pc);
                    }
                }
            } catch (Exception e) {
            }
        }
        // The transaction is marked successful unconditionally, so every post that did insert is
        // committed together. The gathered links are then written in their own transaction before
        // the posts URI is notified.
        db.setTransactionSuccessful();
        db.endTransaction();

        //insert post categories
        insertPostCategories(postCategories);
        // Notification goes through the application context because this helper keeps no context
        // field of its own.
        Context context = MyApplication.getInstance().getApplicationContext();

        context.getContentResolver().notifyChange(
                AppContentProvider.URI_ARTICLES, null);
    }


    public void insertCategories(List<Category> categories, boolean isActive) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        for (Category category : categories) {
            ContentValues contentValue = new ContentValues();
            contentValue.put("categoryId", category.getCategoryId());
            contentValue.put("name", category.getName());
            // true marks every category in the batch active, while false keeps each category's own
            // flag; a row whose categoryId already exists is skipped and keeps its stored name and
            // status.
            if (isActive) {
                contentValue.put("is_active", true);
            } else {
                contentValue.put("is_active", category.isActive());
            }
            try {
                db.insert("categories", null, contentValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        Context context = MyApplication.getInstance().getApplicationContext();
        context.getContentResolver().notifyChange(AppContentProvider.URI_CATEGORIES, null);
    }

    /**
     * Keeps each category's own active flag.
     */
    public void insertCategories(List<Category> categories) {
        insertCategories(categories, false);
    }



    //insert post categories
    public void insertPostCategories(List<PostCategory> categories){

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        // Each link is inserted as given, so repeating a batch adds the same pairs again.
        for (PostCategory postCategory : categories) {
            ContentValues contentValue = new ContentValues();
            contentValue.put("categoryId", postCategory.getCategoryId());
            contentValue.put("postId", postCategory.getPostId());


            try {
                db.insert("post_categories", null, contentValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        Context context = MyApplication.getInstance().getApplicationContext();
        // Link changes are announced on the categories URI.
        context.getContentResolver().notifyChange(AppContentProvider.URI_CATEGORIES, null);

    }

    /**
     * Returns true only when both posts and categories hold at least one row; LIMIT 1 keeps each
     * check to a single row.
     */
    public boolean canRunOffline() {
        //check in posts table if no posts has been saved
        String countQuery = "SELECT  * FROM posts LIMIT 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        if (count != 0) {
            countQuery = "SELECT  * FROM categories LIMIT 1";
            cursor = db.rawQuery(countQuery, null);
            count = cursor.getCount();
            cursor.close();
            if (count != 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the values built by post.getContent(false) to the row with this post's postId and
     * returns the number of rows changed; no observers are notified.
     */
    public int updatePost(Post post) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.update("posts", post.getContent(false), "postId = ?",
                new String[]{String.valueOf(post.getPostId())});
    }

    public void updateAllCategoriesStatus(boolean isActive) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Touches every category row, writing 1 for true and 0 for false, then notifies the
        // categories URI.
        String updateQuery = "UPDATE categories SET is_active = " + ((isActive) ? "1" : "0");
        db.execSQL(updateQuery);

        Context context = MyApplication.getInstance().getApplicationContext();
        context.getContentResolver().notifyChange(AppContentProvider.URI_CATEGORIES, null);
    }

    public List<Category> getPostCategories(String articleId) {
        List<Category> categories = new ArrayList<>();

        // DISTINCT collapses repeated link rows into one result per category.
        String query = "SELECT  DISTINCT categories.categoryId, categories.name" +
                " FROM categories INNER JOIN post_categories ON categories.categoryId = post_categories." +
                "categoryId WHERE post_categories.postId = ?";

        //get categories from database
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{articleId});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Category category = new Category();
                    category.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
                    category.setName(cursor.getString(cursor.getColumnIndex("name")));
                    categories.add(category);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return categories;
    }

    /**
     * Returns at most Config.NUMBER_OF_RELATED_POSTS posts that share any of the given categories;
     * an empty list returns an empty result without querying.
     */
    public List<Post> getRelatedArticles(List<Category> postCategories) {
        List<Post> posts = new ArrayList<>();
        if (postCategories.size() > 0) {
            String query = "SELECT  posts.* FROM posts LEFT JOIN post_categories ON " +
                    "posts.postId = post_categories.postId" + " WHERE ";
            String condition = "";

            for (Category c : postCategories) {
                condition += "post_categories.categoryId = " + c.getCategoryId() + " OR ";
            }
            //cut the last " OR "
            query += condition;
            // Drops the trailing " OR " (4 characters). Example: categories 3 and 8 give "WHERE
            // post_categories.categoryId = 3 OR post_categories.categoryId = 8".
            query = query.substring(0, query.length() - 4);
            // Grouping by postId returns a post once even when it matches several of the
            // categories.
            query += " GROUP BY posts.postId LIMIT " + Config.NUMBER_OF_RELATED_POSTS;

            SQLiteDatabase db = this.getReadableDatabase();

            //finally run the query
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Post post = new Post(cursor);
                        posts.add(post);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }

        return posts;
    }

    //method to clear all bookmarked articles
    public void clearBookMarks(){
        SQLiteDatabase db = this.getWritableDatabase();

        // Clears the bookmark on every post in one statement, then notifies the posts URI.
        String updateQuery = "UPDATE posts SET isBookmarked = 0" ;
        db.execSQL(updateQuery);

        Context context = MyApplication.getInstance().getApplicationContext();
        context.getContentResolver().notifyChange(AppContentProvider.URI_ARTICLES, null);

    }

}
