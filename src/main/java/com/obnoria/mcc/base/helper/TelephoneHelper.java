/*
 * Singleton wrapper around the system TelephonyManager that reports cell location, signal
 * strength, carrier, network type and class, device identity and app version. init must run first:
 * it stores the context, fetches the manager and registers a listener that caches the latest
 * SignalStrength for the instance getSignalStrength to read. Static helpers do the pure
 * conversions (cell id truncation, dBm calculation, type-to-name mapping) on values passed in by
 * any caller. Instance methods pull current values from the manager and feed them through those
 * helpers. getMobileInfo also checks the phone-state permission before reading identifiers.
 */
package com.obnoria.mcc.base.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.widget.Toast;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.obnoria.mcc.base.vo.MobileInfo;

import rx.functions.Action1;

/**
 * 功 能: 运营商帮助类
 *
 */
public class TelephoneHelper {
    /**
     * Display names returned by getCarrierNameByType; any type code it does not match falls back
     * to CARRIER_NAME_OTHER.
     */
    public static final String CARRIER_NAME_CHINAMOBILE = "中国移动";
    public static final String CARRIER_NAME_CHINAUNICOM = "中国联通";
    public static final String CARRIER_NAME_CHINATELECOM = "中国电信";
    public static final String CARRIER_NAME_OTHER = "未知运营商";

    /**
     * Carrier codes produced by getCarrierType from the SIM operator string; 0 covers an empty
     * operator string and any unmatched code.
     */
    public static final int CARRIER_TYPE_OTHER = 0;
    public static final int CARRIER_TYPE_CHINAMOBILE = 1;
    public static final int CARRIER_TYPE_CHINAUNICOM = 2;
    public static final int CARRIER_TYPE_CHINATELECOM = 3;

    /**
     * Coarse network classes returned by getNetworkClass; only LTE yields NETWORK_CLASS_4_G.
     */
    public static final int NETWORK_CLASS_UNKNOWN = 0;
    public static final int NETWORK_CLASS_2_G = 1;
    public static final int NETWORK_CLASS_3_G = 2;
    public static final int NETWORK_CLASS_4_G = 3;
    /**
     * These labels are reachable only through getNetworkClassName.
     */
    private static final String NETWORK_CLASS_NAME_UNKNOWN = "UNKNOWN";
    private static final String NETWORK_CLASS_NAME_2_G = "2G";
    private static final String NETWORK_CLASS_NAME_3_G = "3G";
    private static final String NETWORK_CLASS_NAME_4_G = "4G";
    /**
     * Null until init runs; the location, network, carrier and data-state methods dereference it
     * directly and throw NullPointerException if called earlier.
     */
    private TelephonyManager telephonyManager = null;
    /**
     * Latest reading delivered to the listener registered in init; null until the first callback
     * arrives.
     */
    private SignalStrength signalStrength;
    private Context context;

    private TelephoneHelper() {

    }

    /**
     * Returns the one shared helper; the holder class is initialised on the first call, and the
     * JVM runs that initialisation only once, even with concurrent callers.
     */
    public static TelephoneHelper getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Each call fetches the manager again and registers one more signal-strength listener.
     */
    public void init(Context context) {
        // Kept for the permission request, the toast and the package lookups below.
        this.context = context;
        telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        //监听信号强度
        telephonyManager.listen(new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength strength) {
                // Overwrites the cached reading each time the system reports a change.
                signalStrength = strength;
            }
        }, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Reads the current cell from the manager; a cell of any other type, or none at all, yields
     * {-1, -1}.
     */
    public int[] getLocation() {
        return getLocation(telephonyManager.getCellLocation());
    }

    /**
     * 获取基站位置信息
     */
    public static int[] getLocation(CellLocation cellLocation) {
        // -1 marks a field that could not be read and is returned unchanged when the cell is
        // neither GSM nor CDMA, which includes null.
        int lac = -1;
        int cid = -1;
        if (cellLocation instanceof GsmCellLocation) {
            GsmCellLocation loc = (GsmCellLocation) cellLocation;
            lac = loc.getLac();
            // GSM cell ids are cut to their low 16 bits by getCid.
            cid = getCid(loc.getCid());
        } else if (cellLocation instanceof CdmaCellLocation) {
            CdmaCellLocation loc = (CdmaCellLocation) cellLocation;
            // For CDMA the network id fills the LAC slot and the base station id fills the cid
            // slot, so both kinds share the {lac, cid} layout.
            lac = loc.getNetworkId();
            cid = loc.getBaseStationId();
        }
        return new int[]{lac, cid};
    }

