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
import com.sun.net.httpserver.HttpServer;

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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Jobs 8 and 9: the upgrade check at MainActivity's start and the HttpJsonTask rules, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    private static final String NEWER = "{\"code\":1000,\"msg\":\"ok\",\"results\":[{\"versionCode\":2,\"versionName\":\"1.1\","
            + "\"description\":\"fixes\\\\nfaster\",\"downloadUrl\":\"http://www.app-server.example/mcc.apk\",\"isForce\":%d}]}";
    private HttpServer server;
    private volatile String answer;
    private volatile long delay;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<UpgradeEvent> events = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body
                    + " " + exchange.getRequestHeaders().getFirst("X-Probe"));
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer() {
        EventBus.getDefault().unregister(this);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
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
        assertEquals("POST http://www.app-server.example/salemcc/app_ajax?type=latest_version {\"app_type\":0} null",
                requests.get(0));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("fixes\nfaster", dialog.getContentView().getText().toString());
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(UpgradeEvent.Action.UPGRADE_UPDATE, events.get(0).getAction());
        assertEquals(2, events.get(0).getUpgrade().getVersionCode());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.app-server.example/mcc.apk", view.getDataString());
        assertFalse(dialog.isShowing());

        start();
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        again.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("mcc_properties", Context.MODE_PRIVATE)
                .getInt("ignore_version_code", 0));

        start();
        assertSame(again, ShadowDialog.getLatestDialog());
        assertEquals(2, events.size());
    }

    @Test
    public void forcedUpgradeCannotBeCancelledAndItsDismissalClosesTheApp() throws Exception {
        answer = String.format(NEWER, 1);
        MainActivity activity = start();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("mcc_properties", Context.MODE_PRIVATE)
                .contains("ignore_version_code"));
    }

    @Test
    public void nothingShowsWithoutANewerVersion() throws Exception {
        String[] answers = {
                NEWER.replace("\"versionCode\":2", "\"versionCode\":1"),
                NEWER.replace("\"versionCode\":2", "\"versionCode\":0"),
                NEWER.replace("1000", "1001"),
                "{\"code\":1000,\"msg\":\"ok\",\"results\":[]}",
        };
        for (String each : answers) {
            answer = String.format(each, 0);
            start();
        }
        server.stop(0);
        start();
        assertEquals(answers.length, requests.size());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(events.isEmpty());
    }

    @Test
    public void manualCheckShowsLoadingThenAlreadyLatest() throws Exception {
        answer = "{\"code\":1000,\"msg\":\"ok\",\"results\":[]}";
        delay = 300;
        MainActivity activity = start();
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
            return "http://www.app-server.example/probe";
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
            calls.add("parse " + getResCode() + " " + getResDesc());
            return jsonObject.optString("data");
        }

        @Override
        public void onSuccess(String result) {
            calls.add("success " + result + " " + getResCode() + " " + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        public void onError(Throwable error, int errorNo, String errorMsg) {
            calls.add("error " + errorNo);
        }
    }

    @Test
    public void httpJsonTaskRules() throws Exception {
        String[] answers = {"{\"code\":7,\"msg\":\"m\",\"data\":\"d\"}", "{\"code\":2101,\"msg\":\"timeout\"}", "<html>"};
        List<String> calls = new ArrayList<>();
        for (String each : answers) {
            answer = each;
            ProbeTask task = new ProbeTask();
            task.exec();
            Waits.forServerCalls();
            calls.addAll(task.calls);
        }
        assertEquals("GET http://www.app-server.example/probe  yes", requests.get(0));
        assertEquals("[parse 7 m, success d 7 true, success null -1 true]", calls.toString());

        delay = 2000;
        ProbeTask cancelled = new ProbeTask();
        cancelled.exec();
        Thread.sleep(200);
        cancelled.cancel();
        Waits.forServerCalls();
        server.stop(0);
        ProbeTask unreachable = new ProbeTask();
        unreachable.exec();
        Waits.forServerCalls();
        assertEquals("[error -1]", cancelled.calls.toString());
        assertEquals("[error -1]", unreachable.calls.toString());
    }
}
