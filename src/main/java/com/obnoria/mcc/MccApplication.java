/*
 * Application subclass that publishes itself through a static accessor, sets up the shared OkHttp
 * client and the telephony helper once at startup, and keeps an insertion-ordered list of
 * activities. The list grows through addActivity and shrinks through removeActivity or clear.
 * clear finishes each live entry before emptying the list, and getLastActivity returns the entry
 * added most recently.
 */
package com.obnoria.mcc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import butterknife.ButterKnife;

import com.obnoria.mcc.base.helper.TelephoneHelper;
import com.obnoria.mcc.base.http.OkHttpHelper;

import java.util.LinkedList;
import java.util.List;

public class MccApplication extends Application {
    private static MccApplication instance;

    public static MccApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance returns null until onCreate runs and returns this object from
        // then on.
        instance = this;
        Context ctx = instance.getApplicationContext();

        ButterKnife.setDebug(false);
        //初始化okHttp
        OkHttpHelper.getInstance().init();
        //初始化TelephoneHelper
        TelephoneHelper.getInstance().init(ctx);
    }

    private List<Activity> activities = new LinkedList<Activity>();

    /**
     * The contains check keeps each activity in the list at most once, so list order is the order
     * of first registration.
     */
    public void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        if (activities.contains(activity)) {
            activities.remove(activity);
        }
    }

    /**
     * 清除全部activity
     */
    public void clear() {
        if (activities.size() > 0) {
            for (Activity activity : activities) {
                if (activity != null && !activity.isFinishing())
                    activity.finish();
            }
        }
        // The list is emptied even of entries skipped above as null or already finishing.
        activities.clear();
    }

    /**
     * 获取最后一个activity
     */
    public Activity getLastActivity() {
        try {
            if (activities == null || activities.size() == 0) {
                return null;
            }
            return activities.get(activities.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
