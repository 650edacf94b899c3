/*
 * Shared key names and the values paired with them. BASE holds keys and boolean flag values for
 * stored settings, and WEB holds extra keys for a web page along with the int values each key
 * takes.
 */
package com.obnoria.mcc;

public final class MccConstant {
    private MccConstant() {
    }

    public static final class BASE {

        public static final Boolean PERMISSION_INIT_FLAG_FALSE = false;
        public static final String PERMISSION_INIT_FLAG = "permission_init_flag";
        public static final Boolean PERMISSION_INIT_FLAG_TRUE = true;
        public static final String PROPERTIES = "mcc_properties";
        public static final String IGNORE_VERSION_CODE = "ignore_version_code";

    }

    public static final class WEB {
        public static final String WEB_DATA_KEY_REFRESH = "data_key_refresh";
        public static final String WEB_DATA_KEY_TITLE = "data_key_title";
        public static final String WEB_DATA_KEY_URL = "data_key_url";
        public static final String WEB_DATA_KEY_PROGRESS_BAR_STYLE = "data_key_progress_bar_style";
        public static final String WEB_DATA_KEY_TOP_BAR_STYLE = "data_key_top_bar_style";
        /**
         * Values for the refresh key are 1 and 0, and the progress bar and top bar style keys each
         * take 0 or 1 as listed below.
         */
        public static final int WEB_DATA_KEY_REFRESH_Y = 1;
        public static final int WEB_DATA_KEY_REFRESH_N = 0;
        public static final int PROGRESS_BAR_STYLE_DIALOG = 0;
        public static final int PROGRESS_BAR_STYLE_PROGRESS = 1;
        public static final int TOP_BAR_STYLE_N = 0;
        public static final int TOP_BAR_STYLE_Y = 1;

    }
}
