/*
 * Robolectric tests of the main screen: the tab titles, the Latest tab's slider and paged list,
 * the posts adapter's view types, a category tab's own request, and the categories dialog that
 * turns the category tabs on and off. They start the app with firstStart and advance its work
 * through device.runUntil and device.step. The helpers wait for loaders and layout first, since
 * they read views only from bound view holders. tap, row and nextStartedActivity are static
 * because PostTest uses them too; tap sends a real down and up pair, so the list's own click
 * handling runs.
 */
package com.cybeto.blog;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.cybeto.blog.activity.MainActivity;
import com.cybeto.blog.activity.PostFullActivity;
import com.cybeto.blog.adapter.CategoriesAdapter;
import com.cybeto.blog.adapter.PostsAdapter;
import com.cybeto.blog.fragment.CategoriesDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the home screen, a category tab and the categories dialog
public class HomeScreenTest extends AppTestCase {

    // a tap at the middle of a list's row, as a finger gives it
    static void tap(RecyclerView list, int position) {
        // The row must already be bound and laid out, because row dereferences the view holder it
        // looks up.
        View row = row(list, position);
        // A row's left and top are measured in its parent, the list, so the point is in the list's
        // own coordinates, which dispatchTouchEvent expects: a row at left 0, width 480, top 200,
        // height 120 is touched at (240, 260).
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down and the up go to the same point 50 ms apart, which the list treats as a short
        // tap and not a drag or a long press; the meta state is 0.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Intent nextStartedActivity() {
        // Each call takes the next intent off the shadow application's queue and returns null once
        // the queue is empty, so a test reads it once for each activity it expects to be started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // the view of the home screen's tab at the index
    static View tab(MainActivity main, int index) {
        // The index is taken as the tab's position, which holds only while the fragment manager
        // lists the tab fragments in tab order; index 0 is Latest.
        return main.getSupportFragmentManager().getFragments().get(index).getView();
    }

    static List<String> tabTitles(MainActivity main) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The titles are read in tab order, so the list printed in the tests shows the order
            // of the tabs as well.
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        return titles;
    }

