/*
 * Shows the privacy policy in a WebView, first from the copy cached through the local content
 * provider and then from a network fetch. On success, the fetched post is written back to the
 * cache and rendered over the cached copy. Both paths end in renderPost, which wraps the post body
 * in HTML with the app config's CSS and a link color. A touch listener keeps the page from panning
 * sideways or pinch-zooming. The hosting context must implement OnFragmentInteractionListener, or
 * attaching fails.
 */
package com.cybeto.blog.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cybeto.blog.R;
import com.cybeto.blog.activity.MainActivity;
import com.cybeto.blog.app.Config;
import com.cybeto.blog.app.MyApplication;
import com.cybeto.blog.database.AppContentProvider;
import com.cybeto.blog.database.DatabaseHandler;
import com.cybeto.blog.helper.MyWebChromeClient;
import com.cybeto.blog.helper.MyWebViewClient;
import com.cybeto.blog.helper.Prefs;
import com.cybeto.blog.network.model.AppConfig;
import com.cybeto.blog.network.model.Post;
import com.cybeto.blog.network.rest.ApiClient;
import com.cybeto.blog.network.rest.ApiInterface;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrivacyFragment extends Fragment {
    /**
     * Assigned in onCreateView; renderPost writes into it, so rendering must not happen before the
     * view has been created.
     */
    WebView webView;

    /**
     * X position of the last single-finger ACTION_DOWN, reused to pin the later events of the same
     * gesture horizontally.
     */
    private float m_downX;
    private PrivacyFragment.OnFragmentInteractionListener mListener;

    /**
     * Attaches an empty argument bundle to a new fragment.
     */
    public static PrivacyFragment newInstance(String param1, String param2) {
        PrivacyFragment fragment = new PrivacyFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PrivacyFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        webView = (WebView) v.findViewById(R.id.webView);
        webView.setWebChromeClient(new MyWebChromeClient(getActivity()));
        webView.setWebViewClient(new MyWebViewClient(getActivity()));
        // Cache and history are cleared so each view creation starts from the content this
        // fragment loads, not from earlier pages.
        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Consuming any event with two or more pointers keeps multi-touch gestures such as
                // pinch-zoom from reaching the WebView.
                if(event.getPointerCount() > 1) {
                    return true;
                } else {
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            // save the x
                            m_downX = event.getX();
                            break;
                        // Moves, cancels and lifts are rewritten to the down X, so the WebView
                        // sees only vertical motion; a drag from x=120 to x=300 reaches it at
                        // x=120. Returning false still lets the WebView handle the event.
                        case MotionEvent.ACTION_MOVE:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // set x so that it doesn't move
                            event.setLocation (m_downX, event.getY());
                            break;
                    }
                    return false;
                }
            }
        });
        // The cached copy is shown first so the page has content while the request is in flight;
        // the fetched version replaces it when it arrives.
        loadLocal();
        loadPrivacyPolicy();
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // isVisible is false until the fragment is added and its view is shown, so a hint given
        // earlier starts no request; onCreateView fetches in that case.
        if (this.isVisible()) {
            loadPrivacyPolicy();
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener interface fails at once with a
        // RuntimeException.
        if (context instanceof PrivacyFragment.OnFragmentInteractionListener) {
            mListener = (PrivacyFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private void loadLocal() {
        // Looks up cached articles whose type equals the privacy type; only the first row is
        // rendered.
        Cursor c = MyApplication.getInstance().getApplicationContext().getContentResolver().query(AppContentProvider.URI_ARTICLES, Post.FIELDS, "type = ?", new String[]{String.valueOf(Config.TYPE_PRIVACY)}, null);
        if(c != null && c.moveToFirst()) {
            Post post = new Post(c);
            renderPost(post);
        }
        // The cursor is closed whether or not a row was found.
        if (c != null) {
            c.close();
        }
    }

    private void loadPrivacyPolicy() {
        // The progress shown here is hidden in both onResponse and onFailure.
        MainActivity.showProgress();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<Post> call = apiService.getPrivacyPolicy();
        call.enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post>call, Response<Post> response) {
                MainActivity.hideProgress();
                // Unsuccessful responses and bodies without content leave whatever loadLocal
                // rendered on screen.
                if(response.isSuccessful()) {
                    Post p = response.body();
                    if(p != null && p.getContent() != null) {
                        List<Post> posts = new ArrayList<Post>();
                        // Tagging the post with the privacy type is what lets loadLocal find it in
                        // the cache later.
                        p.setType(Config.TYPE_PRIVACY);
                        posts.add(p);
                        DatabaseHandler.getInstance(MyApplication.getInstance().getApplicationContext()).insertArticles(posts, false);
                        renderPost(p);
                        MyApplication.getInstance().trackScreenView(MyApplication.getInstance().getApplicationContext().getString(R.string.title_activity_privacy));
                    }
                }
            }

            @Override
            public void onFailure(Call<Post>call, Throwable t) {
                MainActivity.hideProgress();
            }
        });
    }

    private void renderPost(Post p) {
        // getActivity is null once the fragment is detached, which can happen before a network
        // callback arrives; rendering is skipped then.
        if(p != null && getActivity() != null) {
            AppConfig config = Prefs.with(getActivity()).getAppConfig();
            String style = "<style type='text/css'>" + config.getCss();
            // Masking with 0xFFFFFF drops the alpha byte from the ARGB color int, so 0xFF303F9F is
            // formatted as "#303F9F".
            style += "a{color:" + String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark))) + "}";
            style += "</style>";
            String content = "<html>"
                    + style + "<body'>"
                    + p.getContent()
                    + "</body></Html>";
            // The asset base URL lets relative references in the CSS or content resolve against
            // the app's assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
