/*
 * Gives the page two native calls. Each parses a JSON string from the page, copies chosen fields
 * into Intent extras and starts a native screen from the held activity. The pay call starts its
 * screen for a result under REQUEST_WX_PAY and passes the page's callback along, so the answer can
 * reach the page later. The update call starts its screen without waiting for a result. As with
 * any JavascriptInterface method, both run on the WebView's bridge thread, not the main thread,
 * and malformed JSON starts nothing; the exception is only printed.
 */
package com.syvania.sdk.webkit;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.syvania.yygh.CheckUpdateActivity;
import com.syvania.yygh.wxapi.WXPayEntryActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's bridge, added to the WebView as "nativeApp".
 */
public class NativeJavascriptInterface {

    private static final int REQUEST_WX_PAY = 1;
    /**
     * Only these keys are forwarded. A key missing from the page's JSON is skipped, so the pay
     * screen gets no extra for it.
     */
    private static final String[] WX_PAY_KEYS = {"appId", "partnerId", "prepayId", "nonceStr", "timeStamp", "packageValue", "sign"};

    private final Activity mActivity;

    public NativeJavascriptInterface(Activity activity, WebView webView) {
        mActivity = activity;
    }

    /**
     * 微信支付，结果经 WebActivity.onActivityResult 回调页面的 jsCallback
     */
    @JavascriptInterface
    public void wxPay(String json, String jsCallback) {
        try {
            JSONObject object = new JSONObject(json);
            Intent intent = new Intent(mActivity, WXPayEntryActivity.class);
            for (String key : WX_PAY_KEYS) {
                if (object.has(key)) {
                    intent.putExtra(key, object.getString(key));
                }
            }
            intent.putExtra("js_callback", jsCallback);
            mActivity.startActivityForResult(intent, REQUEST_WX_PAY);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查更新
     */
    @JavascriptInterface
    public void checkUpdate(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Intent intent = new Intent(mActivity, CheckUpdateActivity.class);
            intent.putExtra("apk_name", object.optString("apk_name"));
            intent.putExtra("apk_url", object.optString("apk_url"));
            intent.putExtra("version_code", object.optString("version_code"));
            intent.putExtra("desc", object.optString("desc"));
            // optInt gives 0 when is_force is missing or not numeric, so an update is optional
            // unless the page says otherwise; the string fields fall back to an empty string.
            intent.putExtra("is_force", object.optInt("is_force", 0));
            mActivity.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
