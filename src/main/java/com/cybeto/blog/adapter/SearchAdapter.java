package com.cybeto.blog.adapter;

import com.cybeto.blog.network.model.Post;

import java.util.List;

// search results are shown as the related posts are: title, author and thumbnail
public class SearchAdapter extends RelatedPostsAdapter {

    public SearchAdapter(List<Post> posts) {
        super(posts);
    }
}