    void runUntilRows(final RecyclerView list, final int rows) {
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                // The count alone is not enough: the last position must also have a bound holder,
                // so that row() and tap() can reach every row.
                return list.getAdapter().getItemCount() == rows && list.findViewHolderForAdapterPosition(rows - 1) != null;
            }
        });
    }

    // the Latest tab's list of its first page, once the tab's own request has reloaded it: that reload
    // binds the list and its slider anew, and a scroll made while it runs loads no next page
    RecyclerView latestList(MainActivity main) {
        // Loader id 0 of the first tab's fragment; the wait ends once that loader exists and no
        // loader is running, which is when the tab's reload has finished.
        final LoaderManager loaders = main.getSupportFragmentManager().getFragments().get(0).getLoaderManager();
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return loaders.getLoader(0) != null && !loaders.hasRunningLoaders();
            }
        });
        RecyclerView list = (RecyclerView) tab(main, 0).findViewById(R.id.recycler_view);
        // Eleven rows are the header plus the first page of ten posts, as the view types in
        // postsAdapterViewTypesFollowHeaderAndFooter show.
        runUntilRows(list, 11);
        return list;
    }

    @Test
    public void homeShowsLatestPostsUnderTheSliderOfTheNewestFour() {
        MainActivity main = firstStart();
        // Latest comes first, then the active categories, then the two fixed pages.
        assertEquals("[Latest, News, Technology, Travel, About us, Privacy policy]", tabTitles(main).toString());

        View latest = tab(main, 0);
        RecyclerView list = latestList(main);
        // Row 0 is the header, so row 1 holds the first post.
        assertEquals("Old laptops", ((TextView) row(list, 1).findViewById(R.id.title)).getText().toString());

        ViewPager slider = (ViewPager) latest.findViewById(R.id.view_pager);
        LinearLayout dots = (LinearLayout) latest.findViewById(R.id.layoutDots);
        TextSwitcher title = (TextSwitcher) latest.findViewById(R.id.slider_post_tile);
        assertEquals(4, slider.getAdapter().getCount());
        // The slider has four pages and one dot for each of them.
        assertEquals(4, dots.getChildCount());
        // the host's ViewAnimator keeps its own displayed child, so each text the TextSwitcher is given lands in its second child
        assertEquals("Photo editing", ((TextView) title.getChildAt(1)).getText().toString());

        // Moving to page 1 and stepping once makes the title switcher show that page's post and
        // gives dot 1 the current colour while dot 0 loses it.
        slider.setCurrentItem(1);
        device.step();
        assertEquals("Weather warning", ((TextView) title.getChildAt(1)).getText().toString());
        int current = main.getResources().getColor(R.color.dot_current);
        assertEquals(current, ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        assertTrue(current != ((TextView) dots.getChildAt(0)).getCurrentTextColor());

        title.performClick();
        // Clicking the title opens the post the slider shows, with its post id passed as a string
        // extra.
        assertEquals("29", nextStartedActivity().getStringExtra("postId"));
        slider.getChildAt(0).performClick();
        // Clicking the slider's first page also starts PostFullActivity.
        assertEquals(PostFullActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        tap(list, 1);
        Intent open = nextStartedActivity();
        // Tapping row 1, the first post, passes the post id, the tab's name and catId "-1", all as
        // strings.
        assertEquals("26", open.getStringExtra("postId"));
        assertEquals("Latest", open.getStringExtra("category"));
        assertEquals("-1", open.getStringExtra("catId"));
    }

    @Test
    public void reachingTheBottomShowsTheNextPageFromTheStore() {
        MainActivity main = firstStart();
        RecyclerView list = latestList(main);
        PostsAdapter adapter = (PostsAdapter) list.getAdapter();
        // A one-element array lets the anonymous listener set a flag that the test reads
        // afterwards, because Java lambdas and inner classes can capture only effectively final
        // locals.
        final boolean[] loadMore = {false};
        adapter.setOnLoadMoreListener(new PostsAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore[0] = true;
            }
        });
        adapter.setLoaded();

        NestedScrollView scroll = (NestedScrollView) tab(main, 0).findViewById(R.id.nested_scrollview);
        // The scroll puts the list's bottom at the scroll view's bottom: with a list bottom of
        // 3000 and a view height of 800 it scrolls to 2200.
        scroll.scrollTo(0, list.getBottom() - scroll.getHeight());
        // The footer loader is switched on during the scroll call itself, before any further step
        // runs.
        assertTrue(adapter.isFooterLoaderEnabled);
        // 17 rows are the eleven of the first page plus six more posts from the store, and once
        // they are shown the footer is off again.
        runUntilRows(list, 17);
        assertFalse(adapter.isFooterLoaderEnabled);
        // the adapter's listener hears that the last row is shown
        assertTrue(loadMore[0]);
    }

    @Test
    public void postsAdapterViewTypesFollowHeaderAndFooter() {
        MainActivity main = firstStart();
        RecyclerView list = latestList(main);
        PostsAdapter adapter = (PostsAdapter) list.getAdapter();

        assertEquals(11, adapter.getItemCount());
        // View type 2 is the header, 1 a post and 0 the footer loader.
        assertEquals(2, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(10));
        adapter.enableFooterLoader();
        // Each of the header and the footer adds one to the count: 10 posts plus the header plus
        // the footer gives 12, and with the footer at position 11 the last post stays at 10.
        assertEquals(12, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(10));
        assertEquals(0, adapter.getItemViewType(11));
        // The flag is set directly with no change notice; only the count and the types are
        // checked, not the list on screen.
        adapter.isHeaderEnabled = false;
        assertEquals(11, adapter.getItemCount());
        // With no header, position 0 is already a post and the count drops to 11; disabling the
        // footer as well leaves the 10 posts.
        assertEquals(1, adapter.getItemViewType(0));
        adapter.disableFooterLoader();
        assertEquals(10, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(9));
    }

    @Test
    public void categoryTabShowsThePostsItsOwnRequestFetched() {
        MainActivity main = firstStart();
        // the Latest tab shows its next page; the page of a tab is its own
        RecyclerView latest = latestList(main);
        NestedScrollView scroll = (NestedScrollView) tab(main, 0).findViewById(R.id.nested_scrollview);
        scroll.scrollTo(0, latest.getBottom() - scroll.getHeight());
        // Latest's next page is loaded first, so Travel showing its own post below means a tab
        // does not reuse another tab's loaded page.
        runUntilRows(latest, 17);

        // a tap on Travel, two tabs away from Latest
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(3).performClick();
        device.step();

        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The view of the pager's item at position 3, the Travel tab, is waited on until it lists
        // the post.
        final View travel = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(3).getView();
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                return texts(travel).contains("Desert hikes");
            }
        });
        // Exactly one request for page 1 of 20 posts of category 3 reached the server, so the tab
        // fetched its posts once.
        assertEquals(1, requestsTo("/v1/posts?page=1&count=20&category_id=3"));
    }

    @Test
    public void categoriesDialogTogglesACategoryAndTheTabsFollow() {
        MainActivity main = firstStart();
        CategoriesDialog dialog = openCategories(main);
        final RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.recycler_view);
        assertEquals("[Food, News, Technology, Travel]", names(list).toString());
        // The states follow the names: Food is inactive and the three categories shown as tabs are
        // active.
        assertEquals("[false, true, true, true]", states(list).toString());

        // Tapping the Food row turns it on, and the wait lasts until the checkbox shows it.
        tap(list, 0);
        runUntilStates(list, "[true, true, true, true]");
        dialog.getView().findViewById(R.id.done).performClick();
        device.step();
        // After Done, Food takes its place in the tabs between Latest and News, in the same order
        // as the dialog's list.
        assertEquals("[Latest, Food, News, Technology, Travel, About us, Privacy policy]", tabTitles(main).toString());
    }

    @Test
    public void categoriesDialogCheckBoxSetsAll() {
        MainActivity main = firstStart();
        CategoriesDialog dialog = openCategories(main);
        final RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.recycler_view);

        CheckBox all = (CheckBox) dialog.getView().findViewById(R.id.toggle_categories);
        // Checking and then unchecking the box leaves every category off, so only Latest and the
        // two fixed pages remain as tabs.
        all.setChecked(true);
        all.setChecked(false);
        runUntilStates(list, "[false, false, false, false]");
        dialog.getView().findViewById(R.id.done).performClick();
        device.step();
        assertEquals("[Latest, About us, Privacy policy]", tabTitles(main).toString());
    }

    // the dialog from the main menu, once its loader has delivered the categories
    private CategoriesDialog openCategories(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_categories);
        // The transactions are run at once so that the dialog fragment is attached and can be
        // found by its tag, "categories".
        main.getSupportFragmentManager().executePendingTransactions();
        CategoriesDialog dialog = (CategoriesDialog) main.getSupportFragmentManager().findFragmentByTag("categories");
        final RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.recycler_view);
        // The cursor the adapter starts with is kept, so that the wait can tell when the loader
        // has handed over a new one.
        final Cursor first = ((CategoriesAdapter) list.getAdapter()).getCursor();
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                // Position 3 is the fourth and last category row; it must be bound before names()
                // and states() read every row.
                return ((CategoriesAdapter) list.getAdapter()).getCursor() != first && list.findViewHolderForAdapterPosition(3) != null;
            }
        });
        return dialog;
    }

    // the row shown at the position, leaving out those on their way out
    static View row(RecyclerView list, int position) {
        // The holder lookup returns null for a row that is not bound, so this throws unless the
        // row is laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The names come from the bound row views, not from the adapter's data, so they show
            // what the dialog displays.
            names.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private void runUntilStates(final RecyclerView list, final String states) {
        device.runUntil(new Device.Condition() {
            @Override
            public boolean met() {
                // The states are compared as the printed list, e.g. "[true, true, true, true]".
                return states(list).toString().equals(states);
            }
        });
    }

    private static List<Boolean> states(RecyclerView list) {
        List<Boolean> states = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row's checkbox state is read in list order, matching the order names() returns.
            states.add(((CheckBox) row(list, i).findViewById(R.id.is_active)).isChecked());
        }
        return states;
    }
}
