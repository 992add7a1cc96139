/*
 * Shows an about page in a WebView. It first draws any copy cached in the articles content
 * provider, then asks the REST API for a fresh copy, stores it, and draws that over the cached
 * one. It asks the API again whenever the visibility hint changes while the view is shown. Drawing
 * wraps the post body in an HTML page whose stylesheet is the CSS from the stored app config plus
 * a link color from the theme. A touch listener blocks multi-touch and pins each gesture to its
 * starting x position.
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AboutUsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AboutUsFragment extends Fragment{
    /**
     * Set in onAttach, where a host that does not implement the interface makes attaching fail,
     * and cleared in onDetach; onButtonPressed forwards only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    WebView webView;
    /**
     * X coordinate taken on ACTION_DOWN and reused for the later events of the same gesture.
     */
    private float m_downX;

    public AboutUsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AboutUsFragment.
     */
    public static AboutUsFragment newInstance(String param1, String param2) {
        AboutUsFragment fragment = new AboutUsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);

        webView = (WebView)view.findViewById(R.id.webView);
        webView.setWebChromeClient(new MyWebChromeClient(getActivity()));
        webView.setWebViewClient(new MyWebViewClient(getActivity()));
        // Passing true also clears disk-cached resources, so the page never shows stale cached
        // assets.
        webView.clearCache(true);
        webView.clearHistory();
        // JavaScript stays off, so scripts in the loaded post body do not run.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                // Returning true consumes the event, so the WebView never receives multi-pointer
                // events and cannot act on pinch gestures.
                if(event.getPointerCount() > 1) {
                    //Multi touch disabled
                    return true;
                }

                // Lock horizontal movement to the initial touch position
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_downX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Only x is overwritten, so the WebView sees purely vertical motion: a
                        // down at x=120 followed by a move to (180, 400) is delivered as (120,
                        // 400).
                        event.setLocation(m_downX, event.getY());
                        break;
                }

                // Returning false still passes the event, with its x changed, on to the WebView.
                return false;
            }
        });

        // Local first, so cached content appears at once; the remote callback later replaces it.
        // Both run on every view creation.
        loadLocal();
        loadAboutUsRemote();

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // The check uses isVisible() and not the isVisibleToUser argument, so a fetch runs on any
        // hint change while the view is shown. A hint that arrives before the view exists does
        // nothing, because onCreateView fetches anyway.
        if (this.isVisible())
        {
            loadAboutUsRemote();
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
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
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

    private void loadLocal(){
        // Goes through the application context, so it does not depend on the fragment being
        // attached; only the first matching row is drawn.
        Cursor cursor = MyApplication.getInstance().getApplicationContext().getContentResolver().query(AppContentProvider.URI_ARTICLES, Post.FIELDS, "type = ?", new String[] {String.valueOf(Config.TYPE_ABOUT)}, null);
        if (cursor != null && cursor.moveToFirst()) {
            Post aboutUs = new Post(cursor);
            renderPost(aboutUs);
        }
        // The cursor is closed whether or not a row was found.
        if (cursor != null) {
            cursor.close();
        }
    }

    private void loadAboutUsRemote(){
        // The progress indicator is shown here and hidden in both callbacks, so success and
        // failure each end it.
        MainActivity.showProgress();
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);

        Call<Post> call = apiService.getAboutUs();
        call.enqueue(new Callback<Post>() {
            @Override
            public void onResponse(Call<Post> call, Response<Post> response) {
                MainActivity.hideProgress();
                if (response.isSuccessful()) {
                    Post p = response.body();
                    // A missing body or missing content is skipped: nothing is stored, drawn or
                    // tracked.
                    if(p!=null && p.getContent() != null){
                        List<Post> posts = new ArrayList<>();
                        // The type is set before the insert so that loadLocal's "type = ?" query
                        // finds this row next time.
                        p.setType(Config.TYPE_ABOUT);
                        posts.add(p);

                        DatabaseHandler.getInstance(MyApplication.getInstance().getApplicationContext()).insertArticles(posts, false);
                        renderPost(p);
                        // The screen view is recorded only after a usable response has been stored
                        // and drawn.
                        MyApplication.getInstance().trackScreenView(MyApplication.getInstance().getApplicationContext().getString(R.string.title_activity_about_us));
                    }

                }
            }

            @Override
            public void onFailure(Call<Post> call, Throwable t) {
                MainActivity.hideProgress();
            }
        });
    }

    private void renderPost(Post p){
        // The callback can arrive after the fragment is detached, when getActivity() is null;
        // drawing is skipped then.
        if(p!=null && getActivity() != null){
            final AppConfig config = Prefs.with(getActivity()).getAppConfig();
            String head = "<style type='text/css'>";
            head += config.getCss();
            // The 0xFFFFFF mask drops the alpha byte before formatting, for example 0xFF303F9F
            // becomes "#303F9F".
            String linkColor = "a{color:"+ String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark)))+"}</style>";
            head += linkColor;

            String html = "<html>" + head + "<body'>" + p.getContent() +"</body></Html>";

            // The asset base URL makes relative references in the HTML resolve against the app's
            // bundled assets.
            webView.loadDataWithBaseURL("file:///android_asset/",html, "text/html", "utf-8", null);
        }

    }

}
