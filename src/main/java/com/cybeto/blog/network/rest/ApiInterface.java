/*
 * Declares GET endpoints relative to the base URL of the Retrofit that creates it; each method
 * returns a Call the caller must execute or enqueue, and response bodies are parsed into the model
 * types. The three getPosts overloads hit the same path and differ only in which query parameters
 * they send.
 */
package com.cybeto.blog.network.rest;

import com.cybeto.blog.network.model.AppConfig;
import com.cybeto.blog.network.model.AppUpdate;
import com.cybeto.blog.network.model.Category;
import com.cybeto.blog.network.model.Post;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiInterface {

    @GET("posts")
    Call<ArticleResponse> getPosts(@Query("page") int page, @Query("count") int count,
                                   @Query("category_id")  int categoryId);

    @GET("posts")
    Call<ArticleResponse> getPosts(@Query("page") int page, @Query("count") int count);

    @GET("posts")
    Call<ArticleResponse> getPosts(@Query("count") int count);

    /**
     * Uses the same posts path as the list calls, but selects one post by its url and parses the
     * body as a single Post.
     */
    @GET("posts")
    Call<Post> getFullPostByUrl(@Query("url") String url);

    @GET("search")
    Call<ArticleResponse> searchPosts(@Query("query") String query);
    @GET("posts/{id}")
    Call<Post> getFullPost(@Path("id") String id);

    @GET("pages/about_us")
    Call<Post> getAboutUs();

    @GET("pages/privacy_policy")
    Call<Post> getPrivacyPolicy();

    @GET("config")
    Call<AppConfig> getAppConfig(@Query("package") String packageName);

    @GET("categories")
    Call<List<Category>> getCategories();

    @GET("check_update")
    Call<AppUpdate> checkAppUpdate(@Query("version_code") int versionCode);

}
