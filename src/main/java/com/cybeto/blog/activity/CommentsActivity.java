/*
 * Shows the comment thread for a post in a WebView by loading a fixed comments page with the post
 * address passed as an encoded query parameter. onCreate reads the "url" extra and finishes at
 * once when it is empty; otherwise it marks the screen as loading and then configures and loads
 * the WebView. When a page opens a new window, a second WebView is stacked in the frame container.
 * When a page whose address contains the close-popup reload marker finishes, that popup is removed
 * and the comments are loaded again. The isLoading flag, set through setLoading, decides whether
 * the refresh menu is shown.
 */
package com.cybeto.blog.activity;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cybeto.blog.R;

public class CommentsActivity extends AppCompatActivity {

    /**
     * Base address of the comments page; loadComments appends "?url=" and the encoded post address
     * to it.
     */
    private String url = "https://comments.example/tmp/wptoblog/fb_comments.php";

    WebView comments;
    FrameLayout mContainer;
    ProgressBar progressBar;

    /**
     * Popup WebView created by onCreateWindow; only the most recent one is held, so the delayed
     * removal targets that one.
     */
    private WebView mWebviewPop;

    private String postUrl;
    /**
     * True while a page is loading; onCreateOptionsMenu inflates no menu while it is set.
     */
    boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        comments = (WebView) findViewById(R.id.commentsView);
        mContainer = (FrameLayout) findViewById(R.id.webview_frame);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        postUrl = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(postUrl))
            finish();
        else {
            // Set before loading so the first menu creation hides the refresh action until
            // onPageFinished clears the flag.
            setLoading(true);
            loadComments();
        }

    }

    /**
     * Also called after a popup closes, so each call installs new client objects and settings on
     * the same WebView before loading again.
     */
    private void loadComments() {
        comments.setWebViewClient(new UriWebViewClient());
        comments.setWebChromeClient(new UriChromeClient());
        comments.getSettings().setJavaScriptEnabled(true);
        comments.getSettings().setAppCacheEnabled(true);
        comments.getSettings().setDomStorageEnabled(true);
        // These two flags together let window.open calls from the page reach
        // UriChromeClient.onCreateWindow.
        comments.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        comments.getSettings().setSupportMultipleWindows(true);
        comments.getSettings().setSupportZoom(false);
        comments.getSettings().setBuiltInZoomControls(false);
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both calls exist only from Lollipop on: plain-http resources inside the https page
            // are blocked, and third-party cookies are accepted for this WebView.
            comments.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            CookieManager.getInstance().setAcceptThirdPartyCookies(comments, true);
        }

        // Uri.encode escapes the post address so characters in it such as '?' or '&' stay inside
        // the single url parameter; for example "a?b=1" becomes "a%3Fb%3D1".
        comments.loadUrl(url + "?url=" + Uri.encode(postUrl));
        comments.setMinimumHeight(200);
    }

    /**
     * Used by both the main WebView and each popup, so the page-finished handling below runs for
     * either one.
     */
    private class UriWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Returning false lets the WebView itself load addresses on that host; every other
            // address returns true and is dropped without being opened anywhere.
            if ("m.facebook.com".equals(Uri.parse(url).getHost()))
                return false;

            return true; // handled
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            setLoading(false);
            // popup closed: remove it and reload the comments
            if (url.contains("/plugins/close_popup.php?reload")) {
                // The removal and reload are posted to run 600 ms later on the main thread instead
                // of running inside this callback.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mContainer.removeView(mWebviewPop);
                        loadComments();
                    }
                }, 600);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // Clears the loading flag and hides the progress bar so the refresh menu returns even
            // though no page finished.
            setLoading(false);
            progressBar.setVisibility(View.GONE);
        }
    }

    class UriChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Built on the application context, sized to fill the frame, and given the same client
            // classes, so its own popups and the close-popup signal are handled the same way.
            mWebviewPop = new WebView(getApplicationContext());
            mWebviewPop.setVerticalScrollBarEnabled(false);
            mWebviewPop.setHorizontalScrollBarEnabled(false);
            mWebviewPop.setWebViewClient(new UriWebViewClient());
            mWebviewPop.setWebChromeClient(this);
            mWebviewPop.getSettings().setJavaScriptEnabled(true);
            mWebviewPop.getSettings().setDomStorageEnabled(true);
            mWebviewPop.getSettings().setSupportZoom(false);
            mWebviewPop.getSettings().setBuiltInZoomControls(false);
            mWebviewPop.getSettings().setSupportMultipleWindows(true);
            mWebviewPop.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            mContainer.addView(mWebviewPop);
            // The transport in resultMsg hands the new WebView back to the engine; sendToTarget
            // must follow setWebView for the requested page to open in the popup.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(mWebviewPop);
            resultMsg.sendToTarget();


            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks every console message as handled, so none reach the default log
            // output.
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {

        }
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, so the refresh item appears or
     * disappears with the flag.
     */
    private void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isLoading)
            getMenuInflater().inflate(R.menu.comments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else if (item.getItemId() == R.id.action_refresh) {
            // Reloads the main WebView only, not any open popup; ret stays false, so the
            // superclass also receives this item.
            comments.reload();
        }
        return ret || super.onOptionsItemSelected(item);
    }
}
