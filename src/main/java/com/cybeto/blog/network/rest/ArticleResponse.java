/*
 * Gson wrapper whose "posts" array is read into a list of Post, which is null when the key is
 * missing.
 */
package com.cybeto.blog.network.rest;

import com.cybeto.blog.network.model.Post;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArticleResponse {
    @SerializedName("posts")
    private List<Post> posts;

    public List<Post> getPosts() {
        return posts;
    }
}