    /**
     * Keeps the low 16 bits of a cell id. Example: 1715004 is 0x1A2B3C, which has 21 binary
     * digits; the last 16 give 0x2B3C = 11068. A value of 65535 or less is returned as is, while a
     * negative id such as -1 has 32 binary digits and becomes 65535.
     */
    private static int getCid(int cid) {
        String b = Integer.toBinaryString(cid);
        if (b.length() <= 16) {
            return cid;
        }
        return Integer.valueOf(b.substring(b.length() - 16), 2);
    }

    /**
     * Falls back to {-1, -1} until the listener registered in init has delivered a first reading.
     */
    public int[] getSignalStrength() {
        if (signalStrength == null) {
            return new int[]{-1, -1};
        }
        return getSignalStrength(signalStrength);
    }

    /**
     * 获取信号强度
     */
    public static int[] getSignalStrength(SignalStrength signalStrength) {
        // Returns {dBm, level}; the level is the GSM value even on the CDMA branch.
        int dbm = 0;
        int level = signalStrength.getGsmSignalStrength();
        if (signalStrength.isGsm()) {
            // Linear conversion: level 0 gives -113 dBm, and level 31 gives -113 + 62 = -51 dBm.
            dbm = -113 + 2 * level;
        } else {
            // Non-GSM readings take the CDMA dBm straight from the platform.
            dbm = signalStrength.getCdmaDbm();
        }
        return new int[]{dbm, level};
    }

    public int getDataState() {
        return telephonyManager.getDataState();
    }

    /**
     * Raw TelephonyManager network type constant, which is fed to the name and class mappings
     * below.
     */
    public int getNetworkType() {
        return telephonyManager.getNetworkType();
    }

    public String getNetworkName() {
        return getNetworkNameByType(getNetworkType());
    }

    public String getCarrier() {
        return getCarrierNameByType(getCarrierType());
    }

    /**
     * 获取运营商
     */
    public int getCarrierType() {
        // The SIM operator is the MCC followed by the MNC digits; an empty string skips matching
        // and gives CARRIER_TYPE_OTHER.
        String simOperator = telephonyManager.getSimOperator();
        if (simOperator.length() > 0) {
            // Two operator codes map to the same carrier, so 46000 and 46002 both give type 1.
            if (simOperator.equals("46000") || simOperator.equals("46002")) {
                return CARRIER_TYPE_CHINAMOBILE;
            } else if (simOperator.equals("46001")) {
                return CARRIER_TYPE_CHINAUNICOM;
            } else if (simOperator.equals("46003")) {
                return CARRIER_TYPE_CHINATELECOM;
            }
        }
        return CARRIER_TYPE_OTHER;
    }

    /**
     * 网络类型
     */
    public int getNetworkClass() {
        // Buckets the raw type into 2G, 3G or 4G; any type not listed here falls to
        // NETWORK_CLASS_UNKNOWN.
        switch (getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS: // 2g
            case TelephonyManager.NETWORK_TYPE_EDGE: // 2g 2.75g
            case TelephonyManager.NETWORK_TYPE_CDMA: // 2g
            case TelephonyManager.NETWORK_TYPE_1xRTT: // 2g
            case TelephonyManager.NETWORK_TYPE_IDEN: // 2g
                return NETWORK_CLASS_2_G;
            case TelephonyManager.NETWORK_TYPE_UMTS: // 3g
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // 3g
            case TelephonyManager.NETWORK_TYPE_EVDO_A: // 3g
            case TelephonyManager.NETWORK_TYPE_HSDPA: // 3g
            case TelephonyManager.NETWORK_TYPE_HSUPA: // 3g
            case TelephonyManager.NETWORK_TYPE_HSPA: // 3g
            case TelephonyManager.NETWORK_TYPE_EVDO_B: // 3g
            case TelephonyManager.NETWORK_TYPE_EHRPD: // 3g
            case TelephonyManager.NETWORK_TYPE_HSPAP: // 3g
                return NETWORK_CLASS_3_G;
            case TelephonyManager.NETWORK_TYPE_LTE: // 4g
                return NETWORK_CLASS_4_G;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN: // 未知
            default:
                return NETWORK_CLASS_UNKNOWN;
        }
    }

