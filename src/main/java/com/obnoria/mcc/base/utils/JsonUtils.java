/*
 * Static wrappers over JSONObject's opt methods, which read a value without throwing when the key
 * is missing.
 */
package com.obnoria.mcc.base.utils;

import org.json.JSONObject;

/**
 * 功 能: JSON工具类 (缺少的key返回 "" 或 0)
 */
public class JsonUtils {

    /**
     * A missing key yields an empty string, so callers cannot tell it from a stored empty value; a
     * null jsonObject throws NullPointerException.
     */
    public static String getStringFromJson(JSONObject jsonObject, String key) {
        return jsonObject.optString(key);
    }

    /**
     * A missing key, or a value that cannot be read as a number, yields 0.
     */
    public static int getIntFromJson(JSONObject jsonObject, String key) {
        return jsonObject.optInt(key);
    }
}
