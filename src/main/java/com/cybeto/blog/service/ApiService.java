/*
 * Runs each "reqType" intent as one Retrofit request. Successful results go to DatabaseHandler or
 * Prefs, and the outcome is sent as a local broadcast: "postsDownloaded", "categoriesDownloaded",
 * "appConfigDownloaded", or "downloadError" with "url" and "message" extras. Every call is
 * enqueued, so onHandleIntent returns before its response arrives and the callbacks run later.
 * Unsuccessful HTTP responses are passed to the same onFailure as network errors, so listeners see
 * one error shape. Sync paging keeps its page counter and an in-progress flag in Prefs, which
 * SyncService reads to avoid starting overlapping pages.
 */
package com.cybeto.blog.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.cybeto.blog.app.Config;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.helper.Prefs;
import com.cybeto.blog.network.model.AppConfig;
import com.cybeto.blog.network.model.Category;
import com.cybeto.blog.network.model.Post;
import com.cybeto.blog.network.rest.ApiClient;
import com.cybeto.blog.network.rest.ApiInterface;
import com.cybeto.blog.network.rest.ArticleResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiService extends IntentService {

    private String TAG = ApiService.class.getSimpleName();

    public ApiService() {
        super(ApiService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A missing extra yields -1, and any value matching no case below falls through the
            // switch and does nothing.
            final int requestType = intent.getIntExtra("reqType", -1);
            switch (requestType) {
                case Config.REQUEST_RECENT_POSTS:
                    fetchRecentPosts();
                    break;
                case Config.REQUEST_APP_CONFIG:
                    fetchAppConfig();
                    break;
                case Config.REQUEST_CATEGORIES:
                    fetchCategories();
                    break;
                case Config.REQUEST_OLDER_POSTS:
                    fetchOldPosts();
                    break;
                case Config.REQUEST_SYNC:
                    // reseting the base url here
                    ApiClient.resetApiClient();
                    fetchPostsPaging();
                    break;
            }
        }
    }

    private void fetchPostsPaging() {
        // The flag is set before the request and cleared in both callbacks, so SyncService skips
        // starting another page while this one is in flight.
        Prefs.with(getApplicationContext()).setSyncProgress(true);

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // The page number comes from Prefs and advances only in the success branch, so a failed or
        // unsuccessful page is requested again on the next sync tick.
        Call<ArticleResponse> call = apiService.getPosts(Prefs.with(getApplicationContext()).getSyncPage(), Config.POSTS_SYNC_PAGE_SIZE);
        call.enqueue(new Callback<ArticleResponse>() {
            @Override
            public void onResponse(Call<ArticleResponse> call, Response<ArticleResponse> response) {
                Prefs.with(getApplicationContext()).setSyncProgress(false);
                if (response.isSuccessful()) {
                    List<Post> postList = response.body().getPosts();
                    DatabaseHandler.getInstance(getApplicationContext()).insertArticles(postList, true);
                    // The counter advances even for an empty page; for example, page 3 returning
                    // no posts moves it to 4 and stops the sync.
                    Prefs.with(getApplicationContext()).incSyncPage();

                    // no more articles left in server
                    // so stop sync process
                    if (postList.size() == 0) {
                        MyApplication.getInstance().stopSync();
                    }
                }
            }

            @Override
            public void onFailure(Call<ArticleResponse> call, Throwable t) {
                Prefs.with(getApplicationContext()).setSyncProgress(false);
            }

        });
    }

    private void fetchCategories() {

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<List<Category>> categoriesCall = apiService.getCategories();
        categoriesCall.enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                if (response.isSuccessful()) {
                    List<Category> categories = response.body();
                    DatabaseHandler.getInstance(getApplicationContext()).insertCategories(categories);

                    Intent actionComplete = new Intent("categoriesDownloaded");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionComplete);
                } else {
                    // Builds a message such as "HTTP 500" from the status code and reuses
                    // onFailure, so the broadcast carries the request URL and that message.
                    onFailure(call, new Exception("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                Intent failureIntent = new Intent("downloadError");
                String url = call.request().url().toString();
                failureIntent.putExtra("url", url);
                failureIntent.putExtra("message", t.getMessage());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(failureIntent);
            }
        });
    }

    // fetching the app config settings and categories
    // from the base url
    private void fetchAppConfig() {
        // Uses getBaseClient rather than getClient, and passes the package name to identify this
        // app to the config endpoint.
        ApiInterface apiService = ApiClient.getBaseClient().create(ApiInterface.class);
        Call<AppConfig> call = apiService.getAppConfig(getPackageName());
        call.enqueue(new Callback<AppConfig>() {
            @Override
            public void onResponse(Call<AppConfig> call, Response<AppConfig> response) {

                // now reseting the retrofit base url
                ApiClient.resetApiClient();
                if (response.isSuccessful()) {
                    AppConfig appConfig = response.body();
                    // A config that fails isValid is not stored and is reported as "downloadError"
                    // with a fixed message.
                    if (appConfig.isValid()) {
                        Prefs.with(getApplicationContext()).setAppConfig(appConfig);
                        // categories are bundled together
                        // in app config request and inserted here
                        List<Category> categories = appConfig.getCategories();
                        // Insertion is skipped for a null or empty list, so the categories already
                        // stored stay as they are.
                        if (categories != null && categories.size() > 0)
                            DatabaseHandler.getInstance(getApplicationContext()).insertCategories(categories, true);


                        Intent actionComplete = new Intent("appConfigDownloaded");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionComplete);
                    } else {
                        // invalid configuration
                        Intent failureIntent = new Intent("downloadError");
                        String url = call.request().url().toString();
                        failureIntent.putExtra("url", url);
                        failureIntent.putExtra("message", "Invalid app configuration");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(failureIntent);
                    }
                } else {
                    onFailure(call, new Exception("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<AppConfig> call, Throwable t) {
                // now reseting the retrofit base url
                ApiClient.resetApiClient();

                Intent failureIntent = new Intent("downloadError");
                String url = call.request().url().toString();
                failureIntent.putExtra("url", url);
                failureIntent.putExtra("message", t.getMessage());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(failureIntent);
            }
        });
    }


    private void fetchOldPosts() {
        // the page after those already stored holds the older posts
        long stored = DatabaseUtils.queryNumEntries(DatabaseHandler.getInstance(getApplicationContext()).getReadableDatabase(), "posts", "type = " + Config.TYPE_POST);
        // Integer division gives the page after the full pages already stored; for example, with a
        // page size of 10 and 25 stored posts, 25 / 10 = 2, so page 3 is requested.
        int page = (int) (stored / Config.POSTS_PAGE_SIZE) + 1;
        storePosts(ApiClient.getClient().create(ApiInterface.class).getPosts(page, Config.POSTS_PAGE_SIZE));
    }


    private void fetchRecentPosts() {
        // Unlike fetchOldPosts, this call passes no page number, only the page size.
        Call<ArticleResponse> call = ApiClient.getClient().create(ApiInterface.class).getPosts(Config.POSTS_PAGE_SIZE);
        storePosts(call);
    }

    // storing the fetched posts and broadcasting the result
    private void storePosts(Call<ArticleResponse> call) {
        // Shared by recent and older post fetches; both broadcast the same "postsDownloaded"
        // action, so receivers cannot tell which request finished.
        call.enqueue(new Callback<ArticleResponse>() {
            @Override
            public void onResponse(Call<ArticleResponse> call, Response<ArticleResponse> response) {
                if (response.isSuccessful()) {
                    List<Post> posts = response.body().getPosts();
                    DatabaseHandler.getInstance(getApplicationContext()).insertArticles(posts, true);

                    // notify listeners that recent posts are stored
                    Intent actionComplete = new Intent("postsDownloaded");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(actionComplete);

                } else {
                    onFailure(call, new Exception("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<ArticleResponse> call, Throwable t) {

                Intent failureIntent = new Intent("downloadError");
                String url = call.request().url().toString();
                failureIntent.putExtra("url", url);
                failureIntent.putExtra("message", t.getMessage());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(failureIntent);
            }
        });
    }

}
