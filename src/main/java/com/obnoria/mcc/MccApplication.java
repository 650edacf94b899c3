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
        instance = this;
        Context ctx = instance.getApplicationContext();

        ButterKnife.setDebug(false);
        //初始化okHttp
        OkHttpHelper.getInstance().init();
        //初始化TelephoneHelper
        TelephoneHelper.getInstance().init(ctx);
    }

    private List<Activity> activitys = new LinkedList<Activity>();

    public void addActivity(Activity activity) {
        if (!activitys.contains(activity)) {
            activitys.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        if (activitys.contains(activity)) {
            activitys.remove(activity);
        }
    }

    /**
     * 清除全部activity
     */
    public void clear() {
        if (activitys.size() > 0) {
            for (Activity activity : activitys) {
                if (activity != null && !activity.isFinishing())
                    activity.finish();
            }
        }
        activitys.clear();
    }

    /**
     * 获取最后一个activity
     */
    public Activity getLastActivity() {
        try {
            if (activitys == null || activitys.size() == 0) {
                return null;
            }
            return activitys.get(activitys.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
