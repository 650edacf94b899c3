/*
 * Hosts one web view that loads a URL from the launch intent extras. It shows load progress as a
 * bar or as a dialog, and shows an empty layout that reloads on tap when a page fails. The
 * WebChromeClient and WebViewClient fields pass their callbacks to the protected hooks onProgress,
 * onUrlLoading, onPageBegin and onPageEnd. These hooks share isLoadSuccess: onPageBegin sets it
 * true, the error callbacks set it false, and onPageEnd reads it to choose what stays on screen.
 * URL loading is handled entirely by the activity, so payment, dialer and app-launch URLs can be
 * handed to other apps. onCreate requests permissions on first launch, runs init, then starts an
 * update check.
 */
package com.obnoria.mcc.module.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obnoria.mcc.MccConfig;
import com.obnoria.mcc.MccConstant;
import com.obnoria.mcc.R;
import com.obnoria.mcc.base.ui.BaseActivity;
import com.obnoria.mcc.base.ui.view.BaseWebView;
import com.obnoria.mcc.module.upgrade.helper.UpgradeHelper;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {

    /**
     * 保存权限初始化标记
     */
    private   SharedPreferences sharedPreferences;
    /**
     * progressBar 显示风格 0: 加载对话框 1: 进度条
     */
    private   int               progressBarStyle = MccConstant.WEB.PROGRESS_BAR_STYLE_DIALOG;
    /**
     * Filled by beforeInit from the intent extras; stays null if the intent carries no extras.
     */
    private   String            url;
    /**
     * Dialog for the current page load, replaced at each page start and dismissed at page end.
     */
    private   MaterialDialog    loadingDialog    = null;
    /**
     * Reset to true at each page start and set false by either onReceivedError overload; onPageEnd
     * reads it to choose between the page and the empty layout.
     */
    private   boolean           isLoadSuccess    = true;
    /**
     * Cleared when the empty layout is tapped to reload, and set true again whenever a page
     * finishes.
     */
    private   boolean           isCanReLoad      = true;
    @BindView(R.id.base_web_view)
    BaseWebView baseWebView;
    @BindView(R.id.progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.layout_empty)
    LinearLayout layoutEmpty;

    /**
     * Passes progress to onProgress; exceptions are printed and dropped so a failing hook does not
     * escape the web view callback.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            try {
                onProgress(webView, progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends navigation, page start and page finish to the activity's hooks and records load errors
     * in isLoadSuccess.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            try {
                return onUrlLoading(webView, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only if onUrlLoading throws; returning true still keeps the web view from
            // loading the URL itself, so that navigation is dropped.
            return true;
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            try {
                onPageBegin(webView, url, favicon);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Marking the load failed makes the branch below show the empty layout, and onPageEnd
            // keeps it shown when the page finishes.
            isLoadSuccess = false;

            if (isLoadSuccess) {
                layoutEmpty.setVisibility(View.GONE);
            } else {
                layoutEmpty.setVisibility(View.VISIBLE);
            }

        }

        // Same handling as the older overload, for the request-based variant of the error
        // callback.
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            isLoadSuccess = false;

            if (isLoadSuccess) {
                layoutEmpty.setVisibility(View.GONE);
            } else {
                layoutEmpty.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            try {
                onPageEnd(webView, url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * onCreate(android lifecycle handler)
     * 
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置页面view
        setContentView(R.layout.mod_main_activity);

        // bind
        ButterKnife.bind(this);

        // The same preferences file name is used by UpgradeHelper to store the ignored update
        // version.
        sharedPreferences = getSharedPreferences(MccConstant.BASE.PROPERTIES, MODE_PRIVATE);
        // The permission request runs only until the flag is stored, so normally only on the first
        // launch.
        if (!sharedPreferences.getBoolean(MccConstant.BASE.PERMISSION_INIT_FLAG, MccConstant.BASE.PERMISSION_INIT_FLAG_FALSE)) {
            // 权限初始化
            initPermission();
        }

        // init reads the extras and starts loading the page before the update check begins.
        init();

        // 启动更新
        UpgradeHelper.getInstance().upgrade(this, false);
    }

    private void initPermission() {
        // Runtime permission requests exist only on API 23 and higher; older versions go straight
        // to storing the flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String[] requestPermissions = new String[] { android.Manifest.permission.CALL_PHONE, android.Manifest.permission.INTERNET,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_WIFI_STATE,
                    android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_SMS, android.Manifest.permission.BLUETOOTH,
                    android.Manifest.permission.WAKE_LOCK, android.Manifest.permission.BLUETOOTH_ADMIN, android.Manifest.permission.ACCESS_FINE_LOCATION };
            // The result is not awaited; the flag below is stored whether or not the user grants
            // anything.
            ActivityCompat.requestPermissions(this, requestPermissions, 123);
        }

        // 记录权限已初始化
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(MccConstant.BASE.PERMISSION_INIT_FLAG, MccConstant.BASE.PERMISSION_INIT_FLAG_TRUE);
        // commit writes synchronously, so the flag is saved before init runs.
        editor.commit();
    }

    /**
     * 初始化
     */
    private void init() {
        // An exception in any of the three steps produces a data-error toast; the web view keeps
        // whatever state it had reached.
        try {
            // 初始化之前
            beforeInit();

            // Clients are attached before loadUrl so the first page's callbacks already reach the
            // hooks.
            baseWebView.setWebChromeClient(webChromeClient);
            baseWebView.setWebViewClient(webViewClient);

            // url
            baseWebView.loadUrl(url);

            // 初始化之后
            afterInit();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.base_data_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the URL and progress style from the launch extras. With no extras, both keep their
     * field values (null URL, dialog style) and a toast is shown. When only the style extra is
     * absent, the bar style is used rather than the field's dialog default.
     */
    protected void beforeInit() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Toast.makeText(this, R.string.base_data_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // url
        url = bundle.getString(MccConstant.WEB.WEB_DATA_KEY_URL, "");
        // progressBar 加载风格
        progressBarStyle = bundle.getInt(MccConstant.WEB.WEB_DATA_KEY_PROGRESS_BAR_STYLE, MccConstant.WEB.PROGRESS_BAR_STYLE_PROGRESS);

        // An empty URL only raises a toast; init still goes on to load it.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.base_data_error, Toast.LENGTH_SHORT).show();
            return;
        }

    }

    protected void afterInit() {

        // Runs once, from init, so the listener is set once; each later tap clears isCanReLoad and
        // reloads the current page.
        if (isCanReLoad) {
            // 控制重新加载
            layoutEmpty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isCanReLoad = false;
                    baseWebView.reload();
                }
            });
        }
    }

    /**
     * webViewClient shouldOverrideUrlLoading 处理方法
     * 
     * @param url
     * @return
     */
    protected boolean onUrlLoading(WebView webView, String url) {

        // payType is a field, so it keeps its value across calls: only URLs starting with http
        // change it, and any other scheme is judged by the last http URL seen. For example, after
        // a URL under the first payment prefix sets it to 1, a following pay-scheme URL takes the
        // app-launch branch below.
        if (url.startsWith("https://wx.tenpay.com")) {
            payType = 1;
        } else if (url.startsWith("https://mclient.alipay.com")) {
            payType = 2;
        } else if (url.startsWith("http")) {
            payType = 0;
        }

        if (payType == 1) {
            // Hands the pay-scheme URL via ACTION_VIEW to any app registered for it.
            if (url.startsWith("weixin://wap/pay?")) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri wechatUri = Uri.parse(url);
                intent.setData(wechatUri);
                startActivity(intent);
                return true;
            } else {
                // Other URLs in this mode are loaded in the web view with a fixed Referer header
                // added.
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("Referer", "http://www.shop.example");
                webView.loadUrl(url, extraHeaders);
            }
        } else if (payType == 2) {
            // App-launch URLs go to the intent-URI launcher; above API 23 the two words may also
            // appear apart, for example one in the path and one in the query.
            if (url.contains("platformapi/startApp")) {

                startAlipayActivity(url);
            } else if (Build.VERSION.SDK_INT > 23 && (url.contains("platformapi") && url.contains("startApp"))) {

                startAlipayActivity(url);
            } else {
                // Any other URL in this mode stays in the web view.
                webView.loadUrl(url);
            }
        } else {
            // 处理拨打电话
            if (url.startsWith("tel:")) {
                // tel: URLs open the dialer with the number filled in; no call is placed.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            webView.loadUrl(url);
        }

        // Returning true tells the web view not to navigate on its own; pages load only through
        // the explicit loadUrl calls above.
        return true;
    }

    private void startAlipayActivity(String url) {
        try {
            // Parses an intent-scheme URI into an Intent. Adding the BROWSABLE category and
            // clearing the component make the system resolve the target by action, data and
            // category, not by a class named in the URI. Any failure, such as no matching app, is
            // printed and ignored.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 means plain web; 1 and 2 mean the two payment prefixes tested in onUrlLoading.
     */
    int payType = 0;

    /**
     * webViewClient onPageStarted 处理方法
     * 
     * @param url
     * @param favicon
     */
    protected void onPageBegin(WebView view, String url, Bitmap favicon) {

        // Reset for each page so an error from an earlier load does not carry over; an error
        // during this load sets it false again before onPageEnd.
        isLoadSuccess = true;

        try {
            if (progressBarStyle == MccConstant.WEB.PROGRESS_BAR_STYLE_PROGRESS) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
                // The previous dialog is closed first, so a page start that arrives without a
                // matching finish does not stack dialogs.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                loadingDialog = new MaterialDialog.Builder(this)
                                                            .content(R.string.base_data_loading)
                                                            .contentGravity(GravityEnum.CENTER)
                                                            .cancelable(true)
                                                            .autoDismiss(false)
                                                            .progress(true, 0)
                                                            .progressIndeterminateStyle(false)
                                                            .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onPageEnd(WebView webView, String url) {

        // Re-arms the reload flag that the empty-layout tap cleared.
        isCanReLoad = true;

        if (isLoadSuccess) {
            layoutEmpty.setVisibility(View.GONE);

            // style
            if (progressBarStyle == MccConstant.WEB.PROGRESS_BAR_STYLE_PROGRESS) {
                // 进度条消失
                progressBarFinish();
            } else {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        } else {
            // Failed load: the empty layout is shown and any loading dialog is closed.
            layoutEmpty.setVisibility(View.VISIBLE);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        }
    }

    protected void onProgress(WebView webView, int progress) {
        // Only the bar style follows the 0 to 100 percentage; the dialog style uses an
        // indeterminate spinner.
        if (progressBarStyle == MccConstant.WEB.PROGRESS_BAR_STYLE_PROGRESS) {
            progressBar.setProgress(progress);
        }
    }

    protected void progressBarFinish() {
        try {
            progressBar.setProgress(100);// 设置加载进度
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two back presses within 2000 ms exit; a slower second press only shows the hint again.
     */
    private final int  exitIntervalTime = 2000;
    private long       exitLastTime     = 0;
    /**
     * onKeyDown
     * 
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back on the main page exits by double press. Elsewhere it steps back through the web
            // history, and with no history left it falls back to double press.
            String url = baseWebView.getUrl();

            // /app/index.do or /app/index.do?
            if (url != null && (url.endsWith(MccConfig.BASE.MAIN_URL) || url.endsWith(MccConfig.BASE.MAIN_URL + "?"))) {

                // Example: a press at time T shows the hint and records T. A second press at
                // T+1500 finishes; at T+2500 it shows the hint again. The first press always shows
                // the hint because exitLastTime starts at 0.
                if ((System.currentTimeMillis() - exitLastTime) > exitIntervalTime) {
                    Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    exitLastTime = System.currentTimeMillis();
                    return true;
                } else {
                    finish();// 退出程序
                    return true;
                }
            } else if (baseWebView.canGoBack()) {
                baseWebView.goBack();
                return true;
            } else {
                // 无法后退时 连续两次返回退出程序
                if ((System.currentTimeMillis() - exitLastTime) > exitIntervalTime) {
                    Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    exitLastTime = System.currentTimeMillis();
                    return true;
                } else {
                    finish();// 退出程序
                    return true;
                }
            }
        } else {
            // Keys other than back keep their default handling.
            return super.onKeyDown(keyCode, event);
        }
    }
}
