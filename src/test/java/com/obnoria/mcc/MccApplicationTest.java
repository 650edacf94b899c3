package com.obnoria.mcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obnoria.mcc.base.ui.BaseActivity;
import com.obnoria.mcc.module.main.MainActivity;
import com.obnoria.mcc.module.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Checks two app-wide behaviours: the splash screen's delayed hand-off to the shop page, and the
 * application's list of open activities, which follows creation and destruction and can finish
 * every entry at once.
 */
@RunWith(RobolectricTestRunner.class)
public class MccApplicationTest {

    @Test
    public void splashOpensTheShopIndexAfterThreeSecondsAndFinishes() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Nothing is started right away, so the hand-off is delayed rather than done during setup.
        assertNull(shadowOf(welcome).getNextStartedActivity());

        Intent next = null;
        // Polls for up to 50 × 100 ms = 5 s, which covers the three-second delay; each step idles
        // the main looper so a start posted to it gets run.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(welcome).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://www.app-server.example/salemcc/app/index.do", next.getStringExtra("data_key_url"));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void openActivitiesAreListedAndClearFinishesThemAll() {
        MccApplication app = MccApplication.getInstance();
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).setup();
        ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class).setup();
        // The most recently created activity is the one reported as last.
        assertSame(second.get(), app.getLastActivity());

        second.pause().stop().destroy();
        // Destroying the newest removes it from the list, so the earlier one becomes last again.
        assertSame(first.get(), app.getLastActivity());

        // clear finishes every listed activity and empties the list, so getLastActivity then
        // returns null.
        app.clear();
        assertTrue(first.get().isFinishing());
        assertNull(app.getLastActivity());
    }
}
