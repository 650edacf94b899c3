/*
 * Checks a server for a newer app version and prompts the user to update, through one shared
 * singleton created at class load. upgrade stores the calling activity and whether to show a
 * waiting dialog, then runs the UpgradeTask. The task's onStart, onSuccess and onError callbacks
 * set and clear isRunning, so a call made while a check is running returns at once. onSuccess
 * compares the local version code, the server version code and a stored ignored version, then
 * shows the update dialog and posts an UpgradeEvent on the default EventBus. The dialog's buttons
 * open the download URL or record the version as ignored, and dismissing a forced update clears
 * the application.
 */
package com.obnoria.mcc.module.upgrade.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obnoria.mcc.MccApplication;
import com.obnoria.mcc.MccConstant;
import com.obnoria.mcc.R;
import com.obnoria.mcc.base.helper.TelephoneHelper;
import com.obnoria.mcc.module.upgrade.event.UpgradeEvent;
import com.obnoria.mcc.module.upgrade.mgr.UpgradeTask;
import com.obnoria.mcc.module.upgrade.vo.UpgradeVO;

import org.greenrobot.eventbus.EventBus;

public class UpgradeHelper {
    private static UpgradeHelper instance         = new UpgradeHelper();
    /**
     * Activity from the latest accepted upgrade call; the dialogs, toasts and download intent all
     * use it.
     */
    private Activity             context;
    /**
     * 是否显示等待对话框
     */
    private boolean              isShowWaitingDialog = false;
    /**
     * Replaced on every upgrade call, even one rejected as already running; onSuccess and the
     * dialog's cancel button read and write the ignored version here.
     */
    private SharedPreferences    sharedPreferences;
    /**
     * 升级版本号
     */
    private int                  upgradeVersionCode;
    /**
     * True from onStart until onSuccess or onError, or until exec throws.
     */
    private boolean              isRunning           = false;

    private UpgradeHelper() {
    }

    /**
     * Always returns the instance created at class load.
     */
    public static UpgradeHelper getInstance() {
        return instance;
    }

    /**
     * progressDialog exists only when isShowWaitingDialog was true at onStart; the dismiss calls
     * check the same flag, which upgrade sets before exec.
     */
    private UpgradeTask          upgradeTask         = new UpgradeTask() {
                                                             private MaterialDialog progressDialog;

                                                             @Override
                                                             public void onStart() {
                                                                 isRunning = true;
                                                                 if (isShowWaitingDialog) {

                                                                     progressDialog = new MaterialDialog.Builder(context).content(R.string.base_data_loading)
                                                                                                                                       .contentGravity(GravityEnum.CENTER)
                                                                                                                                       .autoDismiss(false)
                                                                                                                                       .progress(true, 0)
                                                                                                                                       .progressIndeterminateStyle(false)
                                                                                                                                       .show();
                                                                 }
                                                             }

                                                             @Override
                                                             public void onSuccess(UpgradeVO upgrade) {
                                                                 isRunning = false;
                                                                 if (isShowWaitingDialog) {
                                                                     progressDialog.dismiss();

                                                                 }

                                                                 // A null result means no update is offered; the
                                                                 // up-to-date toast shows only when the waiting
                                                                 // dialog is enabled.
                                                                 if (upgrade == null) {
                                                                     if (isShowWaitingDialog) {
                                                                         Toast.makeText(context, context.getString(R.string.mod_upgrade_is_latest), Toast.LENGTH_SHORT).show();
                                                                     }
                                                                     // 不需要继续了
                                                                     return;
                                                                 }

                                                                 // 当前版本号(本机)
                                                                 int versionCode = TelephoneHelper.getInstance().getVersionCode();

                                                                 // 升级版本号(服务器)
                                                                 upgradeVersionCode = upgrade.getVersionCode();

                                                                 // 判断
                                                                 if (versionCode >= upgradeVersionCode) {
                                                                     // 立即手动检查升级的提示
                                                                     if (isShowWaitingDialog) {
                                                                         Toast.makeText(context, context.getString(R.string.mod_upgrade_is_latest), Toast.LENGTH_SHORT).show();
                                                                     }
                                                                     // 最新版本 也不需要继续了
                                                                     return;
                                                                 }

                                                                 // 已经过滤过的升级版本号(不用再提示)
                                                                 int ignoreVersionCode = sharedPreferences.getInt(MccConstant.BASE.IGNORE_VERSION_CODE, versionCode);
                                                                 // With no ignored version stored, the default is the
                                                                 // local code, which is already below the server code
                                                                 // here, so the dialog shows. Example: local 5,
                                                                 // server 7: a stored 7 skips the prompt, while a
                                                                 // later server 8 shows it again.
                                                                 if (ignoreVersionCode >= upgradeVersionCode) {
                                                                     // 这条升级信息只提示一次 也不需要继续了
                                                                     return;
                                                                 }

                                                                 // 升级提示
                                                                 showUpgradeDialog(upgrade);

                                                                 // 如果需要则进行事件触发 (注意：这种方式如果有多个注册点可能会多次触发，所以要对消息进行过滤)
                                                                 UpgradeEvent event = new UpgradeEvent(UpgradeEvent.Action.UPGRADE_UPDATE, upgrade);
                                                                 // Posted after the dialog is shown; every subscriber
                                                                 // registered on the default bus receives it.
                                                                 EventBus.getDefault().post(event);

                                                             }

                                                             @Override
                                                             public void onError(Throwable e, int errCode, String errMsg) {
                                                                 // On error only the running flag and the waiting
                                                                 // dialog are cleared; the user sees no message.
                                                                 isRunning = false;
                                                                 if (isShowWaitingDialog) {
                                                                     progressDialog.dismiss();
                                                                 }
                                                             }
                                                         };

