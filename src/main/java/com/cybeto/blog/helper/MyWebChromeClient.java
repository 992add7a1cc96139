/*
 * WebChromeClient subclass that stores a Context and overrides no callbacks, keeping the default
 * behaviour.
 */
package com.cybeto.blog.helper;

import android.content.Context;
import android.webkit.WebChromeClient;

public class MyWebChromeClient extends WebChromeClient {
    Context context;

    public MyWebChromeClient(Context context) {
        this.context = context;
    }
}
