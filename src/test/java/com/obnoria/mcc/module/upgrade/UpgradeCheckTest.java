/*
 * Tests the upgrade check that MainActivity runs on start, and HttpJsonTask's callback rules,
 * against a local MockWebServer. The server speaks TLS with a certificate loaded from a PKCS12
 * file, and the HTTPS proxy system properties send the app's HTTPS traffic to it. So each
 * connection starts with a plain CONNECT and continues over TLS. Its dispatcher records every
 * other request, waits delay milliseconds and replies with answer. Upgrade events posted on the
 * default EventBus collect in events, and start builds MainActivity with the shop URL and waits
 * for its calls.
 */
package com.obnoria.mcc.module.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obnoria.mcc.Waits;
import com.obnoria.mcc.base.http.HttpJsonTask;
import com.obnoria.mcc.module.main.MainActivity;
import com.obnoria.mcc.module.upgrade.event.UpgradeEvent;
import com.obnoria.mcc.module.upgrade.helper.UpgradeHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Jobs 8 and 9: the upgrade check at MainActivity's start and the HttpJsonTask rules, against a server on 127.0.0.1
 * that the app reaches as its HTTPS proxy and that holds the certificate of the stand-in for the app's server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    /**
     * A success answer (code 1000) offering version 2, newer than the app's version code of 1; %d
     * is filled with isForce.
     */
    private static final String NEWER = "{\"code\":1000,\"msg\":\"ok\",\"results\":[{\"versionCode\":2,\"versionName\":\"1.1\","
            + "\"description\":\"fixes\\\\nfaster\",\"downloadUrl\":\"http://www.app-server.example/mcc.apk\",\"isForce\":%d}]}";
    private MockWebServer server;
    /**
     * Volatile because the test thread sets these while the server's thread reads them for each
     * request.
     */
    private volatile String answer;
    private volatile long delay;
    /**
     * Synchronized because the server thread adds to it while the test thread reads it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<UpgradeEvent> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        KeyStore key = KeyStore.getInstance("PKCS12");
        key.load(new FileInputStream("stubs/server/app-server.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = new MockWebServer();
        // The second argument makes the server expect the proxy's CONNECT in plain text before it
        // switches to TLS.
        server.useHttps(tls.getSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            /** Each connection begins with the CONNECT of the app's HTTPS proxy, then speaks TLS. */
            @Override
            public MockResponse peek() {
                // UPGRADE_TO_SSL_AT_END turns the connection into TLS after this response, which
                // is what the proxy tunnel needs.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if ("CONNECT".equals(request.getMethod())) {
                    // The CONNECT gets the same upgrading response and is not recorded, so
                    // requests holds only the app's own calls.
                    return peek();
                }
                // Recorded as method, path, body and X-Probe header joined by spaces; a missing
                // header shows as null, and an empty body leaves two spaces.
                requests.add(request.getMethod() + " " + request.getPath() + " " + request.getBody().readUtf8()
                        + " " + request.getHeader("X-Probe"));
                // Holding the response keeps a call in flight, which the manual-check and cancel
                // cases rely on.
                Thread.sleep(delay);
                return new MockResponse().setBody(answer);
            }
        });
        server.start();
        // Set before any call, so the app's HTTPS requests reach this server as their proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() throws Exception {
        // Unregistering keeps this instance from collecting events posted in later tests.
        EventBus.getDefault().unregister(this);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.shutdown();
    }

    @Subscribe
    public void onUpgrade(UpgradeEvent event) {
        events.add(event);
    }

    private MainActivity start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("data_key_url", "http://www.app-server.example/salemcc/app/index.do");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Waits.forServerCalls();
        return activity;
    }

    @Test
    public void newerVersionIsOfferedUntilCancelled() throws Exception {
        answer = String.format(NEWER, 0);
        start();
        // The check is a POST with an app_type body and no X-Probe header.
        assertEquals("POST /salemcc/app_ajax?type=latest_version {\"app_type\":0} null",
                requests.get(0));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // JSON parsing leaves a backslash followed by n, which the dialog content shows as a line
        // break.
        assertEquals("fixes\nfaster", dialog.getContentView().getText().toString());
        // isForce 0 makes the dialog cancellable.
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(UpgradeEvent.Action.UPGRADE_UPDATE, events.get(0).getAction());
        assertEquals(2, events.get(0).getUpgrade().getVersionCode());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button starts an ACTION_VIEW for the download URL, seen on the application
        // context, and dismisses the dialog.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.app-server.example/mcc.apk", view.getDataString());
        assertFalse(dialog.isShowing());

        // Accepting stored nothing, so a new start offers the same version again in a new dialog.
        start();
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        again.getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button of a non-forced offer stores the offered version code, 2, as
        // ignored.
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("mcc_properties", Context.MODE_PRIVATE)
                .getInt("ignore_version_code", 0));

        start();
        // With version 2 ignored, no new dialog appears and no third event is posted.
        assertSame(again, ShadowDialog.getLatestDialog());
        assertEquals(2, events.size());
    }

    @Test
    public void forcedUpgradeCannotBeCancelledAndItsDismissalClosesTheApp() throws Exception {
        answer = String.format(NEWER, 1);
        MainActivity activity = start();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // isForce 1 makes the dialog impossible to cancel.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // Idled so anything the dismissal posted to the main thread runs before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Declining a forced offer stores no ignored version.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("mcc_properties", Context.MODE_PRIVATE)
                .contains("ignore_version_code"));
    }

    @Test
    public void nothingShowsWithoutANewerVersion() throws Exception {
        // Version 1 equals the app's own and version 0 is older; code 1001 is not a success, and
        // an empty results list offers nothing.
        String[] answers = {
                NEWER.replace("\"versionCode\":2", "\"versionCode\":1"),
                NEWER.replace("\"versionCode\":2", "\"versionCode\":0"),
                NEWER.replace("1000", "1001"),
                "{\"code\":1000,\"msg\":\"ok\",\"results\":[]}",
        };
        for (String each : answers) {
            // String.format fills isForce where %d remains; the last answer has none, and the
            // extra argument is ignored.
            answer = String.format(each, 0);
            start();
        }
        // With the server down, the last start's call cannot connect, so it adds no entry to
        // requests.
        server.shutdown();
        start();
        assertEquals(answers.length, requests.size());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(events.isEmpty());
    }

    @Test
    public void manualCheckShowsLoadingThenAlreadyLatest() throws Exception {
        answer = "{\"code\":1000,\"msg\":\"ok\",\"results\":[]}";
        // The 300 ms delay keeps the call open long enough to see the loading dialog.
        delay = 300;
        MainActivity activity = start();
        // true asks for the manual check, which shows a loading dialog and, when nothing is newer,
        // a toast rather than silence.
        UpgradeHelper.getInstance().upgrade(activity, true);
        MaterialDialog loading = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Waits.forServerCalls();
        assertFalse(loading.isShowing());
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    /** A task that records what HttpJsonTask hands it. */
    static class ProbeTask extends HttpJsonTask<String> {
        final List<String> calls = new ArrayList<>();

        @Override
        protected String initAction() {
            return "https://www.app-server.example/probe";
        }

        @Override
        protected JSONObject initParams() {
            return null;
        }

        @Override
        public Method getMethod() {
            return Method.GET;
        }

        @Override
        protected Map<String, String> getHeaders() {
            return Collections.singletonMap("X-Probe", "yes");
        }

        @Override
        protected String parseResponse(JSONObject jsonObject) {
            // Records the code and message HttpJsonTask parsed before it asks for the result.
            calls.add("parse " + getResCode() + " " + getResDesc());
            // opt returns null when data is absent, so toString throws here; the 1000 answer
            // without data uses this to reach onError.
            return jsonObject.opt("data").toString();
        }

        @Override
        public void onSuccess(String result) {
            // The last part tells whether the callback ran on the main thread.
            calls.add("success " + result + " " + getResCode() + " " + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        public void onError(Throwable error, int errorNo, String errorMsg) {
            calls.add("error " + errorNo);
        }
    }

    @Test
    public void httpJsonTaskRules() throws Exception {
        // Four replies: a non-1000 code with data, the 2101 code, a body that is not JSON, and a
        // 1000 code without data.
        String[] answers = {"{\"code\":7,\"msg\":\"m\",\"data\":\"d\"}", "{\"code\":2101,\"msg\":\"timeout\"}", "<html>",
                "{\"code\":1000,\"msg\":\"ok\"}"};
        List<String> calls = new ArrayList<>();
        for (String each : answers) {
            answer = each;
            ProbeTask task = new ProbeTask();
            task.exec();
            Waits.forServerCalls();
            calls.addAll(task.calls);
        }
        // A GET has no body, so the body slot between path and header is empty.
        assertEquals("GET /probe  yes", requests.get(0));
        // Code 7 is parsed and its data delivered on the main thread with code 7. Between them,
        // the 2101 answer and the non-JSON body yield one success with a null result, code -1 and
        // no parse. The 1000 answer without data fails in parseResponse and reports error -1.
        assertEquals("[parse 7 m, success d 7 true, success null -1 true, parse 1000 ok, error -1]", calls.toString());

        // A 2 s delay keeps the call running when it is cancelled 200 ms later.
        delay = 2000;
        ProbeTask cancelled = new ProbeTask();
        cancelled.exec();
        Thread.sleep(200);
        cancelled.cancel();
        Waits.forServerCalls();
        // Shutting the server down makes the next call fail to connect.
        server.shutdown();
        ProbeTask unreachable = new ProbeTask();
        unreachable.exec();
        Waits.forServerCalls();
        assertEquals("[error -1]", cancelled.calls.toString());
        // Both the cancelled and the unreachable call end in onError with -1 and no other
        // callback.
        assertEquals("[error -1]", unreachable.calls.toString());
    }
}
