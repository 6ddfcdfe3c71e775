/*
 * Turns each download the WebView reports into an ACTION_VIEW intent on the same URL, started from
 * the held activity, so whichever app resolves that URL takes over and the WebView fetches nothing
 * itself.
 */
package com.syvania.sdk.webkit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebView;

/**
 * Hands what the WebView can't show to the system, which downloads it.
 */
public class WebViewDownloadListener implements DownloadListener {

    private final Activity mActivity;

    public WebViewDownloadListener(Activity activity, WebView webView) {
        mActivity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
