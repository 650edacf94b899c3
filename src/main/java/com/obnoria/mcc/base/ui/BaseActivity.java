/*
 * Registers each activity with the application singleton when it is created and unregisters it
 * when it is destroyed, so subclasses join that shared list just by extending this class.
 */
package com.obnoria.mcc.base.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.obnoria.mcc.MccApplication;

/**
 * 功 能: Activity基类 (加入/移出应用的activity列表)
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the activity is already set up before it is passed to
        // addActivity.
        super.onCreate(savedInstanceState);
        MccApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        MccApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }
}
