/*
 * Binds a cursor of categories into a RecyclerView, one row per category with its name and an
 * active checkbox, and adds a spinner row at the end while isFooterLoaderEnabled is true.
 * getItemCount counts that footer, getItemViewType gives the last position the footer type, and
 * onCreateViewHolder and onBindViewHolder branch on that type. setLoaded clears the flag, which
 * drops the footer from the count.
 */
package com.cybeto.blog.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cybeto.blog.R;
import com.cybeto.blog.network.model.Category;

/**
 * Categories adapter: a row per category with its name and active state,
 * and the progress loader at the bottom while loading
 */
public class CategoriesAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
    private final int VIEW_ITEM = 0x01;  // The item view type
    private final int VIEW_FOOTER = 0x00;    // The footer view type
    public boolean isFooterLoaderEnabled = true;

    public CategoriesAdapter(Context context, Cursor c, RecyclerView recyclerView) {
        super(context, c);
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 cursor rows and the footer on, the count is 6, so position 5 is the footer and
        // positions 0 to 4 are items.
        return position == getItemCount() - 1 && isFooterLoaderEnabled ? VIEW_FOOTER : VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_bottom_loader, parent, false);
            // The footer reuses PostsAdapter's ProgressViewHolder, and onBindViewHolder's else
            // branch casts to that same class.
            return new PostsAdapter.ProgressViewHolder(v);
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_row, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof ItemViewHolder) {
            // The base adapter has already moved the cursor to this row's position, so the
            // Category is built from the current row.
            Category category = new Category(cursor);
            ((ItemViewHolder) viewHolder).name.setText(category.getName());
            ((ItemViewHolder) viewHolder).isActive.setChecked(category.isActive());
        } else {
            ((PostsAdapter.ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // The footer adds one row past the cursor's rows, so the cursor holds one fewer row than
        // the count.
        return super.getItemCount() + (isFooterLoaderEnabled ? 1 : 0);
    }

    // loading has finished: the loader at the bottom goes
    public void setLoaded() {
        disableFooterLoader();
    }

    public void disableFooterLoader() {
        // Only the flag changes here. Nothing notifies the RecyclerView, so the footer row goes
        // once the adapter is next told of a change.
        isFooterLoaderEnabled = false;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public CheckBox isActive;

        public ItemViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.title);
            isActive = (CheckBox) view.findViewById(R.id.is_active);
        }
    }
}
