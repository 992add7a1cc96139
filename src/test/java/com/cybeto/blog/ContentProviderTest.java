/*
 * Tests drive the app's content provider through the application's ContentResolver under
 * Robolectric. One test checks that inserting a post whose post id is already stored changes that
 * row's title instead of adding a second row, and that the URI returned by that insert reads the
 * row back. The other takes a category through insert, update, read-back, a query of the posts
 * linked to it, and delete, and then checks the MIME types getType gives for list and single-row
 * URIs. Each test inserts the rows it reads, and both share only the resolver field.
 */
package com.cybeto.blog;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cybeto.blog.database.AppContentProvider;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.network.model.Category;
import com.cybeto.blog.network.model.Post;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

// the content provider: query, insert, update, delete and getType
public class ContentProviderTest extends AppTestCase {

    /**
     * Nearly every call in the tests goes through this resolver, so they exercise the provider's
     * URI matching and not the database alone; only the post in the second test is written through
     * DatabaseHandler directly.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private String titleOf(String postId) {
        Cursor cursor = resolver.query(AppContentProvider.URI_ARTICLES, Post.FIELDS, "postId = ?", new String[]{postId}, null);
        // Exactly one row must match, which is what proves the repeated insert of id 500 kept a
        // single row rather than adding a second one.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        String title = new Post(cursor).getTitle();
        cursor.close();
        return title;
    }

    @Test
    public void insertOfAnExistingPostIdUpdatesThePost() {
        ContentValues values = new ContentValues();
        // Only the post id and the title are set, so the row the second insert meets differs from
        // the first only in its title.
        values.put(Post.COL_POST_ID, 500);
        values.put(Post.COL_TITLE, "First title");
        resolver.insert(AppContentProvider.URI_ARTICLES, values);
        values.put(Post.COL_TITLE, "Second title");
        // The same values with a new title go in under the same post id; the URI returned here is
        // queried below, so it must address the kept row.
        Uri updated = resolver.insert(AppContentProvider.URI_ARTICLES, values);
        assertEquals("Second title", titleOf("500"));
        Cursor cursor = resolver.query(updated, Post.FIELDS, null, null, null);
        assertEquals(true, cursor.moveToFirst());
        assertEquals("Second title", new Post(cursor).getTitle());
        cursor.close();
    }

    @Test
    public void categoryUpdateDeleteQueryOfItsPostsAndTypes() {
        // The category is built with id 7 and name Music; the insert returns the URI of that
        // single category, used below for update, query and delete.
        ContentValues values = new Category(7, "Music").getContent(false);
        Uri category = resolver.insert(AppContentProvider.URI_CATEGORIES, values);
        values.put(Category.COL_IS_ACTIVE, 1);
        // The update goes through the item URI with no selection, and exactly one changed row is
        // expected.
        assertEquals(1, resolver.update(category, values, null, null));
        Cursor cursor = resolver.query(category, Category.FIELDS, null, null, null);
        cursor.moveToFirst();
        assertEquals(true, new Category(cursor).isActive());
        cursor.close();

        Post post = new Post();
        post.setPostId(501);
        post.setTitle("Concert season");
        post.setCategories(new ArrayList<>(Arrays.asList(new Category(7, "Music"))));
        // The post carries category 7 in its category list, and it is stored that way so that the
        // posts-of-a-category URI below finds it.
        DatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).insertArticles(Arrays.asList(post), true);
        // Appending the category id 7 to the base gives the URI of that category's posts; a null
        // projection takes whatever columns the provider returns, and the Post cursor constructor
        // reads its title from them.
        cursor = resolver.query(Uri.parse(AppContentProvider.CATEGORIES_POSTS_ALL_BASE + 7), null, null, null, null);
        cursor.moveToFirst();
        assertEquals("Concert season", new Post(cursor).getTitle());
        cursor.close();

        // The delete by item URI reports one row, and the query after it returns a cursor with no
        // rows.
        assertEquals(1, resolver.delete(category, null, null));
        cursor = resolver.query(category, Category.FIELDS, null, null, null);
        assertFalse(cursor.moveToFirst());
        cursor.close();

        // A collection URI gives the vnd.android.cursor.dir type and a URI ending in an id gives
        // the vnd.android.cursor.item type, for posts and categories alike.
        assertEquals("vnd.android.cursor.dir/com.cybeto.kishorim.provider.post", resolver.getType(AppContentProvider.URI_ARTICLES));
        assertEquals("vnd.android.cursor.item/com.cybeto.kishorim.provider.post", resolver.getType(Uri.parse(AppContentProvider.POSTS_BASE + 1)));
        assertEquals("vnd.android.cursor.dir/com.cybeto.kishorim.provider.category", resolver.getType(AppContentProvider.URI_CATEGORIES));
        assertEquals("vnd.android.cursor.item/com.cybeto.kishorim.provider.category", resolver.getType(category));
    }
}
