/*
 * Tests the pay round trip under Robolectric. The bridge forwards all seven keys and the callback
 * to WXPayEntryActivity; with no pay client installed, that screen returns json_result "1", and
 * the page then runs the callback with that value. It also covers a request missing every key and
 * how onResp maps error codes to the result.
 */
package com.syvania.yygh;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.syvania.yygh.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXPayTest {

    /**
     * A JavaScript function expression; the page later runs it as var a=...;a(result);, so it is
     * passed as an expression, not a function name.
     */
    private static final String CALLBACK = "function(r){window.payResult=r}";

    private static WXPayEntryActivity pay(Intent intent) {
        // setup runs onCreate, where the pay screen checks its extras; in these tests it shows a
        // toast and finishes right away.
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup().get();
    }

    @Test
    public void payWithoutWeChatCallsThePageBackWithOne() {
        WebActivity page = WebActivityTest.startPage();
        WebActivityTest.nativeApp(page).wxPay("{\"appId\":\"appId!\",\"partnerId\":\"partnerId!\",\"prepayId\":\"prepayId!\",\"nonceStr\":\"nonceStr!\","
                + "\"timeStamp\":\"timeStamp!\",\"packageValue\":\"packageValue!\",\"sign\":\"sign!\"}", CALLBACK);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        Intent request = started.intent;
        assertEquals(WXPayEntryActivity.class.getName(), request.getComponent().getClassName());
        // Each value is its key plus "!", so every extra can be traced to its own JSON field.
        for (String key : new String[]{"appId", "partnerId", "prepayId", "nonceStr", "timeStamp", "packageValue", "sign"}) {
            assertEquals(key + "!", request.getStringExtra(key));
        }
        assertEquals(CALLBACK, request.getStringExtra("js_callback"));

        WXPayEntryActivity pay = pay(request);
        assertEquals("未安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
        Intent result = shadowOf(pay).getResultIntent();
        assertEquals("1", result.getStringExtra("json_result"));

        // Feeds the pay screen's result code and intent back to the page, together with the
        // original request, as onActivityResult would receive them.
        shadowOf(page).receiveResult(request, shadowOf(pay).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        String loaded = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // The loaded URL is decoded first; with result 1 it must read javascript:var
        // a=<callback>;a(1);.
        assertEquals("javascript:var a=" + CALLBACK + ";a(1);", Uri.decode(loaded));
    }

    @Test
    public void payWithoutAppIdFails() {
        // With no pay keys at all, the screen rejects the request but still returns the callback
        // with result "1", so the page learns of the failure.
        Intent request = new Intent(RuntimeEnvironment.getApplication(), WXPayEntryActivity.class).putExtra("js_callback", CALLBACK);
        WXPayEntryActivity pay = pay(request);
        assertEquals("参数有误", ShadowToast.getTextOfLatestToast());
        assertEquals("1", shadowOf(pay).getResultIntent().getStringExtra("json_result"));
        assertEquals(CALLBACK, shadowOf(pay).getResultIntent().getStringExtra("js_callback"));
    }

    @Test
    public void payResponseDecidesTheResult() {
        // ERR_OK maps to "0" and user cancel to "1". Both finish with RESULT_OK, so the outcome is
        // in json_result, not in the result code.
        assertEquals("0", respond(new PayResp(), BaseResp.ErrCode.ERR_OK).getStringExtra("json_result"));
        assertEquals("1", respond(new PayResp(), BaseResp.ErrCode.ERR_USER_CANCEL).getStringExtra("json_result"));

        // Built without setup. A response that is not a pay response is ignored, and the screen
        // stays open.
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).get();
        pay.onResp(new SendMessageToWX.Resp());
        assertFalse(pay.isFinishing());
    }

    private static Intent respond(BaseResp resp, int errCode) {
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class).get();
        resp.errCode = errCode;
        pay.onResp(resp);
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        return shadowOf(pay).getResultIntent();
    }
}
