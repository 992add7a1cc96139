/*
 * Searches the blog's remote API for a text query, lists the matching posts and opens a tapped
 * post in full. A search intent, arriving either at creation or through onNewIntent, stores the
 * query, updates the toolbar title and the no-results text, then starts an asynchronous request.
 * The request's callback refills the shared posts list that the adapter received in onCreate, then
 * shows either the list or the message view. Tapping a row looks up the post's categories in the
 * local database so the detail screen can receive the first one.
 */
package com.cybeto.blog.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybeto.blog.R;
import com.cybeto.blog.adapter.SearchAdapter;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.helper.DividerItemDecoration;
import com.cybeto.blog.helper.RecyclerTouchListener;
import com.cybeto.blog.network.model.Category;
import com.cybeto.blog.network.model.Post;
import com.cybeto.blog.network.rest.ApiClient;
import com.cybeto.blog.network.rest.ApiInterface;
import com.cybeto.blog.network.rest.ArticleResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private SearchAdapter mAdapter;
    private TextView txtMsg;
    private String query;
    /**
     * Backing list handed to the adapter in onCreate; it is cleared and refilled in place so the
     * adapter keeps reading the same instance.
     */
    private List<Post> posts;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The query is still null here, so the title shows the search string with its placeholder
        // removed; handleIntent sets the title again once a query arrives.
        setTitle();

        // set up views
        txtMsg = (TextView) findViewById(R.id.msg);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        posts = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), LinearLayoutManager.VERTICAL));


        mAdapter = new SearchAdapter(posts);
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The position indexes posts directly, which matches the rows because the adapter
                // shares this list.
                Post post = posts.get(position);

                List<Category> categories = DatabaseHandler.getInstance(getApplicationContext()).getPostCategories(String.valueOf(post.getPostId()));

                Intent intent = new Intent(SearchActivity.this, PostFullActivity.class);
                intent.putExtra("postId", ""+post.getPostId());
                // Category extras are added only when the database holds at least one category for
                // the post, and only the first one is passed. Ids travel as strings, so post id 42
                // is sent as "42".
                if (categories.size() > 0) {
                    intent.putExtra("category", categories.get(0).getName());
                    intent.putExtra("catId", ""+categories.get(0).getCategoryId());
                }

                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // A launching intent that is not a search leaves the list empty, and no request is made.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent() calls return the new search when
        // this instance is reused rather than recreated.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);
            // The no-results text is prepared up front so it already holds the new query if the
            // result turns out empty.
            displayMsg();
            setTitle();
            search();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreate, acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void search() {
        // The spinner stays visible until one of the two callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);

        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        Call<ArticleResponse> call = apiService.searchPosts(query);
        call.enqueue(new Callback<ArticleResponse>() {
            @Override
            public void onResponse(Call<ArticleResponse> call, Response<ArticleResponse> response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful()) {
                    List<Post> postsList = response.body().getPosts();

                    // An empty result does not clear posts; the earlier items stay in the adapter
                    // but are hidden behind the no-results message.
                    if (postsList.size() > 0) {
                        posts.clear();
                        posts.addAll(postsList);
                        mAdapter.notifyDataSetChanged();

                        recyclerView.setVisibility(View.VISIBLE);
                        txtMsg.setVisibility(View.GONE);
                    } else {
                        displayMsg();
                        recyclerView.setVisibility(View.GONE);
                        txtMsg.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A non-success status is routed into onFailure, so HTTP errors and network
                    // errors show the same failure text. For example, status 500 becomes an
                    // Exception reading "HTTP 500".
                    onFailure(call, new Exception("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<ArticleResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                txtMsg.setText(getString(R.string.failed_search));
                txtMsg.setVisibility(View.VISIBLE);

            }
        });
    }

    private void displayMsg() {
        // Substitutes the query for every _QUERY_ in the string; a query of "cats" puts cats
        // wherever the placeholder appeared.
        txtMsg.setText(getString(R.string.no_results_search_msg).replace("_QUERY_", query));
    }

    private void setTitle() {
        // With no query yet, the placeholder is replaced by an empty string rather than left
        // visible in the title.
        if (!TextUtils.isEmpty(query)) {
            getSupportActionBar().setTitle(getString(R.string.title_activity_search).replace("_QUERY_", query));
        } else {
            getSupportActionBar().setTitle(getString(R.string.title_activity_search).replace("_QUERY_", ""));
        }
    }
}
