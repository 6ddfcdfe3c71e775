/*
 * Shows the agreement dialog when the stored guide_version is below this build's version code,
 * opens the page only on agree and finishes on disagree; otherwise it opens the page at once.
 */
package com.syvania.yygh;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.syvania.utils.SPUtil;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int guideVersion = SPUtil.get(this, "guide_version", 0);
        if (guideVersion < BuildConfig.VERSION_CODE) {
            // The flag is true when any earlier agreement was stored (a value above 0);
            // MainActivityTest shows this picks the update wording, while a stored 0 gets the
            // first-start wording.
            AgreementDialogFragment fragment = AgreementDialogFragment.newInstance(guideVersion > 0);
            fragment.setOnAgreementAgreeListener(new AgreementDialogFragment.OnAgreementAgreeListener() {
                @Override
                public void onAgree() {
                    openWeb();
                }

                @Override
                public void onDisagree() {
                    finish();
                }
            });
            fragment.show(getSupportFragmentManager(), "agreement");
        } else {
            openWeb();
        }
    }

    private void openWeb() {
        Intent intent = new Intent(this, WebActivity.class);
        intent.setData(Uri.parse(BuildConfig.URL));
        startActivity(intent);
        // Finishing takes this screen off the back stack, so back from the page does not return
        // here.
        finish();
    }
}
