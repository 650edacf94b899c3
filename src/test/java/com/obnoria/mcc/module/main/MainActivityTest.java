/*
 * Exercises MainActivity's page handling as it runs after the splash hand-off. start builds the
 * activity from an intent carrying the URL extra, waits for its start-up server calls, and keeps
 * the WebViewClient the activity installed. Robolectric's WebView only records calls, so each test
 * plays the navigation itself by invoking the client's callbacks. It then checks the progress UI,
 * the error view, started intents, loaded URLs, back handling and permission requests.
 */
package com.obnoria.mcc.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnoria.mcc.R;
import com.obnoria.mcc.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 3 to 7: the shop page as WelcomeActivity opens it, driven through the clients the activity sets. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String INDEX = "http://www.app-server.example/salemcc/app/index.do";
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView page;
    private WebViewClient client;

    /**
     * Each call builds a fresh activity and replaces all four fields, so a test that starts twice
     * checks only the second activity afterwards.
     */
    private void start(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Lets the calls MainActivity makes at start finish, and their results run on the main
        // thread, before the page is checked.
        Waits.forServerCalls();
        webView = activity.baseWebView;
        page = shadowOf(webView);
        client = page.getWebViewClient();
    }

    private Intent open(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("data_key_url", url);
    }

    @Test
    public void pageLoadsWithProgressBarOrLoadingDialog() throws Exception {
        start(open(INDEX));
        assertEquals(INDEX, page.getLastLoadedUrl());
        // Without a progress bar style extra, the activity shows load progress in this bar.
        ProgressBar progressBar = activity.progressBar;
        client.onPageStarted(webView, INDEX, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        page.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progressBar.getProgress());
        client.onPageFinished(webView, INDEX);
        assertEquals(View.GONE, progressBar.getVisibility());

        // Style 0 selects a loading dialog instead of the bar.
        start(open(INDEX).putExtra("data_key_progress_bar_style", 0));
        // A start for another URL followed by one for INDEX, as in a redirect; the dialog from the
        // first start must not stay showing once the page finishes.
        client.onPageStarted(webView, "http://www.app-server.example/salemcc/app/index", null);
        Dialog redirected = ShadowDialog.getLatestDialog();
        client.onPageStarted(webView, INDEX, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        client.onPageFinished(webView, INDEX);
        assertFalse(ShadowDialog.getLatestDialog().isShowing() || redirected.isShowing());
        client.onPageStarted(webView, INDEX, null);
        // An error between start and finish must still leave no dialog showing.
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", INDEX);
        client.onPageFinished(webView, INDEX);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void missingOrEmptyUrlToastsDataError() throws Exception {
        String error = RuntimeEnvironment.getApplication().getString(R.string.base_data_error);
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // Clearing the toast record makes the second assertion depend on the empty-URL start
        // alone.
        ShadowToast.reset();
        start(open(""));
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadErrorShowsRetryThatReloads() throws Exception {
        start(open(INDEX));
        View empty = activity.layoutEmpty;
        client.onPageStarted(webView, INDEX, null);
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", INDEX);
        client.onPageFinished(webView, INDEX);
        // An error during the load reveals layoutEmpty once the page finishes.
        assertEquals(View.VISIBLE, empty.getVisibility());

        empty.performClick();
        // Tapping the empty view reloads the page once; a load without errors then hides it again.
        assertEquals(1, page.getReloadInvocations());
        client.onPageStarted(webView, INDEX, null);
        client.onPageFinished(webView, INDEX);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void linksDialPayOrLoadInThePage() throws Exception {
        start(open(INDEX));
        // true means the web view does not load the link; the number goes to the dialler instead,
        // so the page URL stays INDEX.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:4008001234"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        assertEquals(INDEX, page.getLastLoadedUrl());

        // Ordinary links load in the same web view.
        client.shouldOverrideUrlLoading(webView, "http://www.app-server.example/salemcc/app/item.do");
        assertEquals("http://www.app-server.example/salemcc/app/item.do", page.getLastLoadedUrl());

        client.shouldOverrideUrlLoading(webView, "https://wx.tenpay.com/cgi-bin/pay?id=1");
        assertEquals("https://wx.tenpay.com/cgi-bin/pay?id=1", page.getLastLoadedUrl());
        // A payment page is loaded with a Referer header added.
        assertEquals("http://www.shop.example", page.getLastAdditionalHttpHeaders().get("Referer"));
        client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1");
        // The payment app's own scheme is opened with an ACTION_VIEW intent rather than loaded in
        // the page.
        Intent weixin = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, weixin.getAction());
        assertEquals("weixin://wap/pay?prepayid=1", weixin.getDataString());
        client.shouldOverrideUrlLoading(webView, "http://www.app-server.example/salemcc/app/order.do");
        // Pages loaded afterwards carry no extra headers, so the Referer applies only to the
        // payment page.
        assertNull(page.getLastAdditionalHttpHeaders());
        client.shouldOverrideUrlLoading(webView, "tel:4008001234");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

        // A fresh activity, with its own web view, for the second payment flow.
        start(open(INDEX));
        client.shouldOverrideUrlLoading(webView, "https://mclient.alipay.com/cashier/mobilepay.htm");
        assertEquals("https://mclient.alipay.com/cashier/mobilepay.htm", page.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startApp?appId=20000067");
        Intent alipay = shadowOf(activity).getNextStartedActivity();
        assertEquals("alipays://platformapi/startApp?appId=20000067", alipay.getDataString());
        assertTrue(alipay.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Its scheme link goes out as a browsable intent with no component, for the system to
        // resolve.
        assertNull(alipay.getComponent());
    }

    @Test
    public void backGoesBackThenTwoPressesOnTheIndexExit() throws Exception {
        start(open(INDEX));
        // Two history entries let the web view go back, so the first back press navigates instead
        // of exiting.
        page.pushEntryToHistory(INDEX);
        page.pushEntryToHistory("http://www.app-server.example/salemcc/app/item.do");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(INDEX, webView.getUrl());

        // Back on the index with no earlier entry, the first press only shows the exit hint; the
        // second press finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsAreAskedOnTheFirstStartOnly() throws Exception {
        start(open(INDEX));
        // The first start asks for 13 permissions in one request and stores permission_init_flag
        // in the mcc_properties preferences.
        assertEquals(13, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertTrue(activity.getSharedPreferences("mcc_properties", 0).getBoolean("permission_init_flag", false));
        start(open(INDEX));
        // The flag outlives the activity, so the second start requests nothing.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
