/*
 * Shows one blog post in full: title, author, time, header image, the HTML body in a WebView, and
 * a horizontal list of related posts read from the local database. The post is named by a "postId"
 * or "postUrl" extra. Any cached copy found through the content provider is rendered first, then
 * the post is fetched from the API, merged into the cached Post and the database, and rendered
 * again. The shared field post is null until one of these loads succeeds, and the bookmark,
 * comment and share actions act only once it is set. Links in the body open either another
 * instance of this activity or BrowserActivity, and onNewIntent repeats both loads for the new
 * post.
 */
package com.cybeto.blog.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybeto.blog.R;
import com.cybeto.blog.adapter.RelatedPostsAdapter;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.database.AppContentProvider;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.helper.MyWebChromeClient;
import com.cybeto.blog.helper.Prefs;
import com.cybeto.blog.helper.RecyclerTouchListener;
import com.cybeto.blog.helper.Utils;
import com.cybeto.blog.network.model.AppConfig;
import com.cybeto.blog.network.model.Category;
import com.cybeto.blog.network.model.Post;
import com.cybeto.blog.network.rest.ApiClient;
import com.cybeto.blog.network.rest.ApiInterface;
import com.bumptech.glide.Glide;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PostFullActivity extends AppCompatActivity {

    private TextView txtPostTitle, txtAuthor, txtTimeStamp, txtRelatedArticles;
    private WebView webView;

    /**
     * toolbarTitle comes from the "category" extra and is shown only while the app bar is fully
     * collapsed; postId takes priority over postUrl in both loads.
     */
    private String toolbarTitle, postId, postUrl;

    /**
     * Backing list of mAdapterRelatedPosts; it is cleared and refilled in place so the adapter
     * keeps the same list object.
     */
    private List<Post> relatedPosts;

    private RecyclerView recyclerViewRelated;
    private RelatedPostsAdapter mAdapterRelatedPosts;

    /**
     * Current post: null until the local or the remote load fills it, and reset to null in
     * onNewIntent.
     */
    private Post post;
    /**
     * x position of the last single-finger down event, reused to pin the x of later move, cancel
     * and up events.
     */
    private float m_downX;

    private ProgressBar progressBar;
    private CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_full);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbarTitle = getIntent().getStringExtra("category");
        postId = getIntent().getStringExtra("postId");
        postUrl = getIntent().getStringExtra("postUrl");

        // At least one of the two extras is required; with neither there is nothing to look the
        // post up by.
        if (TextUtils.isEmpty(postId) && TextUtils.isEmpty(postUrl)) {
            finish();
        } else {

            txtPostTitle = (TextView) findViewById(R.id.title);
            txtRelatedArticles = (TextView) findViewById(R.id.lbl_related_articles);
            txtAuthor = (TextView) findViewById(R.id.author);
            txtTimeStamp = (TextView) findViewById(R.id.timestamp);
            webView = (WebView) findViewById(R.id.webView1);
            coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_content);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);

            recyclerViewRelated = (RecyclerView) findViewById(R.id.recycler_view_related_posts);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            recyclerViewRelated.setLayoutManager(mLayoutManager);
            recyclerViewRelated.setHasFixedSize(true);
            recyclerViewRelated.setItemAnimator(new DefaultItemAnimator());
            recyclerViewRelated.setNestedScrollingEnabled(false);
            relatedPosts = new ArrayList<>();
            mAdapterRelatedPosts = new RelatedPostsAdapter(relatedPosts);
            recyclerViewRelated.setAdapter(mAdapterRelatedPosts);

            recyclerViewRelated.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerViewRelated, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // position indexes relatedPosts, which prepareRelatedPosts keeps in step with
                    // the adapter through notifyDataSetChanged.
                    Post post = relatedPosts.get(position);
                    List<Category> categories = DatabaseHandler.getInstance(getApplicationContext()).getPostCategories(String.valueOf(post.getPostId()));
                    // sending category id to fullscreen activity to display the related articles
                    Intent intent = new Intent(PostFullActivity.this, PostFullActivity.class);
                    intent.putExtra("postId", "" + post.getPostId());
                    // The category extras are added only when the database has a category for the
                    // post, and only the first category is used.
                    if (categories.size() > 0) {
                        intent.putExtra("category", categories.get(0).getName());
                        intent.putExtra("catId", "" + categories.get(0).getCategoryId());
                    }
                    startActivity(intent);
                }

                @Override
                public void onLongClick(View view, int position) {

                }
            }));
            initWebView();
            initCollapsingToolbar();
            // The local load runs first so a cached copy appears at once; the remote load then
            // refreshes it, so renderPost may run twice.
            loadLocalPost();
            loadRemotePost();

            if (Utils.isInterstitialTimeout()) {
                MyApplication.getAdManager().showInterstitial();
            }
        }

    }


    private void initWebView() {
        webView.setWebChromeClient(new MyWebChromeClient(PostFullActivity.this));
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // same domain, open fullscreen activity if it is a post
                if (Utils.isSameDomain(url)) {
                    // Same-domain links open a new PostFullActivity that looks the post up by URL;
                    // other links go to BrowserActivity. Returning true keeps this WebView from
                    // navigating in both cases.
                    Intent myIntent = new Intent(PostFullActivity.this, PostFullActivity.class);
                    myIntent.putExtra("postUrl", url);
                    startActivity(myIntent);
                } else {
                    openExternalBrowser(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        // The cache and history are cleared before any content is loaded into this WebView.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        // single touches are pinned to the down x position; multi-touch events are consumed
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With one pointer the event is passed on (false) but with x replaced, so a drag
                // scrolls only vertically; for example, a down at x=120 followed by a move to
                // x=300 reaches the WebView as x=120. With two or more pointers, returning true
                // swallows the event, which blocks pinch gestures.
                if(event.getPointerCount() <= 1) {
                    switch(event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            m_downX = event.getX();
                            break;
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            event.setLocation(m_downX, event.getY());
                            break;
                    }
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Fills the related list with posts that share this post's categories, then removes the
     * current post from it by id before notifying the adapter.
     */
    private void prepareRelatedPosts() {
        if (post != null) {
            List<Category> postCategories = DatabaseHandler.getInstance(this).getPostCategories(String.valueOf(post.getPostId()));
            relatedPosts.clear();
            relatedPosts.addAll(DatabaseHandler.getInstance(this).getRelatedArticles(postCategories));
            if (relatedPosts.size() > 0) {
                txtRelatedArticles.setVisibility(View.VISIBLE);
                // removing currently viewing post from list
                Iterator<Post> iter = relatedPosts.iterator();
                while (iter.hasNext()) {
                    Post post = iter.next();
                    // this.post is the field; the loop variable post shadows it.
                    if (this.post.getPostId() == post.getPostId())
                        iter.remove();
                }
            } else {
                txtRelatedArticles.setVisibility(View.GONE);
            }
            mAdapterRelatedPosts.notifyDataSetChanged();
        }
    }

    private void loadLocalPost() {
        Cursor c = null;
        if (!TextUtils.isEmpty(postId)) {
            c = getContentResolver().query(AppContentProvider.URI_ARTICLES, Post.FIELDS, "postId = ?", new String[]{postId}, null);

        } else {
            String path = null;
            try {
                URL url = new URL(postUrl);
                path = url.getPath();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(path))
                c = getContentResolver().query(AppContentProvider.URI_ARTICLES, Post.FIELDS, "url like ?", new String[]{"%" + path + "%"}, null);
        }

        if (c != null && c.moveToFirst()) {
            post = new Post(c);
            renderPost();
        }
        // The cursor is closed whether or not a row was found.
        if (c != null) {
            c.close();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        toolbarTitle = intent.getStringExtra("category");
        postId = intent.getStringExtra("postId");
        postUrl = intent.getStringExtra("postUrl");
        post = null;
        loadLocalPost();
        loadRemotePost();

    }

    /**
     * Shared by the local and remote loads; invalidateOptionsMenu redraws the bookmark tint now
     * that the post is known.
     */
    private void renderPost() {
        if (post != null) {
            MyApplication.getInstance().trackScreenView(post.getTitle());
            // render post image
            if (post.getImage() != null && !TextUtils.isEmpty(post.getImage().getLarge())) {
                try {
                    // Loaded through the application context; any exception thrown here is
                    // swallowed and the backdrop is left as it was.
                    Glide.with(MyApplication.getInstance().getApplicationContext()).load(post.getImage().getLarge()).asBitmap().fitCenter()
                            .into(((ImageView) findViewById(R.id.backdrop)));

                } catch (Exception e) {
                }
            }

            txtPostTitle.setText(Html.fromHtml(post.getTitle()));
            txtAuthor.setText(post.getAuthor());
            txtTimeStamp.setText(Utils.getTimeStampOn(post.getTimestamp()));
            displayPostContent(post.getContent());
            invalidateOptionsMenu();
            prepareRelatedPosts();
        }
    }

    private void displayPostContent(String dataWebView) {

        if (!TextUtils.isEmpty(dataWebView)) {
            AppConfig appConfig = Prefs.with(this).getAppConfig();
            String heading = "<style type='text/css'>" + appConfig.getCss();

            // Masking with 0x00ffffff drops the alpha byte so %06X prints exactly six hex digits;
            // for example 0xFF303F9F becomes "#303F9F".
            int color = 0x00ffffff & ContextCompat.getColor(this, R.color.colorPrimaryDark);

            heading = heading + "a{color:" + String.format("#%06X", color) + "}</style>";
            dataWebView = "<html>" + heading + "<body'>"
                    + post.getContent() + "</body></Html>";

            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(false);
            // The asset base URL makes relative references in the HTML resolve against the app's
            // assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", dataWebView, "text/html", "utf-8", null);
        }
    }

    /**
     * Shows the progress bar until the page finishes loading or the call fails, and requests by
     * postId when present, otherwise by postUrl.
     */
    private void loadRemotePost() {
        progressBar.setVisibility(View.VISIBLE);
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        Call<Post> call;
        if (!TextUtils.isEmpty(postId))
            call = apiService.getFullPost(postId);
        else
            call = apiService.getFullPostByUrl(postUrl);
        call.enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                if (response.isSuccessful()) {
                    Post p = response.body();
                    if (p != null) {
                        // With a cached post, only the displayed fields are overwritten and the
                        // row is updated, so local fields such as the bookmark flag are kept;
                        // otherwise the response becomes the post and is inserted.
                        if (post != null) {
                            post.setTitle(p.getTitle());
                            post.setAuthor(p.getAuthor());
                            post.setContent(p.getContent());
                            post.setTimestamp(p.getTimestamp());
                            post.setImage(p.getImage());
                            DatabaseHandler.getInstance(getApplicationContext()).updatePost(post);
                        } else {
                            post = p;
                            DatabaseHandler.getInstance(getApplicationContext()).insertArticles(Arrays.asList(post), true);
                        }
                        renderPost();
                    } else {
                        // A successful response with an empty body hands the address to
                        // BrowserActivity and closes this screen.
                        openExternalBrowser(postUrl);
                        finish();
                    }

                } else {
                    // Non-success HTTP codes go through the same failure path, which shows the
                    // no-connection snackbar.
                    onFailure(call, new Exception("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                Utils.snack(coordinatorLayout, getString(R.string.no_internet_connection), getString(R.string.dismiss));
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    private void openExternalBrowser(String url) {
        Intent i = new Intent(PostFullActivity.this, BrowserActivity.class);
        i.putExtra("url", url);
        startActivity(i);
    }

    /**
     * The title is a single space while the bar is expanded, so nothing is visible, and becomes
     * toolbarTitle only when the bar is fully collapsed.
     */
    private void initCollapsingToolbar() {
        final CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbar.setTitle(" ");
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.setExpanded(true);

        // hiding & showing the title when toolbar expanded & collapsed
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isShow = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The total scroll range is read on the first callback and cached in scrollRange
                // from then on.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 when expanded to -scrollRange when collapsed; with a
                // range of 300, an offset of -300 sums to 0 and shows the title. isShow makes the
                // blank title be set only once when the bar leaves the collapsed state.
                if (scrollRange + verticalOffset == 0) {
                    collapsingToolbar.setTitle(toolbarTitle);
                    isShow = true;
                } else if (isShow) {
                    collapsingToolbar.setTitle(" ");
                    isShow = false;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.full_post, menu);
        // The first menu item is tinted as the bookmark icon; the accent colour is used unless it
        // equals white, the unbookmarked tint, in which case the fallback colour is used.
        if (post != null && post.isBookmarked()) {
            int color = ContextCompat.getColor(this, R.color.colorAccent);
            int white = ContextCompat.getColor(this, android.R.color.white);
            if (color != white) {
                tintMenuIcon(menu.getItem(0), R.color.colorAccent);
            } else {
                tintMenuIcon(menu.getItem(0), R.color.color_bookmark_fallback);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else if (post != null && item.getItemId() == R.id.action_bookmark) {
            if (!post.isBookmarked()) {
                int color = ContextCompat.getColor(this, R.color.colorAccent);
                int white = ContextCompat.getColor(this, android.R.color.white);
                if (color != white) {
                    tintMenuIcon(item, R.color.colorAccent);
                } else {
                    tintMenuIcon(item, R.color.color_bookmark_fallback);
                }
                bookmarkPost(true);
                Utils.snack(coordinatorLayout, getString(R.string.bookmark_added), getString(R.string.dismiss));
            } else {
                tintMenuIcon(item, android.R.color.white);
                bookmarkPost(false);
                Utils.snack(coordinatorLayout, getString(R.string.bookmark_removed), getString(R.string.dismiss), true);
            }
            ret = true;
        } else if (post != null && item.getItemId() == R.id.action_comment) {
            Intent myIntent = new Intent(PostFullActivity.this, CommentsActivity.class);
            myIntent.putExtra("url", post.getUrl());
            startActivity(myIntent);
            ret = true;
        } else if (post != null && item.getItemId() == R.id.action_share) {
            // Html.fromHtml turns the HTML title into plain text before it is joined with the post
            // URL.
            String message = Html.fromHtml(post.getTitle()) + "\n" + post.getUrl();
            Utils.showShareWidget(this, message);
            ret = true;
        }
        // ret stays false for unmatched items, and for every item except home while post is null,
        // so those reach the superclass.
        return ret || super.onOptionsItemSelected(item);
    }

    /**
     * Changes the in-memory flag and writes the whole post back to the database; it does nothing
     * while post is null.
     */
    private void bookmarkPost(boolean isBookmarked) {
        if (post != null) {
            post.setBookmarked(isBookmarked);
            DatabaseHandler.getInstance(this).updatePost(post);
        }
    }

    private void tintMenuIcon(MenuItem item, int color) {
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            // If we don't mutate the drawable, then all drawable's with this id will have a color
            // filter applied to it.
            drawable.mutate();
            // color is a resource id resolved here; SRC_ATOP keeps the icon's shape and replaces
            // its colour.
            drawable.setColorFilter(ContextCompat.getColor(this, color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
