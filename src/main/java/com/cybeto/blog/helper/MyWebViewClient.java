/*
 * WebViewClient subclass that stores a Context and overrides no callbacks, keeping default page
 * handling.
 */
package com.cybeto.blog.helper;

import android.content.Context;
import android.webkit.WebViewClient;

public class MyWebViewClient extends WebViewClient {
    Context context;

    public MyWebViewClient(Context context) {
        this.context = context;
    }
}
