/*
 * Compile-time settings: the server base address, two request paths that begin with a slash, and
 * sdcard-relative cache directories built from one root, so CACHE_PATH_IMAGE is mcc/cache/img/ and
 * CACHE_PATH_WEB is mcc/cache/web.
 */
package com.obnoria.mcc;

public final class MccConfig {
    private MccConfig() {
    }

    public static final class BASE {
        public static final int APP_TYPE = 0;

        /**
         * HTTP服务器地址
         */
        public static final String HTTP_SERVER_URL = "http://www.shop.example/salemcc";
        public static final String MAIN_URL = "/app/index.do";
        public static final String UPGRADE_URL = "/app_ajax?type=latest_version";
        /**
         * sdcard跟目录
         */
        public static final String SD_ROOT_PATH = "mcc/";
        /**
         * sdcard缓存路径
         */
        public static final String CACHE_PATH_IMAGE = SD_ROOT_PATH + "cache/img/";
        //WEB缓存路径
        public static final String CACHE_PATH_WEB = SD_ROOT_PATH + "cache/web";
    }
}
