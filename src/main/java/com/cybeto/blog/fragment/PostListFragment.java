/*
 * Shows a paged list of posts for one category, or for all posts when the id is -1 or 0, read from
 * the local content provider. The first time the fragment is both visible and has a view, it
 * fetches one page from the REST API, stores it, and reruns the local query through a
 * CursorLoader. Scrolling the outer NestedScrollView to the bottom raises page, which widens the
 * local query's LIMIT and reruns it; scrolling does not fetch from the network. isLoading is true
 * from a loader restart until its result arrives, and blocks further queries and paging meanwhile.
 * Ad manager callbacks store the ad state in Prefs, and togglePadding turns that state into bottom
 * padding.
 */
package com.cybeto.blog.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cybeto.blog.R;
import com.cybeto.blog.activity.PostFullActivity;
import com.cybeto.blog.adapter.PostsAdapter;
import com.cybeto.blog.app.Config;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.database.AppContentProvider;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.helper.AdManager;
import com.cybeto.blog.helper.DividerItemDecoration;
import com.cybeto.blog.helper.Prefs;
import com.cybeto.blog.helper.RecyclerTouchListener;
import com.cybeto.blog.helper.ViewUtils;
import com.cybeto.blog.network.model.Post;
import com.cybeto.blog.network.rest.ApiClient;
import com.cybeto.blog.network.rest.ApiInterface;
import com.cybeto.blog.network.rest.ArticleResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PostListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PostListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdManager.AdManagerListener{
    private static final String ARG_CATEGORY_ID = "categoryId";
    private static final String ARG_CATEGORY_NAME = "categoryName";

    private int categoryId;
    private String categoryName;

    private OnFragmentInteractionListener mListener;

    private PostsAdapter mAdapter;
    private Cursor cursor;
    private RecyclerView recyclerView;
    private NestedScrollView nestedScrollView;
    /**
     * Starts at 1. It serves both as the page number sent to the API and as the multiplier for how
     * many local rows are queried.
     */
    private int page = 1;

    /**
     * Set after a successful response or a network failure. A response that is not successful
     * leaves it false, so a later visibility change fetches again.
     */
    private boolean _hasLoadedOnce = false;
    /**
     * Mirrors the last visibility hint, so onCreateView can fetch if the hint arrived before the
     * view existed.
     */
    private boolean isVisibleToUser = false;
    /**
     * True from restartLoader until onLoadFinished. While it is set, loadCursor returns early and
     * the scroll listener does not page.
     */
    private boolean isLoading = false;

    public PostListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param categoryId Parameter 1.
     * @param categoryName Parameter 2.
     * @return A new instance of fragment PostListFragment.
     */
    public static PostListFragment newInstance(int categoryId, String categoryName) {
        PostListFragment fragment = new PostListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CATEGORY_ID, categoryId);
        args.putString(ARG_CATEGORY_NAME, categoryName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // If the argument is missing, getInt returns 0, which the local query treats as all
            // posts.
            categoryId = getArguments().getInt(ARG_CATEGORY_ID);
            categoryName = getArguments().getString(ARG_CATEGORY_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_articles_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        nestedScrollView = (NestedScrollView)view.findViewById(R.id.nested_scrollview);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // Size is not fixed, because the item count grows as pages load.
        recyclerView.setHasFixedSize(false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        // The RecyclerView does not scroll by itself, so the enclosing NestedScrollView does the
        // scrolling, and the bottom check below depends on that.
        recyclerView.setNestedScrollingEnabled(false);

        // A synchronous query with no loader, so the cursor exists before the adapter is built
        // from it.
        loadCursor(false);

        mAdapter = new PostsAdapter(getActivity(), cursor, recyclerView, categoryId, categoryName);
        mAdapter.setLoaded();
        mAdapter.disableFooterLoader();

        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // When the adapter shows a header, position 0 is the header and rows shift by one:
                // position 3 maps to cursor row 2.
                if(!mAdapter.isHeaderEnabled || position != 0) {
                    int p = mAdapter.isHeaderEnabled ? position - 1 : position;
                    if (cursor.moveToPosition(p)) {
                        Post post = new Post(cursor);
                        Intent i = new Intent(getActivity(), PostFullActivity.class);
                        i.putExtra("category", categoryName);
                        // The ids are sent as strings, for example post id 42 becomes "42".
                        i.putExtra("postId", "" +post.getPostId());
                        i.putExtra("catId", "" +categoryId);
                        startActivity(i);
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The last child is the scrolled content. diff is its bottom minus (viewport
                // height + scrollY). For example, a bottom of 2400, a height of 800 and a scrollY
                // of 1600 give 0, which means the end has been reached.
                View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);
                int diff = (view.getBottom() - (nestedScrollView.getHeight() + nestedScrollView
                        .getScrollY()));

                // Reached the bottom: load the next page
                if (diff == 0 && !isLoading) {
                    // The footer spinner stays visible until onLoadFinished disables it.
                    mAdapter.enableFooterLoader();
                    mAdapter.notifyDataSetChanged();
                    // page is raised before the query. With LIMIT offset,count the count is
                    // POSTS_PAGE_LOCAL_SIZE × page, so with a size of 10, page 2 asks for 20 rows
                    // after the skipped slide rows.
                    page = page + 1;
                    loadCursor(true);
                }
            }
        });

        // Set the ad listener
        MyApplication.getAdManager().setAdManagerListener(this);

        // the tab was shown before its view was made
        if (isVisibleToUser && !_hasLoadedOnce) {
            fetchRemotePosts();
        }
        return view;
    }

    /**
     * Does nothing while a reload is pending or while the fragment is detached. With refresh, the
     * loader is restarted and the adapter gets the new cursor in onLoadFinished; without it, the
     * caller hands the cursor to the adapter itself.
     */
    private void loadCursor(boolean refresh){
        if(!isLoading && getActivity() != null) {
            // Ids -1 and 0 query all articles of the post type; any other id queries the
            // category_posts path with a null projection.
            if (categoryId == -1 || categoryId == 0)
                cursor = getActivity().getContentResolver().query(AppContentProvider.URI_ARTICLES, Post.FIELDS, "type=?", new String[]{String.valueOf(Config.TYPE_POST)}, "postId desc LIMIT " + Config.NUMBER_OF_POST_SLIDES + "," + (Config.POSTS_PAGE_LOCAL_SIZE * page));
            else
                cursor = getActivity().getContentResolver().query(Uri.parse("content://com.cybeto.kishorim.provider/category_posts/" + categoryId), null, "type=?", new String[]{String.valueOf(Config.TYPE_POST)}, "postId desc LIMIT " + Config.NUMBER_OF_POST_SLIDES + "," + (Config.POSTS_PAGE_LOCAL_SIZE * page));

            if(refresh) {
                getLoaderManager().restartLoader(0, null, this);
                // Cleared again in onLoadFinished.
                isLoading = true;
            }

            // Padding is reapplied on every load, so the ad state stays reflected.
            togglePadding();


        }
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;
        // A fetch needs a shown view, a true hint and no completed fetch yet; otherwise
        // onCreateView handles the case where the hint came first.
        if (this.isVisible() && isVisibleToUser && !_hasLoadedOnce) {
            fetchRemotePosts();
        }
    }

    private void fetchRemotePosts(){
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);

        Call<ArticleResponse> call;
        // Only -1 uses the call without a category; 0 is passed through as a category id here,
        // although the local query treats 0 as all posts.
        if(categoryId == -1)
            call = apiService.getPosts(page, Config.POSTS_PAGE_SIZE);
        else
            call = apiService.getPosts(page, Config.POSTS_PAGE_SIZE, categoryId);

        call.enqueue(new Callback<ArticleResponse>() {
            @Override
            public void onResponse(Call<ArticleResponse> call, Response<ArticleResponse> response) {
                if (response.isSuccessful()) {
                    List<Post> posts = response.body().getPosts();
                    DatabaseHandler.getInstance(getActivity()).insertArticles(posts, true);
                    mAdapter.setLoaded();
                    // Reloads through the loader so the stored posts appear. This is skipped if a
                    // scroll reload is already pending, because loadCursor returns early while
                    // isLoading is set.
                    loadCursor(true);
                    _hasLoadedOnce = true;

                }
            }

            @Override
            public void onFailure(Call<ArticleResponse> call, Throwable t) {
                // On failure the adapter leaves its loading state and the fetch counts as done, so
                // showing the fragment again does not retry.
                mAdapter.setLoaded();
                mAdapter.notifyDataSetChanged();
                _hasLoadedOnce = true;
            }
        });

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Mirrors loadCursor's queries and reads page when the loader is created, so restartLoader
     * after a page change uses the new LIMIT.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (categoryId == -1 || categoryId == 0)
            return new CursorLoader(getActivity(), AppContentProvider.URI_ARTICLES, Post.FIELDS, "type=?", new String[]{String.valueOf(Config.TYPE_POST)}, "postId desc LIMIT " + Config.NUMBER_OF_POST_SLIDES + "," + (Config.POSTS_PAGE_LOCAL_SIZE * page));
        else
            return new CursorLoader(getActivity(), Uri.parse("content://com.cybeto.kishorim.provider/category_posts/" + categoryId), null, "type=?", new String[]{String.valueOf(Config.TYPE_POST)}, "postId desc LIMIT " + Config.NUMBER_OF_POST_SLIDES + "," + (Config.POSTS_PAGE_LOCAL_SIZE * page));

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        mAdapter.swapCursor(c);
        // Kept in step with the adapter so the click handler reads the rows that are displayed.
        cursor = c;
        // Hides the footer spinner that scroll paging showed.
        mAdapter.disableFooterLoader();
        mAdapter.notifyDataSetChanged();
        isLoading = false;
        togglePadding();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void adLoaded() {
        // The ad state is stored in Prefs because togglePadding reads it from there, not from the
        // callback.
        Prefs.with(getActivity()).setAdLoaded(true);
        togglePadding();
    }

    @Override
    public void adClosed() {
        Prefs.with(getActivity()).setAdLoaded(false);
        togglePadding();
    }

    @Override
    public void adFailed() {
        Prefs.with(getActivity()).setAdLoaded(false);
        togglePadding();
    }

    /**
     * Bottom padding equals Config.adHeight converted from dp to pixels while an ad is loaded, and
     * returns to zero otherwise.
     */
    public void togglePadding(){
        if(Prefs.with(getActivity()).isAdLoaded()){
            recyclerView.setPadding(0, 0, 0, ViewUtils.dpToPx(Config.adHeight));
        }
        else{
            recyclerView.setPadding(0, 0, 0, 0);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
