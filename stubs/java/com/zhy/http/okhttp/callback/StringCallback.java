/*
 * Stand-in for com.zhy:okhttputils (not served by the registries): the callback of a request whose
 * answer is read as a string.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
