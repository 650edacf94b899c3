/*
 * Builds one OkHttpClient with a logging interceptor, a 15 s connect timeout and 60 s read and
 * write timeouts, and installs it as the client OkHttpUtils uses.
 */
package com.obnoria.mcc.base.http;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.log.LoggerInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class OkHttpHelper {
    private static OkHttpHelper instance = new OkHttpHelper();

    private OkHttpHelper() {

    }

    public static OkHttpHelper getInstance() {
        return instance;
    }

    /**
     * Each call builds and installs a new client, replacing the one set before.
     */
    public void init() {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new LoggerInterceptor("[tm]", true))
                .connectTimeout(15000L, TimeUnit.MILLISECONDS)
                .writeTimeout(60000L, TimeUnit.MILLISECONDS)
                .readTimeout(60000L, TimeUnit.MILLISECONDS)
                .build();
        OkHttpUtils.initClient(okHttpClient);
    }
}
