package com.google.android.gsf.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

/**
 * A link that opens its URL in the browser. Unlike a URLSpan it is kept when a TextView with an
 * auto-link mask links its text anew.
 */
public class LinkSpan extends ClickableSpan {
    private final String mUrl;

    public LinkSpan(String url) {
        mUrl = url;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        widget.getContext().startActivity(intent);
    }

    /**
     * The string resource's text with each of its links made a LinkSpan.
     */
    public static CharSequence linkify(Context context, int resId) {
        SpannableString text = new SpannableString(context.getText(resId));
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new LinkSpan(span.getURL()), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
