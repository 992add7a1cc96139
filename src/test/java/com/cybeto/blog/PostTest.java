/*
 * Tests of the post screen against the test server: a post opened by id or by URL, its copy saved
 * back to the store, related posts, links that stay in the app or go to the browser, a failed
 * request, a second intent, bookmarks, share, the comments page, the interstitial interval, and a
 * few Utils rules. openPost starts PostFullActivity with one extra and, given a title, waits until
 * that title is shown. stored reads a post back through the content provider, and menuItem takes
 * items from the toolbar's menu so tests can pass them to onOptionsItemSelected. pointAt saves an
 * AppConfig with a new base URL in Prefs and then resets ApiClient; pointAtClosedPort uses it to
 * make requests fail.
 */
package com.cybeto.blog;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.cybeto.blog.activity.BrowserActivity;
import com.cybeto.blog.activity.CommentsActivity;
import com.cybeto.blog.activity.MainActivity;
import com.cybeto.blog.activity.PostFullActivity;
import com.cybeto.blog.app.Config;
import com.cybeto.blog.database.AppContentProvider;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.helper.Prefs;
import com.cybeto.blog.helper.Utils;
import com.cybeto.blog.network.model.AppConfig;
import com.cybeto.blog.network.model.Post;
import com.cybeto.blog.network.rest.ApiClient;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Device;

import static com.cybeto.blog.HomeScreenTest.nextStartedActivity;
import static com.cybeto.blog.HomeScreenTest.row;
import static com.cybeto.blog.HomeScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// reading a post, bookmarks, share, comments and the browser
public class PostTest extends AppTestCase {

