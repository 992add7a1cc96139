package com.cybeto.blog.helper;

import android.content.Context;

// the support library's divider between the rows of a list
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
