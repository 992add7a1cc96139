package com.cybeto.blog;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cybeto.blog.activity.MainActivity;
import com.cybeto.blog.activity.SearchActivity;
import com.cybeto.blog.app.Config;
import com.cybeto.blog.database.AppContentProvider;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.fragment.AboutUsFragment;
import com.cybeto.blog.fragment.PrivacyFragment;
import com.cybeto.blog.network.model.Post;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import host.Device;

import static com.cybeto.blog.HomeScreenTest.nextStartedActivity;
import static com.cybeto.blog.HomeScreenTest.row;
import static com.cybeto.blog.HomeScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// search, About us and Privacy policy
public class SearchAndPagesTest extends AppTestCase {

    /**
     * the intent the search manager gives the search screen
     */
    private static Intent searchIntent(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        return intent;
    }

    private SearchActivity search(String query) {
        return (SearchActivity) device.open(searchIntent(query));
    }

    @Test
    public void searchFromTheMainScreenListsMatchesAndOpensOne() {
        MainActivity main = firstStart();
        SearchView searchView = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        // submitting the query starts the search screen with it
        searchView.setQuery("salad", true);
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("salad", intent.getStringExtra(SearchManager.QUERY));

        SearchActivity activity = (SearchActivity) device.open(intent);
        assertEquals("Search: salad", activity.getSupportActionBar().getTitle().toString());
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                // exactly one result, laid out, before its row is read
                return list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null;
            }
        });
        assertEquals("Summer salads", ((TextView) row(list, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Dana Levi", ((TextView) row(list, 0).findViewById(R.id.author)).getText().toString());
        tap(list, 0);
        assertEquals("24", nextStartedActivity().getStringExtra("postId"));
    }

    @Test
    public void searchWithoutMatchShowsTheNoResultsMessage() {
        firstStart();
        SearchActivity activity = search("zeppelin");
        final View list = activity.findViewById(R.id.recycler_view);
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return list.getVisibility() == View.GONE;
            }
        });
        // one request for the query, and the list is hidden for the message
        assertEquals(1, requestsTo("/v1/search?query=zeppelin"));
        assertEquals("No results found for zeppelin", ((TextView) activity.findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void failedSearchShowsTheFailedMessage() throws Exception {
        firstStart();
        // the search screen on top is given the next search (singleTop) after one that found posts
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, searchIntent("salad")).setup();
        runUntilShowing(controller.get(), "Summer salads");
        PostTest.pointAtClosedPort();
        // the second search goes to the same activity after the api has been pointed at a closed
        // port
        controller.newIntent(searchIntent("soup"));
        runUntilShowing(controller.get(), "Search failed. Please try again.");
    }

    @Test
    public void pagesShowTheStoredCopyThenTheServersWithTheProgressBarMeanwhile() {
        MainActivity main = firstStart();
        Post stored = new Post();
        stored.setPostId(900);
        stored.setType(2);
        stored.setTitle("About us");
        stored.setContent("<p>The stored about us</p>");
        // the stored page post with id 900 is what About us shows before the server answers
        DatabaseHandler.getInstance(main).insertArticles(Collections.singletonList(stored), false);

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4, false);
        final WebView about = (WebView) page(main, AboutUsFragment.class).findViewById(R.id.webView);
        final WebView privacy = (WebView) page(main, PrivacyFragment.class).findViewById(R.id.webView);
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("The stored about us"));
        final View progress = main.findViewById(R.id.progress_bar);
        // the progress bar shows while the pages are being requested
        assertEquals(View.VISIBLE, progress.getVisibility());

        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                // privacy has loaded nothing at first, and its last load is null until it does
                return shadowOf(about).getLastLoadDataWithBaseURL().data.contains("Kishorim is a small blog")
                        && shadowOf(privacy).getLastLoadDataWithBaseURL() != null
                        && shadowOf(privacy).getLastLoadDataWithBaseURL().data.contains("We keep no personal data")
                        && progress.getVisibility() == View.GONE;
            }
        });
        // the server's copy is wrapped in html with the style block first
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.startsWith("<html><style type='text/css'>body{font-family:sans-serif;"));
        // one row of each type holds the server's text, so the stored copy was replaced and not
        // added to
        assertEquals(1, count(AppContentProvider.URI_ARTICLES, "type = " + Config.TYPE_ABOUT + " AND content LIKE '%Kishorim is a small blog%'"));
        assertEquals(1, count(AppContentProvider.URI_ARTICLES, "type = " + Config.TYPE_PRIVACY + " AND content LIKE '%We keep no personal data%'"));
    }

    @Test
    public void progressBarHidesWhenThePageRequestFails() throws Exception {
        MainActivity main = firstStart();
        PostTest.pointAtClosedPort();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4, false);
        final View progress = main.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return progress.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void answersThatArriveAfterTheHomeScreenIsLeftAreStored() throws Exception {
        firstStart();
        // a blog API that answers once the home screen is gone: no posts, and a page whose id tells which it is
        final CountDownLatch left = new CountDownLatch(1);
        // port 0 lets the system pick a free port; a backlog of 0 leaves the system default
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // every answer waits until the home screen is destroyed
                    left.await();
                    // an empty posts list, so the Latest request stores nothing; a path with
                    // privacy gets id 901, any other 900
                    byte[] body = ("{\"posts\":[],\"id\":" + (exchange.getRequestURI().getPath().contains("privacy") ? 901 : 900)
                            + ",\"title\":\"Page\",\"content\":\"<p>Page</p>\"}").getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } catch (InterruptedException e) {
                    // handle may throw only IOException, so the interrupt is wrapped in one
                    throw new IOException(e);
                } finally {
                    // the exchange is closed even when writing fails, so the app's request is
                    // never left open
                    exchange.close();
                }
            }
        });
        api.start();
        PostTest.pointAt("http://127.0.0.1:" + api.getAddress().getPort() + "/v1/");

        // the Latest tab, then About us and Privacy policy, ask for their posts and pages; the user leaves
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewpager)).setCurrentItem(4, false);
        // the screen is destroyed before the latch opens, so the answers find it gone
        controller.pause().stop().destroy();
        left.countDown();
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return count(AppContentProvider.URI_ARTICLES, "type = " + Config.TYPE_ABOUT + " AND postId = 900") == 1
                        && count(AppContentProvider.URI_ARTICLES, "type = " + Config.TYPE_PRIVACY + " AND postId = 901") == 1;
            }
        });
        // stop(0) ends the server without waiting for exchanges to finish
        api.stop(0);
    }

    private static View page(MainActivity main, Class<? extends Fragment> pageClass) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (pageClass.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        // null when no fragment of the class is attached
        return null;
    }}
