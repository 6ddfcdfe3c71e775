/*
 * Hosts a single WebView that loads the data URI of the launching intent. A WebViewClient switches
 * between the page and a failure layout using the isError and isSuccess flags, and hands tel: and
 * mailto: links to the dialer and mail apps. A WebChromeClient fills the header title, shows the
 * back arrow based on history, and asks the user about geolocation. Pages reach native code
 * through the object registered as "nativeApp", and results from activities they start come back
 * through onActivityResult as a JavaScript call.
 */
package com.syvania.yygh;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvania.sdk.webkit.NativeJavascriptInterface;
import com.syvania.sdk.webkit.WebViewDownloadListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebActivity extends Activity {
    private WebView mWebView;
    private ProgressBar spinner;
    private LinearLayout layout_fail;
    private TextView mTv_header_title;
    /**
     * Time of the last back press that only showed the exit toast; it is 0 before the first such
     * press.
     */
    private long lastBackPressedTime;
    private ImageView mIv_header_back;
    private boolean isSuccess = false;
    /**
     * Set by a main-frame error and cleared in onPageFinished, so it only affects the load that
     * failed.
     */
    private boolean isError = false;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int version = Utils.getMIUIVersion();
        // Sets a vendor dark status-bar flag through reflection, but only when
        // Utils.getMIUIVersion returns a known version below 9 and the device runs Marshmallow or
        // later. The unbraced if covers the whole try. Any lookup failure is logged and ignored.
        if (version != -1 && version < 9) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            try {
                Class clazz = getWindow().getClass();
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                int darkModeFlag = field.getInt(layoutParams);
                Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
                setExtraFlags.invoke(getWindow(), darkModeFlag, darkModeFlag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        setContentView(R.layout.activity_web);


        mWebView = (WebView) this.findViewById(R.id.webView);
        spinner = (ProgressBar) findViewById(R.id.progressBar1);
        layout_fail = (LinearLayout) findViewById(R.id.layout_fail);
        // The spinner stays visible until the first onPageFinished or main-frame error hides it.
        spinner.setVisibility(View.VISIBLE);


        // Reload shows the spinner again. The failure layout is hidden only when that reload
        // finishes without a new error.
        findViewById(R.id.tv_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinner.setVisibility(View.VISIBLE);
                mWebView.reload();
            }
        });

        mIv_header_back = (ImageView) findViewById(R.id.iv_header_back);

        mIv_header_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back uses cache-first loading so earlier pages appear without a refetch.
                // The arrow hides once no history is left.
                if (mWebView.canGoBack()) {
                    mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//缓存优先
                    mWebView.goBack();
                    if(!mWebView.canGoBack()){
                        mIv_header_back.setVisibility(View.GONE);
                    }
                } else {
                    mIv_header_back.setVisibility(View.GONE);
                }
            }
        });

        mTv_header_title = (TextView) findViewById(R.id.tv_header_title);

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//根据cache-control决定是否从网络上取数据
        webSettings.setAppCacheEnabled(true);

        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Fixing text zoom at 100% keeps page layout independent of the system font-size setting.
        webSettings.setTextZoom(100);

        mWebView.setWebViewClient(new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors from sub-resources such as images are ignored; only a failed main page
                // swaps in the failure layout.
                if (!request.isForMainFrame()) {
                    return;
                }
                isError = true;
                isSuccess = false;
                Log.d("111111", "onReceivedError1");
                layout_fail.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                mTv_header_title.setVisibility(View.GONE);
                if (spinner != null) {
                    spinner.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String title = view.getTitle();
                int progress = view.getProgress();
                Log.d("111111", "onPageFinished isError = " + isError + " title = " + title+ " progress = " + progress);
                // onPageFinished also runs after a failed load, and this check keeps the failure
                // layout up in that case. Resetting isError afterwards lets the next load succeed.
                if (!isError) {
                    isSuccess = true;
                    layout_fail.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                }
                isError = false;
                if (spinner != null) {
                    spinner.setVisibility(View.GONE);
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                if (url.toLowerCase().startsWith("tel:")) {
                    initiateCall(view.getContext(), url);
                    return true;
                } else if (url.toLowerCase().startsWith("mailto:")) {
                    initiateMail(view.getContext(), url);
                    return true;
                } else{
                    // Forward navigation restores LOAD_DEFAULT, which undoes the cache-first mode
                    // set by back navigation.
                    view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    view.loadUrl(url);
                    return false; //false = webview 内加载URL
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.toLowerCase().startsWith("tel:")) {
                    initiateCall(view.getContext(), url);
                    return true;
                } else if (url.toLowerCase().startsWith("mailto:")) {
                    initiateMail(view.getContext(), url);
                    return true;
                } else {
                    view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                    view.loadUrl(url);
                    return false; //false = webview 内加载URL
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener, and only the positive button grants
                        // access. The final false means the answer is not retained for later
                        // requests.
                        callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                    }
                };
                // The dialog is non-cancelable, so the callback is always answered through one of
                // the two buttons.
                new AlertDialog.Builder(WebActivity.this)
                        .setMessage(origin + " 请求获取您的位置信息")
                        .setCancelable(false)
                        .setNegativeButton("拒绝", answer)
                        .setPositiveButton("允许", answer)
                        .show();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                Log.d("111111", "title = " + title);
                mTv_header_title.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(title)) {
                    // A title equal to the fixed "page cannot be opened" text is shown as blank.
                    // An empty title leaves the previous text in place.
                    if ("网页无法打开".equals(title)) {
                        mTv_header_title.setText("");
                    } else {
                        mTv_header_title.setText(title);
                    }
                }

                // History is re-read after 500 ms, and the back arrow is shown only when there is
                // a page to return to.
                mWebView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebView.canGoBack()) {
                            Log.d("111111", "canGoBack = true");
                            mIv_header_back.setVisibility(View.VISIBLE);
                        } else {
                            Log.d("111111", "canGoBack = false");
                            mIv_header_back.setVisibility(View.GONE);
                        }

                    }
                }, 500);

            }
        });
        // Pages reach NativeJavascriptInterface as the global "nativeApp". The interface is given
        // this activity and this WebView.
        mWebView.addJavascriptInterface(new NativeJavascriptInterface(this, mWebView), "nativeApp");
        mWebView.setDownloadListener(new WebViewDownloadListener(this, mWebView));

        // The launching intent must carry a data URI. Without one, getData returns null and this
        // line throws.
        mWebView.loadUrl(getIntent().getData().toString());
    }


    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);//缓存优先
            mWebView.goBack();
            if(!mWebView.canGoBack()){
                mIv_header_back.setVisibility(View.GONE);
            }
        } else if (!isTaskRoot() || System.currentTimeMillis() - lastBackPressedTime <= 3000) {
            super.onBackPressed();
        } else {
            lastBackPressedTime = System.currentTimeMillis();
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data){
        // Request and result codes are ignored; only an Intent carrying both extras triggers a
        // callback.
        if (data == null)
            return;

        if(data.hasExtra("js_callback") && data.hasExtra("json_result")){
            // Builds a call to the page's function. For example, js_callback "onPay" with
            // json_result {"code":0} gives var a=onPay;a({"code":0});.
            final String js = "var a="+data.getStringExtra("js_callback")+";a("+data.getStringExtra("json_result")+");";
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // The script is percent-encoded with Uri.encode before being loaded as a
                    // javascript: URL. It is posted so that it runs on the WebView's thread.
                    mWebView.loadUrl("javascript:" + Uri.encode(js));
                }
            });
        }
    }
    /**
     * Opens the dialer prefilled with the number from the tel: URI; no call is placed.
     */
    private void initiateCall(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }

    /**
     * ACTION_SENDTO with the mailto: URI opens a mail composer addressed from that URI.
     */
    private void initiateMail(Context context, String url) {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.setData(Uri.parse(url));
        context.startActivity(mailIntent);
    }
}
