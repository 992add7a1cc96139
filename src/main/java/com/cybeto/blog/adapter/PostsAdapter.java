/*
 * Feeds a RecyclerView of posts from a cursor, optionally framed by a header slider at adapter
 * slot 0 and a progress row at the last slot. getItemCount caches the slot total in itemCount, and
 * getItemViewType uses that cache to find the footer slot, so the count must be computed before
 * view types are asked for. A scroll listener asks the registered OnLoadMoreListener for more rows
 * once the last slot comes into view. It then makes no further request until setLoaded is called.
 * The header's ViewPager, its dot row and the title switcher all read one slider cursor queried in
 * the constructor, and tapping a slide or its title opens PostFullActivity for that post.
 */
package com.cybeto.blog.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cybeto.blog.R;
import com.cybeto.blog.activity.PostFullActivity;
import com.cybeto.blog.app.Config;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.database.AppContentProvider;
import com.cybeto.blog.network.model.Post;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Posts adapter with header banner and progress loader at the bottom
 * Header banner will have view pager showing the latest posts of type 1
 * bottom progress loader is shown using RecyclerView item type
 */
public class PostsAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any
     * distinct values work as long as both methods use the same constants.
     */
    private final int VIEW_HEADER = 0x02;  // The header view type
    private final int VIEW_ITEM = 0x01;  // The item view type
    private final int VIEW_FOOTER = 0x00;    // The footer view type
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * True from the moment a load-more request fires until setLoaded clears it, so continued
     * scrolling during a load makes only one request.
     */
    private boolean loading;
    /**
     * Number of slots before the end at which loading starts; at 0 a load is requested only when
     * the very last slot is visible.
     */
    private int visibleThreshold = 0;
    private int lastVisibleItem, totalItemCount;
    private Context mContext;
    private Cursor rowCursor, sliderCursor;
    private String categoryName;
    /**
     * Total slot count including header and footer, cached by getItemCount.
     */
    private int itemCount;
    private int categoryId;
    public boolean isHeaderEnabled = true;
    public boolean isFooterLoaderEnabled = true;
    /**
     * Set by the caller once no more pages exist; while true the scroll listener never requests
     * more.
     */
    public boolean isPagingOver = false;
    /**
     * Starts as the configured cap and is lowered in the constructor to the number of slider rows
     * actually found; it sizes both the pager and the dot row.
     */
    private int numberOfSlides = Config.NUMBER_OF_POST_SLIDES; // Maximum number of slides to be displayed

    public PostsAdapter(Context context, Cursor c, RecyclerView recyclerView, int categoryId, String categoryName) {
        super(context, c);
        this.rowCursor = c;
        this.mContext = context;
        this.categoryId = categoryId;
        this.categoryName = categoryName;

        // Paging depends on a LinearLayoutManager; with any other manager no scroll listener is
        // added and onLoadMore never fires.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Example: 10 cursor rows with header and footer give 12 slots; when the
                    // footer at index 11 becomes visible, 12 <= 11 + 1 + 0 holds and a load is
                    // requested.
                    if (!loading && totalItemCount <= (lastVisibleItem + 1 + visibleThreshold) && !isPagingOver) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so no later request is made
                        // until setLoaded.
                        loading = true;
                    }
                }

            });
        }

        // A category id of -1 takes the newest rows of the post type from the whole articles
        // table; any other id queries that category's posts through its own URI. LIMIT is appended
        // to the sort order to cap the rows at numberOfSlides.
        if (categoryId == -1) {
            sliderCursor = mContext.getContentResolver().query(AppContentProvider.URI_ARTICLES, Post.FIELDS,
                    "type=?", new String[]{String.valueOf(Config.TYPE_POST)},
                    "postId desc LIMIT " + numberOfSlides);
        } else {
            sliderCursor = mContext.getContentResolver()
                    .query(Uri.parse("content://com.cybeto.kishorim.provider/category_posts/" + categoryId), null,
                            "type=?", new String[]{String.valueOf(Config.TYPE_POST)},
                            "postId desc LIMIT " + numberOfSlides);
        }

        // Clamp the slide count to what the query returned, e.g. a cap of 5 with 3 rows gives 3
        // slides, so the pager never asks for a row that is not there.
        numberOfSlides = (sliderCursor.getCount() > numberOfSlides) ? numberOfSlides : sliderCursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Relies on itemCount from the latest getItemCount call. With the header on, slot 0 is the
        // header; with the footer on, the last slot is the loader; every other slot is a post row.
        return position == 0 && isHeaderEnabled ? VIEW_HEADER : position == itemCount - 1 && isFooterLoaderEnabled ? VIEW_FOOTER : VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == VIEW_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_row_header, parent, false);

            vh = new HeaderViewHolder(v);
        } else if (viewType == VIEW_FOOTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_bottom_loader, parent, false);

            vh = new ProgressViewHolder(v);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.article_row, parent, false);

            vh = new ItemViewHolder(itemView);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        if (viewHolder instanceof ItemViewHolder) {
            // The header takes slot 0, so with it enabled the cursor is moved back one row before
            // reading; if moveToPosition fails, for example at -1, the holder is left unbound.
            int curPosition = cursor.getPosition();
            if (isHeaderEnabled)
                curPosition -= 1;

            if (cursor.moveToPosition(curPosition)) {
                Post article = new Post(cursor);
                ((ItemViewHolder) viewHolder).title.setText(Html.fromHtml(article.getTitle()));
                ((ItemViewHolder) viewHolder).author.setText(article.getAuthor());

                // displaying thumbnail image
                if (article.getImage() != null && !TextUtils.isEmpty(article.getImage().getSmall())) {
                    String url = article.getImage().getSmall();
                    // Both listener callbacks return false, so Glide still handles success and
                    // failure itself and places the bitmap into the thumbnail.
                    Glide.with(MyApplication.getInstance().getApplicationContext())
                            .load(url)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(((ItemViewHolder) viewHolder).thumbnail);
                } else {
                    // Clearing cancels any pending load on a recycled holder so a post without an
                    // image does not show the previous post's thumbnail.
                    Glide.clear(((ItemViewHolder) viewHolder).thumbnail);
                }
            }
        } else if (viewHolder instanceof HeaderViewHolder) {
            // Each header bind gets a fresh pager adapter, and existing page-change listeners are
            // cleared before one is added, so a rebound header does not keep listeners from an
            // earlier bind.
            MyViewPagerAdapter myViewPagerAdapter = new MyViewPagerAdapter();
            ((HeaderViewHolder) viewHolder).viewPager.setAdapter(myViewPagerAdapter);
            // highlighting the first dot
            addBottomDots(((HeaderViewHolder) viewHolder).dotsLayout, 0);
            ((HeaderViewHolder) viewHolder).viewPager.clearOnPageChangeListeners();
            ((HeaderViewHolder) viewHolder).viewPager.addOnPageChangeListener(new MyViewPagerListener(((HeaderViewHolder) viewHolder).dotsLayout, ((HeaderViewHolder) viewHolder).sliderPostTitle));

            // make the trending label hidden if no post available
            if (sliderCursor.getCount() > 0)
                ((HeaderViewHolder) viewHolder).lblTrending.setVisibility(View.VISIBLE);
            else
                ((HeaderViewHolder) viewHolder).lblTrending.setVisibility(View.GONE);
        } else {
            ((ProgressViewHolder) viewHolder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Must be called by the owner once a requested page has been added; until then the scroll
     * listener makes no further request.
     */
    public void setLoaded() {
        loading = false;
    }

    /**
     * These toggles only change what getItemCount and getItemViewType return; the adapter posts no
     * change notification itself.
     */
    public void disableFooterLoader() {
        isFooterLoaderEnabled = false;
    }

    public void enableFooterLoader() {
        isFooterLoaderEnabled = true;
    }

    @Override
    public int getItemCount() {
        // Example: 10 rows give 12 slots with header and loader, 11 with only one of them, and 10
        // with neither.
        if (isHeaderEnabled && isFooterLoaderEnabled)
            itemCount = getCursor().getCount() + 2; // one additional space for header banner and loader at bottom
        else if (!isHeaderEnabled && !isFooterLoaderEnabled)
            itemCount = getCursor().getCount();
        else
            itemCount = getCursor().getCount() + 1;

        return itemCount;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Holds the title, author and thumbnail views of one post row, looked up once when the row is
     * inflated.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public TextView author;
        public ImageView thumbnail;

        public ItemViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            author = (TextView) view.findViewById(R.id.author);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Holds the slider pager, its dot row, the switching post title and the trending label from
     * the header layout.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private ViewPager viewPager;
        private LinearLayout dotsLayout;
        private TextSwitcher sliderPostTitle;
        private TextView lblTrending;

        public HeaderViewHolder(View v) {
            super(v);

            viewPager = (ViewPager) v.findViewById(R.id.view_pager);
            dotsLayout = (LinearLayout) v.findViewById(R.id.layoutDots);
            sliderPostTitle = (TextSwitcher) v.findViewById(R.id.slider_post_tile);
            lblTrending = (TextView) v.findViewById(R.id.lbl_trending);
        }
    }

    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Rebuilds the dot row from scratch: one grey bullet per slide, then the bullet at currentPage
     * is recoloured. With no slides the row stays empty and nothing is highlighted; otherwise
     * currentPage must be below numberOfSlides.
     */
    private void addBottomDots(LinearLayout dotsLayout, int currentPage) {
        TextView[] dots = new TextView[numberOfSlides];

        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(mContext);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
            dotsLayout.addView(dots[i]);
        }

        if (dots.length > 0)
            dots[currentPage].setTextColor(ContextCompat.getColor(mContext, R.color.dot_current));
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Replaces the title's click listener so a tap opens the full post for the slide now shown,
     * passing the category name and the post id as a string extra.
     */
    private void addTitleClick(TextSwitcher postTitle, final int postId) {
        postTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PostFullActivity.class);
                intent.putExtra("category", categoryName);
                intent.putExtra("postId", "" + postId);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Called for the first slide when a page listener is built; if the slider cursor has no row at
     * position, the previous title and click target stay in place.
     */
    private void displayPostTitle(LinearLayout dotsLayout, TextSwitcher postTitle, int position) {
        // highlighting the dot of the given slide
        addBottomDots(dotsLayout, position);
        if (sliderCursor.moveToPosition(position)) {
            Post p = new Post(sliderCursor);
            postTitle.setText(Html.fromHtml(p.getTitle()));

            // adding click listener to the post title 
            addTitleClick(postTitle, p.getPostId());
        }
    }

    /**
     * Serves one page per slider row, up to numberOfSlides; each page inflates the slider layout,
     * loads the large image when present and opens the full post on tap.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        private LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.home_category_slider, container, false);

            Post p = null;
            // The slider cursor is shared with the title code, so it is repositioned here before
            // each read.
            if (sliderCursor.moveToPosition(position)) {
                p = new Post(sliderCursor);
            }

            ImageView backgroundImage = ((ImageView) view.findViewById(R.id.slider_image));
            if (p != null && p.getImage() != null && !TextUtils.isEmpty(p.getImage().getLarge())) {
                Glide.with(MyApplication.getInstance().getApplicationContext())
                        .load(p.getImage().getLarge())
                        .asBitmap()
                        .fitCenter()
                        .into(backgroundImage);
            }

            container.addView(view);

            // Copied into a final local for the click listener; a page whose row could not be read
            // ignores taps.
            final Post finalP = p;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalP != null) {
                        Intent intent = new Intent(mContext, PostFullActivity.class);
                        intent.putExtra("category", categoryName);
                        intent.putExtra("postId", "" + finalP.getPostId());
                        mContext.startActivity(intent);
                    }
                }
            });

            return view;
        }

        @Override
        public int getCount() {
            return numberOfSlides;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // instantiateItem returns the page view itself, so identity is the match test.
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Undoes the addView done in instantiateItem.
            View view = (View) object;
            container.removeView(view);
        }
    }

    // page change listener updating the dots and the post title
    class MyViewPagerListener implements ViewPager.OnPageChangeListener {
        LinearLayout dotsLayout;
        TextSwitcher postTitle;
        Animation in, out;

        /**
         * Sets fade animations on the title switcher and immediately shows the first slide's title
         * and highlighted dot.
         */
        public MyViewPagerListener(LinearLayout dotsLayout, TextSwitcher postTitle) {
            this.dotsLayout = dotsLayout;
            this.postTitle = postTitle;

            in = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            out = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);

            // setFactory adds two children and a ViewSwitcher holds at most two, so the factory is
            // installed only when the switcher is not already filled, as on a recycled header.
            if (postTitle.getChildCount() != 2) {
                postTitle.removeAllViews();
                postTitle.setFactory(new ViewSwitcher.ViewFactory() {
                    @Override
                    public View makeView() {
                        TextView myText = new TextView(mContext);
                        myText.setTextColor(Color.WHITE);
                        return myText;
                    }
                });
            }

            postTitle.setInAnimation(in);
            postTitle.setOutAnimation(out);
            displayPostTitle(dotsLayout, postTitle, 0);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Same steps as displayPostTitle: recolour the dots for the selected page, then show
            // that slide's title and point its click at that post.
            addBottomDots(dotsLayout, position);
            if (sliderCursor.moveToPosition(position)) {
                Post p = new Post(sliderCursor);
                postTitle.setText(Html.fromHtml(p.getTitle()));

                // adding click listener to the post title 
                addTitleClick(postTitle, p.getPostId());
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