    private PostFullActivity openPost(String extra, String value, final String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostFullActivity.class);
        intent.putExtra(extra, value);
        final PostFullActivity activity = (PostFullActivity) device.open(intent);
        // A null title skips the wait, for posts that never load or activities that finish at
        // once.
        if (title != null) {
            device.runUntil(new Device.Condition() {
                @Override
                public boolean met() {
                    return title.equals(((TextView) activity.findViewById(R.id.title)).getText().toString());
                }
            });
        }
        return activity;
    }

    private static Post stored(String postId) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(AppContentProvider.URI_ARTICLES,
                Post.FIELDS, "postId = ?", new String[]{postId}, null);
        // Returns null when no row has that post id, as for a post the server has and the store
        // does not.
        Post post = cursor.moveToFirst() ? new Post(cursor) : null;
        cursor.close();
        return post;
    }

    private static MenuItem menuItem(PostFullActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    // an API address on a port where nothing listens
    static String closedApiUrl() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        return "http://127.0.0.1:" + closed.getLocalPort() + "/v1/";
    }

    // the stored config points the app at a port where nothing listens
    static void pointAtClosedPort() throws Exception {
        pointAt(closedApiUrl());
    }

    static void pointAt(String apiUrl) {
        // The config is built from JSON holding base_url and css and saved first; ApiClient is
        // reset only after that, so the order of the two calls stays as written.
        Prefs.with(RuntimeEnvironment.getApplication()).setAppConfig(new Gson().fromJson("{\"base_url\":\"" + apiUrl + "\",\"css\":\"\"}", AppConfig.class));
        ApiClient.resetApiClient();
    }

    @Test
    public void storedPostRendersWithRelatedPostsAndTheServersCopyIsSavedBack() {
        firstStart();
        Post post = stored("13");
        post.setTitle("An old title");
        // The stored copy gets a different title first, so the check below shows that the title
        // the server sent replaced it.
        DatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).updatePost(post);

        PostFullActivity activity = openPost("postId", "13", "Harbour festival");
        assertEquals("Harbour festival", stored("13").getTitle());
        assertEquals("Omer Katz", ((TextView) activity.findViewById(R.id.author)).getText().toString());
        assertEquals("May 14, 2026", ((TextView) activity.findViewById(R.id.timestamp)).getText().toString());
        // The HTML passed to loadDataWithBaseURL is read back from the WebView's shadow; it is
        // wrapped in the app's style block and holds the post's content.
        String html = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<style type='text/css'>body{font-family:sans-serif;"));
        assertTrue(html.contains("Harbour festival: notes and stories"));

        // the stored posts of its category, News, without itself
        RecyclerView related = (RecyclerView) activity.findViewById(R.id.recycler_view_related_posts);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < related.getAdapter().getItemCount(); i++) {
            // Each position is scrolled into view and a step is run so its holder is bound before
            // row() reads it.
            related.scrollToPosition(i);
            device.step();
            titles.add(((TextView) row(related, i).findViewById(R.id.title)).getText().toString());
        }
        // Five posts of the same category, with post 13 itself left out.
        assertEquals("[Mountain huts, Rail line, Coffee roasting, School year, Town square]", titles.toString());
        related.scrollToPosition(0);
        device.step();
        tap(related, 0);
        // The first related row opens its post by id.
        assertEquals("15", nextStartedActivity().getStringExtra("postId"));
    }

    @Test
    public void postNotStoredRendersFromTheServersAnswerAndKeepsItsBookmark() {
        firstStart();
        // Post 1 is not stored before it is opened, so it is shown from the server's answer alone.
        assertNull(stored("1"));
        PostFullActivity activity = openPost("postId", "1", "City council");
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_bookmark));
        runUntilShowing(activity, "Post bookmarked");
        // still among the posts the lists ask for
        assertEquals(1, count(AppContentProvider.URI_ARTICLES, "type = " + Config.TYPE_POST + " AND postId = 1"));

        activity = openPost("postId", "1", "City council");
        device.step();
        // On reopening, a colour filter on the bookmark icon shows the stored bookmark.
        assertNotNull(menuItem(activity, R.id.action_bookmark).getIcon().getColorFilter());
    }

    @Test
    public void linksOnTheBlogOpenThePostByUrlAndOthersTheBrowser() {
        firstStart();
        PostFullActivity activity = openPost("postId", "30", "Photo editing");
        WebView webView = (WebView) activity.findViewById(R.id.webView1);
        // the post's link to City council, as the WebView resolves it against the page's base
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        // The capture group takes the href value that contains city-council.
        Matcher href = Pattern.compile("href=\"([^\"]*city-council[^\"]*)\"").matcher(page.data);
        assertTrue(href.find());
        // java.net.URI resolves a relative href against the page's base URL, as the WebView would,
        // giving the absolute link.
        String link = URI.create(page.baseUrl).resolve(href.group(1)).toString();
        assertEquals(server.getSiteUrl() + "2026/01/city-council/", link);
        // The WebView client is called directly; a link on the site's own domain starts
        // PostFullActivity with the link as postUrl.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        Intent byUrl = nextStartedActivity();
        assertEquals(PostFullActivity.class.getName(), byUrl.getComponent().getClassName());
        assertEquals(link, byUrl.getStringExtra("postUrl"));
        // Opening that URL loads the same post by its address.
        openPost("postUrl", link, "City council");

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.wikipedia.org/");
        Intent other = nextStartedActivity();
        // A link to another domain starts BrowserActivity and passes the address as url.
        assertEquals(BrowserActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("https://www.wikipedia.org/", other.getStringExtra("url"));
    }

    @Test
    public void unknownUrlOpensTheBrowserWithIt() {
        firstStart();
        String link = server.getSiteUrl() + "no/such/post/";
        PostFullActivity activity = openPost("postUrl", link, null);
        // For a URL on the site that has no post, the post screen finishes and the browser loads
        // that URL.
        BrowserActivity browser = device.runUntilShown(BrowserActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(link, shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void failedRequestShowsTheNoConnectionSnackbar() throws Exception {
        firstStart();
        // The home screen has already loaded from the real server, so only requests made after
        // this point fail.
        pointAtClosedPort();
        PostFullActivity activity = openPost("postId", "1", null);
        runUntilShowing(activity, "No internet connection");
        // the menu of a post that has not loaded does nothing
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_bookmark));
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_comment));
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_share));
        // With no post loaded, bookmark, comment and share start nothing, so the queue is empty.
        assertNull(nextStartedActivity());
    }

    @Test
    public void newIntentShowsItsOwnPostAndKeepsTheOneShownBefore() {
        firstStart();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostFullActivity.class);
        // setup runs create, start and resume; newIntent then hands the second intent to the same
        // instance.
        ActivityController<PostFullActivity> controller = Robolectric.buildActivity(PostFullActivity.class, intent.putExtra("postId", "30")).setup();
        runUntilShowing(controller.get(), "Photo editing");
        controller.newIntent(new Intent(intent).putExtra("postId", "1"));
        runUntilShowing(controller.get(), "City council");
        assertEquals("Photo editing", stored("30").getTitle());
        // Both posts are stored, each with its own title.
        assertEquals("City council", stored("1").getTitle());
    }

    @Test
    public void bookmarkTogglesIsStoredAndShownOnReopening() {
        MainActivity main = firstStart();
        PostFullActivity activity = openPost("postId", "30", "Photo editing");
        MenuItem bookmark = menuItem(activity, R.id.action_bookmark);
        activity.onOptionsItemSelected(bookmark);
        assertTrue(stored("30").isBookmarked());
        assertNotNull(bookmark.getIcon().getColorFilter());
        runUntilShowing(activity, "Post bookmarked");
        // the next snackbar is shown once this one has gone
        final PostFullActivity bookmarked = activity;
        // The next snackbar is expected only after this one is gone, so the wait lasts until its
        // text disappears.
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return !texts(bookmarked).contains("Post bookmarked");
            }
        });

        activity = openPost("postId", "30", "Photo editing");
        device.step();
        assertNotNull(menuItem(activity, R.id.action_bookmark).getIcon().getColorFilter());
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_bookmark));
        assertFalse(stored("30").isBookmarked());
        runUntilShowing(activity, "Bookmark removed");

        activity.onOptionsItemSelected(menuItem(activity, R.id.action_bookmark));
        assertTrue(stored("30").isBookmarked());
        // Clearing bookmarks from the main menu also clears this post's stored flag.
        shadowOf(main).clickMenuItem(R.id.action_clear_bookmarks);
        assertFalse(stored("30").isBookmarked());
    }

    @Test
    public void shareOffersTheTitleAndUrl() {
        firstStart();
        PostFullActivity activity = openPost("postId", "30", "Photo editing");
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a newline, then the post's URL.
        assertEquals("Photo editing\n" + server.getSiteUrl() + "2026/11/photo-editing/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void commentsLoadThePostsCommentsPageAndRefresh() {
        firstStart();
        PostFullActivity activity = openPost("postId", "30", "Photo editing");
        shadowOf(activity).clickMenuItem(R.id.action_comment);
        Intent intent = nextStartedActivity();
        CommentsActivity comments = (CommentsActivity) device.open(intent);
        WebView webView = (WebView) comments.findViewById(R.id.commentsView);
        // The comments page gets the post's URL, encoded with Uri.encode, as its url query
        // parameter.
        assertEquals("https://comments.example/tmp/wptoblog/fb_comments.php?url=" + Uri.encode(server.getSiteUrl() + "2026/11/photo-editing/"),
                shadowOf(webView).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        shadowOf(comments).clickMenuItem(R.id.action_refresh);
        // The refresh item reloads the WebView once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        CommentsActivity withoutUrl = (CommentsActivity) device.open(new Intent(comments, CommentsActivity.class));
        // Started without the post's URL, the comments activity finishes at once.
        assertTrue(withoutUrl.isFinishing());
    }

    @Test
    public void interstitialIsAskedForOnlyOnceItsIntervalHasPassed() {
        firstStart();
        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        // The stored time is 5 s short of a full interval, so after 100 steps it must be
        // unchanged.
        Prefs.with(app).setInterstitialTime(now - Config.INTERSTITIAL_INTERVAL + 5);
        openPost("postId", "30", "Photo editing");
        for (int i = 0; i < 100; i++) {
            device.step();
        }
        assertEquals(now - Config.INTERSTITIAL_INTERVAL + 5, (long) Prefs.with(app).getInterstitialTime());

        // Exactly one interval ago counts as passed, so the stored time is updated to the current
        // time or later.
        Prefs.with(app).setInterstitialTime(now - Config.INTERSTITIAL_INTERVAL);
        openPost("postId", "30", "Photo editing");
        final Prefs prefs = Prefs.with(app);
        final long before = now;
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return prefs.getInterstitialTime() >= before;
            }
        });
    }

    @Test
    public void utilsRules() {
        firstStart();
        assertTrue(Utils.isSameDomain(server.getSiteUrl() + "2026/01/city-council/"));
        assertFalse(Utils.isSameDomain("https://www.wikipedia.org/"));

        // A date-time string is formatted as month, day and year, and text that cannot be parsed
        // comes back as it is.
        assertEquals("May 3, 2026", Utils.getTimeStampOn("2026-05-03 10:15:00"));
        assertEquals("yesterday", Utils.getTimeStampOn("yesterday"));

        Context app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis() / 1000;
        Prefs.with(app).setInterstitialTime(now - Config.INTERSTITIAL_INTERVAL);
        // The timeout is true at exactly one interval and false 2 s short of it, so the boundary
        // counts as passed.
        assertTrue(Utils.isInterstitialTimeout());
        Prefs.with(app).setInterstitialTime(now - Config.INTERSTITIAL_INTERVAL + 2);
        assertFalse(Utils.isInterstitialTimeout());
    }
}
