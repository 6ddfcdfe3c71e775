/*
 * Shows a full-screen privacy-consent dialog whose title depends on the is_update argument given
 * to newInstance. Its body text has a clickable privacy link that opens the agreement through an
 * ACTION_VIEW intent. Every key press is swallowed, so the dialog closes only through its agree or
 * disagree buttons, and both buttons report to the listener set with setOnAgreementAgreeListener.
 * Agreeing also stores the current BuildConfig.VERSION_CODE under "guide_version" through SPUtil.
 * The listener must be set before the user taps, because without one neither button does anything.
 */
package com.syvania.yygh;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.syvania.utils.SPUtil;
import com.syvania.utils.SpanUtils;

public class AgreementDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView tv_agreement_ok;
    private TextView tv_disagree;
    private TextView tv_name;
    /**
     * Argument key read in onCreate: true selects the update title, and false or missing selects
     * the first-launch title.
     */
    public static final String KEY_IS_UPDATE = "is_update"; //true = 更新 ； false = 首次

    private boolean isUpdate;

    public static AgreementDialogFragment newInstance(boolean isUpdate) {
        AgreementDialogFragment fragment = new AgreementDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_UPDATE,isUpdate);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are absent only when the fragment was created without newInstance; isUpdate
        // then stays false.
        if(getArguments() != null){
            isUpdate = getArguments().getBoolean(KEY_IS_UPDATE,false);
        }
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_agreement, null);
        final Dialog dialog = new Dialog(getActivity(),R.style.dialog_fullscreen);
        dialog.setContentView(root);
        // On Lollipop and later the window gets a translucent dark status bar. getWindow is
        // null-checked before it is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && dialog.getWindow() != null) {
            dialog.getWindow().setStatusBarColor(Color.parseColor("#b2000000"));
        }

        tv_name=(TextView)root.findViewById(R.id.tv_name);
        tv_agreement_ok=(TextView)root.findViewById(R.id.tv_agreement_ok);
        tv_disagree=(TextView)root.findViewById(R.id.tv_disagree);

        TextView textView = (TextView) root.findViewById(R.id.web_content);
        tv_agreement_ok.setOnClickListener(this);
        tv_disagree.setOnClickListener(this);
        if(isUpdate){
            tv_name.setText("协议更新提示");
        }else{
            tv_name.setText("个人信息保护指引");
        }

        // Builds the body text in one pass. Only the bracketed privacy-title segment is coloured,
        // underlined and clickable through MyURLSpan.
        SpanUtils
                .with(textView)
                .append("亲，感谢您对“上海预约挂号”的支持和信赖，依据国家和有关部门互联网安全监管要求，您可通过点击")
                .append("《隐私协议》").setForegroundColor(Color.parseColor("#5AB5FB")).setClickSpan(new MyURLSpan()).setUnderline()
                .append("，需要您授权同意才能使用本软件。")
                .create();

        tv_disagree.setVisibility(View.VISIBLE);
        tv_agreement_ok.setText("同意并继续");
        // Consuming every key, back included, stops the user from dismissing the dialog without
        // making a choice.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;//true = 拦截按键，不执行任何操作
            }
        });

        return dialog;
    }


    //MyURLSpan 继承该类ClickableSpan，重写 updateDrawState和onClick事件
    class MyURLSpan extends ClickableSpan {
        /**
         * Keeps the default link styling from super but turns the underline off when the span is
         * drawn.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

        /**
         * Opens the privacy agreement page in whatever app handles an ACTION_VIEW web URI.
         */
        @Override
        public void onClick(View widget) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse("https://app.example/client/agreement?agreement=privacy_protocol");
            intent.setData(content_url);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // On agree, the version code is written before the listener is notified, so the listener
        // can rely on it being stored. dismissAllowingStateLoss avoids an exception if the host
        // has already saved its state.
        if(v.getId()==R.id.tv_agreement_ok){
            if(onAgreementAgreeListener != null){
                SPUtil.put(getContext(), "guide_version", BuildConfig.VERSION_CODE);
                onAgreementAgreeListener.onAgree();
                dismissAllowingStateLoss();
            }
        }else if(v.getId()==R.id.tv_disagree){
            if(onAgreementAgreeListener != null){
                dismissAllowingStateLoss();
                onAgreementAgreeListener.onDisagree();
            }
        }
    }

    public interface OnAgreementAgreeListener{
        void onAgree();

        void onDisagree();
    }

    private AgreementDialogFragment.OnAgreementAgreeListener onAgreementAgreeListener;

    public void setOnAgreementAgreeListener(AgreementDialogFragment.OnAgreementAgreeListener l){
        this.onAgreementAgreeListener = l;
    }
}
