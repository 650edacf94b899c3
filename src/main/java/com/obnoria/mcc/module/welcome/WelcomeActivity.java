/*
 * Splash screen that shows its layout and opens MainActivity after three seconds, passing a fixed
 * start URL in the extras. It then finishes itself.
 */
package com.obnoria.mcc.module.welcome;

import android.content.Intent;
import android.os.Bundle;

import com.obnoria.mcc.MccConstant;
import com.obnoria.mcc.R;
import com.obnoria.mcc.base.ui.BaseActivity;
import com.obnoria.mcc.module.main.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * start activity
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        setContentView(R.layout.mod_welcome_activity);

        TimerTask task = new TimerTask() {
            public void run() {
                toMain();
            }
        };
        // The 3000 ms delay runs on the timer's own background thread, so toMain is called there
        // rather than on the UI thread.
        Timer timer = new Timer(false);
        timer.schedule(task, 3000);
    }

    private void toMain() {
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(MccConstant.WEB.WEB_DATA_KEY_URL, "http://www.app-server.example/salemcc/app/index.do");
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack, so pressing back in
        // MainActivity does not return here.
        finish();
    }
}
