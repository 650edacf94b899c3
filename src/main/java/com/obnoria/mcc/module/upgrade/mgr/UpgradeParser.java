/*
 * Turns a latest-version reply into an UpgradeVO, reading only the first element of its "results"
 * array. Missing, empty or malformed input gives null instead of an exception, so callers must
 * check for null.
 */
package com.obnoria.mcc.module.upgrade.mgr;

import android.text.TextUtils;

import com.obnoria.mcc.base.utils.JsonUtils;
import com.obnoria.mcc.module.upgrade.vo.UpgradeVO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 版本升级结果解析器
 */
public class UpgradeParser {

    public static UpgradeVO parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        try {
            // The string read only checks that "results" is present; when it comes back empty,
            // null is returned before the array is read.
            String results = JsonUtils.getStringFromJson(jsonObject, "results");
            if (TextUtils.isEmpty(results)) {
                return null;
            }
            JSONArray resultsJson = jsonObject.getJSONArray("results");
            if (resultsJson != null && resultsJson.length() > 0) {
                JSONObject jsonResultsObj = resultsJson.getJSONObject(0);
                UpgradeVO upgradeVO = new UpgradeVO();
                upgradeVO.setVersionCode(JsonUtils.getIntFromJson(jsonResultsObj, "versionCode"));
                upgradeVO.setVersionName(JsonUtils.getStringFromJson(jsonResultsObj, "versionName"));
                String description = JsonUtils.getStringFromJson(jsonResultsObj, "description");
                // Turns the two-character sequence backslash-n into real line breaks, so "a\nb"
                // shows as two lines.
                description = description.replace("\\n", "\n");
                upgradeVO.setDescription(description);
                upgradeVO.setDownloadUrl(JsonUtils.getStringFromJson(jsonResultsObj, "downloadUrl"));
                int isForce = JsonUtils.getIntFromJson(jsonResultsObj, "isForce");
                // Any non-zero value means a forced upgrade, so 1 and 2 both set force to true and
                // only 0 leaves it optional.
                upgradeVO.setForce(isForce != 0);
                return upgradeVO;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }
}
