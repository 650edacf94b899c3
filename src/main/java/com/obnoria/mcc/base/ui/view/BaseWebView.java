/*
 * WebView that turns on JavaScript and DOM storage when it is constructed, so pages loaded into it
 * can run scripts and use local storage.
 */
package com.obnoria.mcc.base.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 功 能: WebView基类 (开启JavaScript和DOM存储)
 */
public class BaseWebView extends WebView {

    /**
     * This is the only constructor: it takes a context plus layout attributes, the form used when
     * the view is inflated from XML, so both settings are applied before any page loads.
     */
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
