/*
 * Base for a single JSON request sent through OkHttpUtils. A subclass supplies the URL, the JSON
 * body and a parser, and overrides the onStart, onSuccess and onError hooks. exec creates the tag,
 * builds the body and headers, calls onStart, then sends a GET or a JSON POST. Each response is
 * read into resCode and resDesc before parseResponse and onSuccess run, and failures go to onError
 * with errorNo -1. cancel uses the same tag, and execTest imitates the flow with a delayed
 * background thread.
 */
package com.obnoria.mcc.base.http;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.obnoria.mcc.base.utils.LogUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.OkHttpRequestBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONObject;

/**
 * 功 能: HTTP接口基类
 *
 */
public abstract class HttpJsonTask<T> {
    /**
     * Server result codes, compared with the code field that preParse stores in resCode.
     */
    protected final int RES_CODE_SUCCESS = 1000;
    protected final int RES_CODE_SESSION_TIME_OUT = 2101;
    protected final int RES_CODE_REPEAT = 2107;
    /**
     * Filled by preParse on each response and exposed through getResCode and getResDesc; before
     * any response they hold 0 and null.
     */
    private int resCode;
    private String resDesc;
    private String requestTag = null;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the task, so a
     * task must be created on a thread with a looper. It carries execTest messages back to that
     * thread: 1 runs onStart, and 2 runs onSuccess with the parsed object.
     */
    private Handler testHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        HttpJsonTask.this.onStart();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    resCode = RES_CODE_SUCCESS;
                    resDesc = "操作成功";

                    try {
                        HttpJsonTask.this.onSuccess((T) msg.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 请求地址
     */
    protected abstract String initAction();

    /**
     * 参数设置
     */
    protected abstract JSONObject initParams();

    /**
     * 返回数据处理
     */
    protected abstract T parseResponse(JSONObject jsonObject);

    protected Map<String, String> getHeaders() {
        return null;
    }

    public Method getMethod() {
        return Method.GET;
    }

    /**
     * Returns an empty string when initParams gives null, and null when initParams or toString
     * throws.
     */
    private String generateParams() {
        JSONObject jsonObject = null;
        try {
            jsonObject = initParams();
            if (jsonObject == null) {
                return "";
            }
            String param = jsonObject.toString();
            LogUtils.d("---http param[" + requestTag + "] : " + param);
            return param;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 执行请求
     */
    public void exec() {
        // The tag is created on the first exec and reused on later calls, so cancel covers every
        // call this task has started.
        requestTag = genTag();
        String action = initAction();
        String params = generateParams();
        Map<String, String> headers = getHeaders();
        LogUtils.d("---http url[" + requestTag + "] : " + action);
        // onStart runs synchronously on the calling thread before the request is built; its
        // exceptions are swallowed so the request still goes out.
        try {
            onStart();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        OkHttpRequestBuilder requestBuilder = null;
        Method method = getMethod();
        // GET sends only the URL and headers; the params built above are logged but not attached.
        if (method == Method.GET) {
            requestBuilder = OkHttpUtils.get();
        }
        // POST sends the params string as the body with a JSON media type.
        if (method == Method.POST) {
            requestBuilder = OkHttpUtils
                    .postString()
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .content(params);
        }
        // Reached only when an override of getMethod returns null; the task then stops after
        // onStart and calls no further hook.
        if (requestBuilder == null) {
            return;
        }
        requestBuilder.url(action)
                .headers(headers)
                .tag(requestTag)
                .build()
                .execute(new StringCallback() {

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        try {
                            LogUtils.d("---http error response[" + requestTag + "] : " + e.getMessage());
                            // Transport failures reach onError with errorNo -1 and the exception
                            // message.
                            String errorMsg = e.getMessage();
                            HttpJsonTask.this.onError(e, -1, errorMsg);
                        } catch (Throwable e1) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // Must run before the session check, since it is what sets resCode
                            // from this response.
                            JSONObject jsonObj = preParse(response);

                            LogUtils.d("---http result[" + requestTag + "] : " + response);
                            // A session-timeout code ends handling silently, with neither
                            // onSuccess nor onError called.
                            if (resCode == RES_CODE_SESSION_TIME_OUT) {
                                return;
                            }

                            // Every other code, failure codes included, reaches onSuccess. When
                            // the body could not be parsed, the result is null and resCode is -1,
                            // so subclasses check getResCode.
                            T result = null;
                            if (jsonObj != null) {
                                result = HttpJsonTask.this.parseResponse(jsonObj);
                            }

                            HttpJsonTask.this.onSuccess(result);
                        } catch (Throwable e) {
                            // An exception from parseResponse or onSuccess is redirected to
                            // onError with errorNo -1.
                            e.printStackTrace();
                            try {
                                HttpJsonTask.this.onError(e, -1, e.getMessage());
                            } catch (Throwable e1) {
                                e1.printStackTrace();
                            }
                        }

                    }
                });
    }

    public void cancel() {
        LogUtils.d("---cancel tag:" + requestTag);
        // There is nothing to cancel before the first exec, because the tag is still null.
        if (TextUtils.isEmpty(requestTag)) {
            return;
        }
        OkHttpUtils.getInstance().cancelTag(requestTag);
    }

    private String genTag() {
        if (TextUtils.isEmpty(requestTag)) {
            // A random number below 1000000 as text; for example, Math.random() returning
            // 0.4213987 gives "421398".
            requestTag = (int) (Math.random() * 1000000) + "";
        }

        return requestTag;
    }

    /**
     * Requires an integer code and a string msg. If either is missing, or the text is not JSON,
     * resCode becomes -1, resDesc becomes empty and null is returned.
     */
    private JSONObject preParse(String response) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            resCode = jsonObject.getInt("code");
            resDesc = jsonObject.getString("msg");

        } catch (Exception e) {
            resCode = -1;
            resDesc = "";
            LogUtils.i(e.getMessage());
            e.printStackTrace();
            return null;
        }

        return jsonObject;
    }

    /**
     * @deprecated 执行测试
     */
    @Deprecated
    public void execTest() {
        // Imitates exec without any network: the success code is set first and onStart is posted
        // at once. After two seconds parseResponse is called with null, so parsers used here must
        // accept null.
        new Thread() {
            public void run() {
                String action = HttpJsonTask.this.initAction();
                String params = generateParams();
                LogUtils.d("---http url : " + action);
                LogUtils.d("---http param : " + params);

                resCode = RES_CODE_SUCCESS;
                resDesc = "成功";

                testHandler.sendEmptyMessage(1);

                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                T t = HttpJsonTask.this.parseResponse(null);

                Message msg = new Message();
                msg.what = 2;
                msg.obj = t;

                testHandler.sendMessage(msg);
            }
        }.start();
    }

    public void onStart() {

    }

    public void onSuccess(T result) {

    }

    /**
     * The default only logs the error; subclasses override it to react.
     */
    public void onError(Throwable error, int errorNo, String errorMsg) {
        LogUtils.e("---errorNo:" + errorNo);
        LogUtils.e("---errorMsg:" + errorMsg);
    }

    public int getResCode() {
        return resCode;
    }

    public String getResDesc() {
        return resDesc;
    }

    protected enum Method {
        GET, POST
    }
}
