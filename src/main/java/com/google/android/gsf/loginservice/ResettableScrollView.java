package com.google.android.gsf.loginservice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that a sign-in screen can send back to its top.
 */
public class ResettableScrollView extends ScrollView {
    public ResettableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void reset() {
        scrollTo(0, 0);
    }
}
