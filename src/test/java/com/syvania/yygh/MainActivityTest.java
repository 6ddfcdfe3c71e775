/*
 * Checks the agreement gate of MainActivity under Robolectric. On a first start the dialog ignores
 * back, its privacy link opens a view intent, and agree stores the version and opens the page; a
 * later start then goes straight to the page. With an older stored version the dialog shows the
 * update wording, and disagree finishes without starting anything or changing the stored value.
 */
package com.syvania.yygh;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import com.syvania.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog fragment is shown through a fragment transaction, so the main looper is
        // drained before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Dialog agreement(MainActivity activity) {
        // Looks up the fragment by the agreement tag MainActivity uses when it shows it.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("agreement")).getDialog();
    }

    @Test
    public void firstStartAgreesThenNextStartOpensThePage() {
        MainActivity activity = start();
        Dialog dialog = agreement(activity);
        assertEquals("个人信息保护指引", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());

        TextView content = (TextView) dialog.findViewById(R.id.web_content);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《隐私协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(content);
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://app.example/client/agreement?agreement=privacy_protocol", privacy.getDataString());

        dialog.findViewById(R.id.tv_agreement_ok).performClick();
        // Agreeing writes this build's version code, which is why the second start below skips the
        // dialog.
        assertEquals(BuildConfig.VERSION_CODE, SPUtil.get(activity, "guide_version", 0));
        assertOpensPage(activity);

        // A second MainActivity in the same test reads the same stored preferences, so it opens
        // the page directly.
        assertOpensPage(start());
    }

    @Test
    public void olderVersionAsksAgainAndDisagreeCloses() {
        // Storing one below this build's version code makes the gate show the dialog again.
        SPUtil.put(RuntimeEnvironment.getApplication(), "guide_version", BuildConfig.VERSION_CODE - 1);
        MainActivity activity = start();
        Dialog dialog = agreement(activity);
        assertEquals("协议更新提示", ((TextView) dialog.findViewById(R.id.tv_name)).getText().toString());

        dialog.findViewById(R.id.tv_disagree).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Disagreeing must leave the stored version as it was, so the next start asks again.
        assertEquals(BuildConfig.VERSION_CODE - 1, SPUtil.get(activity, "guide_version", 0));
    }

    private static void assertOpensPage(MainActivity activity) {
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(BuildConfig.URL, web.getDataString());
        assertTrue(activity.isFinishing());
    }
}