    /**
     * upgrade
     */
    public void upgrade(Activity context, boolean isShowWaitingDialog) {

        // 设置同步文件
        sharedPreferences = context.getSharedPreferences(MccConstant.BASE.PROPERTIES, Context.MODE_PRIVATE);

        // The running check sits inside the try, so if exec throws, the catch resets isRunning and
        // a later call can retry.
        try {
            // 防止重复执行
            if (isRunning) {
                return;
            }

            // The context and flag change only when no check is running, so the callbacks of a
            // running check keep the values of the call that started it.
            this.context = context;

            this.isShowWaitingDialog = isShowWaitingDialog;

            upgradeTask.exec();
        } catch (Exception e) {
            e.printStackTrace();
            isRunning = false;
        }
    }

    /**
     * 显示升级对话框
     * 
     * @param upgrade
     */
    private void showUpgradeDialog(final UpgradeVO upgrade) {
        if (upgrade == null) {
            return;
        }

        try {

            String description = upgrade.getDescription();

            // autoDismiss(false) means each button callback below must dismiss the dialog itself.
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context).autoDismiss(false)
                            .iconRes(R.mipmap.ic_launcher).limitIconToDefaultSize().title(R.string.mod_upgrade_title)
                            .titleGravity(GravityEnum.START)
                            .content(description)
                            .contentGravity(GravityEnum.START)
                            // positiveText
                            .positiveText(R.string.mod_upgrade_btn_upgrade)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Opens the download first, then dismisses; for a forced
                                    // update the dismiss listener then clears the application.
                                    toUpgrade(upgrade);
                                    dialog.dismiss();
                                }
                            })
                            // negativeText
                            .negativeText(R.string.mod_upgrade_btn_cancel)
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    // 如果不是强制升级则跳过提示
                                    if (!upgrade.isForce()) {

                                        // 本地保存已忽略的版本信息（升级版本号）
                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        // Stores the code from the latest successful check, so
                                        // later checks skip this version and any lower one.
                                        editor.putInt(MccConstant.BASE.IGNORE_VERSION_CODE, upgradeVersionCode);
                                        editor.commit();
                                    }

                                    dialog.dismiss();
                                }
                            }).dismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // 强制升级 关闭app
                                    if (upgrade.isForce()) {
                                        // Runs on every dismissal of a forced dialog, whichever
                                        // button closed it.
                                        MccApplication.getInstance().clear();
                                    }
                                }
                            });

            // 如果不是强制升级 则可以取消对话框
            if (upgrade.isForce()) {
                // A forced dialog cannot be closed by back or an outside tap, only by a button.
                dialogBuilder.cancelable(false);
            } else {
                dialogBuilder.cancelable(true);
            }
            // show
            dialogBuilder.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * toUpgrade
     * 
     * @param upgrade
     */
    private void toUpgrade(UpgradeVO upgrade) {

        try {
            // Any failure here, such as no app able to open the URL, is printed and ignored.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(upgrade.getDownloadUrl()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