    /**
     * Turns the class from getNetworkClass into its label; for example, NETWORK_TYPE_HSPA gives
     * class 2 and therefore "3G".
     */
    public String getNetworkClassName() {
        switch (getNetworkClass()) {
            case NETWORK_CLASS_2_G:
                return NETWORK_CLASS_NAME_2_G;
            case NETWORK_CLASS_3_G:
                return NETWORK_CLASS_NAME_3_G;
            case NETWORK_CLASS_4_G:
                return NETWORK_CLASS_NAME_4_G;
            case NETWORK_CLASS_UNKNOWN:
            default:
                return NETWORK_CLASS_NAME_UNKNOWN;
        }
    }

    /**
     * Each call queries the manager afresh; no class is cached.
     */
    public boolean is3G() {
        return getNetworkClass() == NETWORK_CLASS_3_G;
    }

    public boolean is2G() {
        return getNetworkClass() == NETWORK_CLASS_2_G;
    }

    /**
     * 获取手机基本信息
     */
    public MobileInfo getMobileInfo() {
        RxPermissions rxPermissions = RxPermissions.getInstance(context);
        // The permission check runs before any identifier is read.
        if (!rxPermissions.isGranted(Manifest.permission.READ_PHONE_STATE)) {
            // The request is asynchronous: its result arrives later in the callback, after this
            // call has already returned null.
            rxPermissions.request(Manifest.permission.READ_PHONE_STATE).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    if (!aBoolean) {
                        // Shown only when the user denies the permission; a grant does not retry,
                        // so callers must call getMobileInfo again to get the data.
                        Toast.makeText(context, "请开启该读取手机识别码权限", Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
            // Callers must handle null whenever the permission is not yet granted.
            return null;
        }
        MobileInfo info = new MobileInfo();
        //设备基板名
        info.setBoard(android.os.Build.BOARD);
        //设备制造商
        info.setManufacturer(android.os.Build.MANUFACTURER);
        //设备品牌
        info.setBrand(android.os.Build.BRAND);
        //设备型号
        info.setModel(android.os.Build.MODEL);

        // The empty string stays in place when the manager call throws, so one failed read never
        // stops the info object from being built.
        String imei = "";
        String imsi = "";
        try {
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            imsi = telephonyManager.getSubscriberId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //设备识别码
        info.setImei(imei);
        //SIM卡用户识别码
        info.setImsi(imsi);

        // SDK is the API level in string form.
        String version = android.os.Build.VERSION.SDK;
        info.setVersion(version);
        String versionRelease = android.os.Build.VERSION.RELEASE;
        info.setVersionRelease(versionRelease);

        return info;
    }

    /**
     * Returns 0 when the package lookup fails, including when init has not stored a context.
     */
    public int getVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns an empty string on the same failures as getVersionCode.
     */
    public String getVersionName() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Inverse lookup for getCarrierType; unknown codes give CARRIER_NAME_OTHER.
     */
    public static String getCarrierNameByType(int type) {
        if (type == CARRIER_TYPE_CHINAMOBILE) {
            return CARRIER_NAME_CHINAMOBILE;
        } else if (type == CARRIER_TYPE_CHINAUNICOM) {
            return CARRIER_NAME_CHINAUNICOM;
        } else if (type == CARRIER_TYPE_CHINATELECOM) {
            return CARRIER_NAME_CHINATELECOM;
        }
        return CARRIER_NAME_OTHER;
    }

    /**
     * Maps a raw network type to its technology label; types not listed give UNKNOWN.
     */
    public static String getNetworkNameByType(int type) {
        String networkType;
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
                networkType = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                networkType = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                networkType = "EVDO_B";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                networkType = "EVDO_0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                networkType = "EVDO_A";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkType = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkType = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                networkType = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                networkType = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                networkType = "HSUPA";
                break;
            // EHRPD falls through and is reported with the HSPAP label.
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                networkType = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                networkType = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                networkType = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                networkType = "UNKNOWN";
                break;
        }
        return networkType;
    }

    /**
     * Holder class that gives lazy, once-only construction of the singleton.
     */
    static class SingletonHolder {
        static TelephoneHelper instance = new TelephoneHelper();
    }
}
