/*
 * Launches the app through the package manager's launch intent and then narrates about ten seconds
 * of it. Each 100 ms step sleeps so background threads progress in real time, then idles the main
 * looper to run what they posted. It then prints any newly started screen, implicit intent,
 * MaterialDialog or toast. show takes each started activity through its start-up lifecycle and
 * reports the URL its web view loaded. shownDialog and shownToast remember what was printed last,
 * so each one is reported once.
 */
package com.obnoria.mcc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a device does when the user taps its icon, and prints what the user sees.
 * Not a test: run it with {@code mvn test -Dtest=AppStart} (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private Dialog shownDialog;
    private Toast shownToast;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents naming a class are built and shown as screens; implicit ones, such as a dial
            // or view intent, can only be printed.
            if (next != null && next.getComponent() != null) {
                show(next);
            } else if (next != null) {
                System.out.println("[app] opens: " + next);
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a MaterialDialog is printed, because its title and content views come from that
            // type; a dialog already printed or since dismissed is skipped.
            if (dialog instanceof MaterialDialog && dialog != shownDialog && dialog.isShowing()) {
                shownDialog = dialog;
                MaterialDialog materialDialog = (MaterialDialog) dialog;
                System.out.println("[app] dialog: " + materialDialog.getTitleView().getText()
                        + "\n" + materialDialog.getContentView().getText());
            }
            if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != shownToast) {
                shownToast = ShadowToast.getLatestToast();
                System.out.println("[app] toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private void show(Intent intent) throws Exception {
        // The component's class is loaded by name and checked to be an Activity, so an intent
        // naming another kind of class throws here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("[app] screen: " + type.getSimpleName());
        // Screens whose layout has no base_web_view print no page line.
        WebView webView = activity.findViewById(R.id.base_web_view);
        if (webView != null) {
            System.out.println("[app] page: " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
