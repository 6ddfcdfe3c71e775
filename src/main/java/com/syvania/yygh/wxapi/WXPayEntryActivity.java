/*
 * Sends a WeChat pay request built from payment fields passed in as intent extras, then reports
 * the outcome to the activity that started it. onCreate reads the extras, creates the SDK client
 * and sends a PayReq. The pay result comes back later through onNewIntent, which hands the intent
 * to the SDK so that it calls onResp. onResp maps the error code to postPaySuccess or postPayFail,
 * which both finish the activity.
 */
package com.syvania.yygh.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Iterator;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxapi;
    /**
     * Read before any check, so both success and failure results carry the caller's value back.
     */
    private String jsCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dumpIntent(getIntent());

        Intent intent = getIntent();

        jsCallback = intent.getStringExtra("js_callback");

        // Without appId the activity ends with a failure result before the client is created,
        // leaving wxapi null.
        if (!intent.hasExtra("appId")) {
            Toast.makeText(this, "参数有误", Toast.LENGTH_SHORT).show();
            postPayFail();
            return;
        }

        wxapi = WXAPIFactory.createWXAPI(this, intent.getStringExtra("appId"));

        if (!wxapi.isWXAppInstalled()) {
            Toast.makeText(this, "未安装微信客户端", Toast.LENGTH_SHORT).show();
            postPayFail();
            return;
        }

        PayReq req = new PayReq();
        req.appId = intent.getStringExtra("appId");
        req.partnerId = intent.getStringExtra("partnerId");
        req.prepayId = intent.getStringExtra("prepayId");
        req.nonceStr = intent.getStringExtra("nonceStr");
        req.timeStamp = intent.getStringExtra("timeStamp");
        req.packageValue = intent.getStringExtra("packageValue");
        req.sign = intent.getStringExtra("sign");

        // Nothing is returned here; the result arrives later as a new intent handled in
        // onNewIntent.
        wxapi.sendReq(req);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(">>>", "onNewIntent");
        dumpIntent(intent);
        // wxapi is null if onCreate returned early, and intents arriving then are not passed to
        // the SDK.
        if (wxapi != null) {
            wxapi.handleIntent(intent, this);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.d(">>>", String.valueOf(baseReq.openId));
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses of any other type are ignored and leave the activity open.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                postPaySuccess();
            } else {
                postPayFail();
            }
        }
    }

    // Logs only the extra keys; values carry payment signatures and ids.
    private void dumpIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Iterator<String> iter = extras.keySet().iterator();
            Log.e(">>>", "Dumping Intent start");
            while (iter.hasNext()) {
                String key = iter.next();
                Log.e(">>>", "[" + key + "]");
            }

            Log.e(">>>", "Dumping Intent end");
        }

    }

    protected void postPaySuccess() {
        Intent intent = new Intent();
        intent.putExtra("js_callback", jsCallback);
        intent.putExtra("json_result", "0");
        // Success and failure both use RESULT_OK, so the caller must check json_result ("0" or
        // "1") to tell them apart.
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void postPayFail() {
        Intent intent = new Intent();
        intent.putExtra("js_callback", jsCallback);
        intent.putExtra("json_result", "1");
        setResult(RESULT_OK, intent);
        finish();
    }


}
