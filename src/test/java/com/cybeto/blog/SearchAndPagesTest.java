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
import com.cybeto.blog.database.AppContentProvider;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.fragment.AboutUsFragment;
import com.cybeto.blog.fragment.PrivacyFragment;
import com.cybeto.blog.network.model.Post;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import host.Device;

import static com.cybeto.blog.HomeScreenTest.nextStartedActivity;
import static com.cybeto.blog.HomeScreenTest.row;
import static com.cybeto.blog.HomeScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// jobs 10 and 11: search, About us and Privacy policy
public class SearchAndPagesTest extends AppTestCase {

    private SearchActivity search(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        return (SearchActivity) device.open(intent);
    }

    @Test
    public void searchFromTheMainScreenListsMatchesAndOpensOne() {
        MainActivity main = firstStart();
        SearchView searchView = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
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
        assertEquals(1, requestsTo("/v1/search?query=zeppelin"));
        assertEquals("No results found for zeppelin", ((TextView) activity.findViewById(R.id.msg)).getText().toString());
    }

    @Test
    public void failedSearchShowsTheFailedMessage() throws Exception {
        firstStart();
        PostTest.pointAtClosedPort();
        SearchActivity activity = search("salad");
        runUntilShowing(activity, "Search failed. Please try again.");
    }

    @Test
    public void pagesShowTheStoredCopyThenTheServersWithTheProgressBarMeanwhile() {
        MainActivity main = firstStart();
        Post stored = new Post();
        stored.setPostId(900);
        stored.setType(2);
        stored.setTitle("About us");
        stored.setContent("<p>The stored about us</p>");
        DatabaseHandler.getInstance(main).insertArticles(Collections.singletonList(stored), false);

        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(4, false);
        final WebView about = (WebView) page(main, AboutUsFragment.class).findViewById(R.id.webView);
        final WebView privacy = (WebView) page(main, PrivacyFragment.class).findViewById(R.id.webView);
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.contains("The stored about us"));
        final View progress = main.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());

        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return shadowOf(about).getLastLoadDataWithBaseURL().data.contains("Kishorim is a small blog")
                        && shadowOf(privacy).getLastLoadDataWithBaseURL() != null
                        && shadowOf(privacy).getLastLoadDataWithBaseURL().data.contains("We keep no personal data")
                        && progress.getVisibility() == View.GONE;
            }
        });
        assertTrue(shadowOf(about).getLastLoadDataWithBaseURL().data.startsWith("<html><style type='text/css'>body{font-family:sans-serif;"));
        assertEquals(1, count(AppContentProvider.URI_ARTICLES, "type = 2 AND content LIKE '%Kishorim is a small blog%'"));
        assertEquals(1, count(AppContentProvider.URI_ARTICLES, "type = 3 AND content LIKE '%We keep no personal data%'"));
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

    private static View page(MainActivity main, Class<? extends Fragment> pageClass) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (pageClass.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }}
