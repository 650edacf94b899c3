/*
 * Sets up a POST request that asks the server for the latest app version and sends the configured
 * app_type. The JSON reply goes to UpgradeParser only when the response code reports success.
 */
package com.obnoria.mcc.module.upgrade.mgr;

import com.obnoria.mcc.MccConfig;
import com.obnoria.mcc.base.http.HttpJsonTask;
import com.obnoria.mcc.module.upgrade.vo.UpgradeVO;

import org.json.JSONObject;

/**
 * 检查更新任务
 */
public class UpgradeTask extends HttpJsonTask<UpgradeVO> {

    @Override
    protected JSONObject initParams() {
        JSONObject values = new JSONObject();
        try {
            values.put("app_type", MccConfig.BASE.APP_TYPE);
            return values;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null is reached only when the put above throws.
        return null;
    }

    @Override
    public Method getMethod() {
        return Method.POST;
    }

    @Override
    protected UpgradeVO parseResponse(JSONObject resultJsonObj) {
        // A failed response code gives null without parsing, so a null result can mean either a
        // failed request or no update data.
        if (getResCode() != RES_CODE_SUCCESS) {
            return null;
        }
        return UpgradeParser.parse(resultJsonObj);
    }

    @Override
    protected String initAction() {
        return "https://www.app-server.example/salemcc/app_ajax?type=latest_version";
    }
}
