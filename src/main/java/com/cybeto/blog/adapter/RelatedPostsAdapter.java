/*
 * Shows a list of posts as rows with title, author and thumbnail. The list passed to the
 * constructor is read directly for both the row count and binding, so any change to it appears
 * only after the owner notifies the adapter.
 */
package com.cybeto.blog.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cybeto.blog.R;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.network.model.Post;
import com.bumptech.glide.Glide;

import java.util.List;

public class RelatedPostsAdapter extends RecyclerView.Adapter<RelatedPostsAdapter.ItemViewHolder> {

    List<Post> posts;

    public RelatedPostsAdapter(List<Post> posts) {
        this.posts = posts;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.related_posts, parent, false);

        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Titles may contain HTML markup and are rendered through Html.fromHtml.
        Post article = posts.get(position);
        holder.title.setText(Html.fromHtml(article.getTitle()));
        holder.author.setText(article.getAuthor());

        // displaying thumbnail image
        if (article.getImage() != null && !TextUtils.isEmpty(article.getImage().getSmall())) {
            String url = article.getImage().getSmall();
            Glide.with(MyApplication.getInstance().getApplicationContext())
                    .load(url)
                    .asBitmap()
                    .fitCenter()
                    .into(holder.thumbnail);
        } else {
            // A post with no small image clears any earlier Glide load, so a recycled row does not
            // keep another post's thumbnail.
            Glide.clear(holder.thumbnail);
        }
    }

    @Override
    public int getItemCount() {
        // The count is read from the list on every call.
        return posts.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView author;
        public ImageView thumbnail;

        public ItemViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            author = (TextView) view.findViewById(R.id.author);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }
    }
}
