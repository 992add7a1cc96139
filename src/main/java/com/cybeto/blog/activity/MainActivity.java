/*
 * Builds the home screen: a toolbar and a tabbed pager whose pages are the latest posts, one post
 * list per active category read from the content provider, then the about and privacy pages. On
 * creation it also starts the background sync service, loads the banner ad and runs a rate-limited
 * update check that may show a snackbar. The options menu sends submitted queries to
 * SearchActivity, clears bookmarks, or opens the categories dialog; when that dialog reports a
 * change, the pager is rebuilt from the database. The progress bar sits in a static field that
 * onCreate sets, so other code can call showProgress and hideProgress without an instance; both do
 * nothing before the first onCreate.
 */
package com.cybeto.blog.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.cybeto.blog.R;
import com.cybeto.blog.app.Config;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.database.AppContentProvider;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.fragment.AboutUsFragment;
import com.cybeto.blog.fragment.CategoriesDialog;
import com.cybeto.blog.fragment.PostListFragment;
import com.cybeto.blog.fragment.PrivacyFragment;
import com.cybeto.blog.helper.Prefs;
import com.cybeto.blog.helper.Utils;
import com.cybeto.blog.network.model.AppUpdate;
import com.cybeto.blog.network.model.Category;
import com.cybeto.blog.network.rest.ApiClient;
import com.cybeto.blog.network.rest.ApiInterface;
import com.cybeto.blog.service.SyncService;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements AboutUsFragment.OnFragmentInteractionListener,
        PrivacyFragment.OnFragmentInteractionListener {

    /**
     * Holds the bar from the most recent onCreate, and stays null until one has run, which is why
     * showProgress and hideProgress check it.
     */
    private static ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Must come after viewPager and tabLayout are assigned, since setupViewPager uses both.
        setupViewPager();

        // syncing the older posts in the background
        startService(new Intent(this, SyncService.class));

        MyApplication.getAdManager().loadBannerAd(findViewById(R.id.ad_view));
        checkAppUpdate();
    }

    // a tab of the latest posts, one per active category, then the about us and privacy pages
    private void setupViewPager() {
        // A new adapter is made on every call, so a second call (after the categories dialog)
        // replaces all tabs instead of appending to the old ones.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The latest tab passes -1 where each category tab passes its category id.
        adapter.addFragment(PostListFragment.newInstance(-1, getString(R.string.tab_latest)), getString(R.string.tab_latest));

        // Only rows with is_active = 1 are read, sorted by name, so the category tabs follow the
        // latest tab in name order; a null cursor leaves only the latest, about and privacy tabs.
        Cursor cursor = getContentResolver().query(AppContentProvider.URI_CATEGORIES, Category.FIELDS, "is_active = ?", new String[]{"1"}, "name asc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Category category = new Category(cursor);
                adapter.addFragment(PostListFragment.newInstance(category.getCategoryId(), category.getName()), category.getName());
            }
            // Closed only after the loop, because each Category is built from the cursor's current
            // row.
            cursor.close();
        }

        adapter.addFragment(AboutUsFragment.newInstance(null, null), getString(R.string.title_activity_about_us));
        adapter.addFragment(PrivacyFragment.newInstance(null, null), getString(R.string.title_activity_privacy));
        viewPager.setAdapter(adapter);
        // The tab labels come from ViewPagerAdapter.getPageTitle, in the order addFragment was
        // called.
        tabLayout.setupWithViewPager(viewPager);
    }

    // asking for a newer version at most every INTERSTITIAL_UPDATE_CHECK seconds
    private void checkAppUpdate() {
        long now = System.currentTimeMillis() / 1000;
        if (now - Prefs.with(this).getUpdateCheckRequestTime() < Config.INTERSTITIAL_UPDATE_CHECK) {
            return;
        }
        // Stored before the request is made, so a failed or unanswered request still counts, and
        // the next attempt waits a full interval.
        Prefs.with(this).setUpdateCheckRequestTime(now);

        int versionCode;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Without the installed version code there is nothing to compare, so no request is
            // sent.
            return;
        }

        Call<AppUpdate> call = ApiClient.getClient().create(ApiInterface.class).checkAppUpdate(versionCode);
        call.enqueue(new Callback<AppUpdate>() {
            @Override
            public void onResponse(Call<AppUpdate> call, Response<AppUpdate> response) {
                // Only a successful response whose body says an update is available shows
                // anything; error statuses and onFailure stay silent.
                if (response.isSuccessful() && response.body() != null && response.body().isAvailable()) {
                    // The _VERSION_ placeholder in the string resource is replaced by the version
                    // name the server sent.
                    String message = getString(R.string.new_version_available).replace("_VERSION_", response.body().getNewVersion());
                    Utils.snack(coordinatorLayout, message, getString(R.string.dismiss));
                }
            }

            @Override
            public void onFailure(Call<AppUpdate> call, Throwable t) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to the SearchView's default handling; nothing is
                // searched until submit.
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_categories) {
            CategoriesDialog dialog = new CategoriesDialog();
            dialog.setOnCategoriesDialogListener(new CategoriesDialog.OnCategoriesDialogListener() {
                @Override
                public void onDismissed(boolean isUpdated) {
                    // the category tabs follow the active categories
                    if (isUpdated) {
                        // Only a dialog that reports a change rebuilds the tabs, since rebuilding
                        // recreates every page.
                        setupViewPager();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "categories");
            return true;
        } else if (item.getItemId() == R.id.action_clear_bookmarks) {
            // Clears the bookmarks, then confirms with a long snackbar that has a dismiss action.
            DatabaseHandler.getInstance(this).clearBookMarks();
            Utils.snack(coordinatorLayout, getString(R.string.bookmarks_cleared), getString(R.string.dismiss));
            return true;
        }
        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    public static void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public static void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Empty; the method is only here because both fragment listener interfaces require it.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad resumes after the activity has resumed and is paused before it pauses, so it runs
        // only while the activity is in the foreground.
        MyApplication.getAdManager().resume();
    }

    @Override
    protected void onPause() {
        MyApplication.getAdManager().pause();
        super.onPause();
    }

    /**
     * Two parallel lists: index i in one is the fragment and in the other its tab title.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance stored by addFragment; position must be below getCount.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Both lists grow together so positions stay matched; nothing notifies the pager, so every
         * page is added before setAdapter is called.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
