/*
 * Assigns MainActivity's three view fields from views looked up by id under the source view, and
 * clears them in unbind. Utils.findRequiredViewAsType fails, naming the field, if a view is
 * missing or has another type. unbind nulls the fields and the target, so a second call throws
 * IllegalStateException.
 */
package com.obnoria.mcc.module.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obnoria.mcc.R;
import com.obnoria.mcc.base.ui.view.BaseWebView;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  @UiThread
  public MainActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.baseWebView = Utils.findRequiredViewAsType(source, R.id.base_web_view, "field 'baseWebView'", BaseWebView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.layoutEmpty = Utils.findRequiredViewAsType(source, R.id.layout_empty, "field 'layoutEmpty'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.baseWebView = null;
    target.progressBar = null;
    target.layoutEmpty = null;

    this.target = null;
  }
}
