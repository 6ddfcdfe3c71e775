/*
 * Gathers styled text in one builder and writes it to the target TextView only on create, so a
 * chain shows nothing until it ends with create.
 */
package com.syvania.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

/**
 * Builds a TextView's text piece by piece; each setter styles the text appended last.
 */
public class SpanUtils {

    private final TextView mTextView;
    private final SpannableStringBuilder mBuilder = new SpannableStringBuilder();
    private int mStart;

    private SpanUtils(TextView textView) {
        mTextView = textView;
    }

    public static SpanUtils with(TextView textView) {
        return new SpanUtils(textView);
    }

    public SpanUtils append(CharSequence text) {
        // The start is recorded before appending. After "ab" then "cd", mStart is 2 and the length
        // is 4, so the next setter styles offsets 2 to 4 only.
        mStart = mBuilder.length();
        mBuilder.append(text);
        return this;
    }

    public SpanUtils setForegroundColor(int color) {
        return setSpan(new ForegroundColorSpan(color));
    }

    public SpanUtils setClickSpan(ClickableSpan clickSpan) {
        return setSpan(clickSpan);
    }

    public SpanUtils setUnderline() {
        return setSpan(new UnderlineSpan());
    }

    public void create() {
        mTextView.setText(mBuilder);
        // Without LinkMovementMethod, taps on the TextView never reach a ClickableSpan's onClick.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private SpanUtils setSpan(Object span) {
        mBuilder.setSpan(span, mStart, mBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }
}
