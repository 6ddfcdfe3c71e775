/*
 * Covers WebActivity under Robolectric through its WebView shadow: loading, errors and reload, the
 * title and back icon, tel and mailto links, the geolocation prompt, back navigation with a
 * press-again toast, downloads and the MIUI version helper. The other tests also use startPage and
 * nativeApp to open the page the way MainActivity does and to reach the bridge it registers.
 */
package com.syvania.yygh;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syvania.sdk.webkit.NativeJavascriptInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * setUp assigns these anew before each test, so every test starts from a freshly loaded page.
     */
    private WebActivity activity;
    private WebView webView;
    private ShadowWebView shadowWebView;

    /** Opens the page as MainActivity does. */
    static WebActivity startPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).setData(Uri.parse(BuildConfig.URL));
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    static NativeJavascriptInterface nativeApp(WebActivity page) {
        // The bridge is read back from the WebView shadow under the name the page calls it by, so
        // tests can call its methods directly instead of through JavaScript.
        return (NativeJavascriptInterface) shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("nativeApp");
    }

    @Before
    public void setUp() {
        activity = startPage();
        webView = (WebView) activity.findViewById(R.id.webView);
        shadowWebView = shadowOf(webView);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void loadsErrorsReloadsAndShowsTitle() {
        assertEquals(BuildConfig.URL, shadowWebView.getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.progressBar1));

        WebViewClient client = shadowWebView.getWebViewClient();
        // A failed subresource must leave the page shown. A main-frame error followed by
        // onPageFinished shows the fail layout and hides both the WebView and the progress bar.
        client.onReceivedError(webView, request(BuildConfig.URL + "logo.png", false), null);
        assertEquals(View.GONE, visibility(R.id.layout_fail));
        assertEquals(View.VISIBLE, visibility(R.id.webView));
        client.onReceivedError(webView, request(BuildConfig.URL, true), null);
        client.onPageFinished(webView, BuildConfig.URL);
        assertEquals(View.VISIBLE, visibility(R.id.layout_fail));
        assertEquals(View.GONE, visibility(R.id.webView));
        assertEquals(View.GONE, visibility(R.id.progressBar1));

        // Reload calls WebView.reload once and shows progress again; a clean onPageFinished then
        // brings the WebView back and hides the fail layout.
        activity.findViewById(R.id.tv_reload).performClick();
        assertEquals(1, shadowWebView.getReloadInvocations());
        assertEquals(View.VISIBLE, visibility(R.id.progressBar1));
        client.onPageFinished(webView, BuildConfig.URL);
        assertEquals(View.GONE, visibility(R.id.layout_fail));
        assertEquals(View.VISIBLE, visibility(R.id.webView));

        TextView title = (TextView) activity.findViewById(R.id.tv_header_title);
        // canGoBack is set before the title arrives, and the back icon is checked only after 500
        // ms of main-looper time has passed.
        shadowWebView.setCanGoBack(true);
        shadowWebView.getWebChromeClient().onReceivedTitle(webView, "预约挂号");
        assertEquals("预约挂号", title.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, visibility(R.id.iv_header_back));
        // The test expects this particular title to leave the header empty instead of showing it.
        shadowWebView.getWebChromeClient().onReceivedTitle(webView, "网页无法打开");
        assertEquals("", title.getText().toString());
    }

    @Test
    public void telAndMailtoLeaveThePageThroughBothOverloads() {
        WebViewClient client = shadowWebView.getWebViewClient();
        // Both the String and the WebResourceRequest overloads must return true, starting
        // ACTION_DIAL for tel and ACTION_SENDTO for mailto.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertStarted(Intent.ACTION_DIAL, "tel:10086");
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@app.example"));
        assertStarted(Intent.ACTION_SENDTO, "mailto:help@app.example");
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086", true)));
        assertStarted(Intent.ACTION_DIAL, "tel:10086");
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@app.example", true)));
        assertStarted(Intent.ACTION_SENDTO, "mailto:help@app.example");

        // An ordinary https URL returns false, and the shadow then records it as the last loaded
        // URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://app.example/client/doctor"));
        assertEquals("https://app.example/client/doctor", shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void locationGoesOnlyToWhatTheUserAllows() {
        final List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(allow);
            }
        };
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example/", callback);
        // Nothing reaches the callback until the dialog is answered; deny then allow must yield
        // false then true.
        assertTrue(answers.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example/", callback);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(false, true), answers);
    }

    @Test
    public void backGoesBackInThePageThenAsksBeforeExit() {
        shadowWebView.setCanGoBack(true);
        activity.onBackPressed();
        // While the page has history, back goes back in the WebView. Without history, the first
        // press only shows a toast and the second press finishes.
        assertEquals(1, shadowWebView.getGoBackInvocations());

        shadowWebView.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadGoesToTheSystem() {
        // Reaches WebViewDownloadListener through the shadow, so the expected result is
        // ACTION_VIEW on the same URL.
        shadowWebView.getDownloadListener().onDownloadStart("https://app.example/report.pdf", "", "", "application/pdf", 1024);
        assertStarted(Intent.ACTION_VIEW, "https://app.example/report.pdf");
    }

    @Test
    public void miuiVersionIsReadFromTheSystemProperty() {
        // Robolectric has no MIUI property, so the helper gives -1 until the property is
        // overridden with V9.
        assertEquals(-1, Utils.getMIUIVersion());
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V9");
        assertEquals(9, Utils.getMIUIVersion());
    }

    private void assertStarted(String action, String data) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /**
     * Only the URL and the main-frame flag vary per call; redirect, gesture, method and headers
     * are fixed.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
