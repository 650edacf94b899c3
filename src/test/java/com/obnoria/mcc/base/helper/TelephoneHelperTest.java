/*
 * Drives TelephoneHelper, the singleton the application sets up, against Robolectric's shadow
 * TelephonyManager. Each test sets the phone's state through the shadow and checks what the helper
 * reads back. The tests cover carrier names from the SIM operator code, network type names and
 * classes, GSM and CDMA cell location, and signal strength. They also cover the device info that
 * needs READ_PHONE_STATE.
 */
package com.obnoria.mcc.base.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.obnoria.mcc.base.vo.MobileInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Collections;

/** Job 10: phone and carrier info, with the helper as MccApplication sets it up and Robolectric's telephony as the phone. */
@RunWith(RobolectricTestRunner.class)
public class TelephoneHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the application's own TelephonyManager, so values set on it are what the
     * helper reads.
     */
    private final ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    private final TelephoneHelper helper = TelephoneHelper.getInstance();

    @Test
    public void carrierAndNetwork() {
        String[][] carriers = {{"46000", "中国移动"}, {"46002", "中国移动"}, {"46001", "中国联通"}, {"46003", "中国电信"},
                {"310260", "未知运营商"}};
        for (String[] carrier : carriers) {
            phone.setSimOperator(carrier[0]);
            // The operator code is the assertion message, so a failure names the code; a code
            // outside the known ones gets the unknown-carrier name.
            assertEquals(carrier[0], carrier[1], helper.getCarrier());
        }
        int[] types = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_UNKNOWN};
        // Each entry is the helper's network name and network class joined by a space, matched by
        // index to types.
        String[] names = {"EDGE 2G", "HSPA 3G", "EVDO_B 3G", "HSPAP 3G", "HSPAP 3G", "LTE 4G", "UNKNOWN UNKNOWN"};
        for (int i = 0; i < types.length; i++) {
            phone.setNetworkType(types[i]);
            assertEquals(names[i], helper.getNetworkName() + " " + helper.getNetworkClassName());
        }
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        assertEquals(TelephonyManager.DATA_CONNECTED, helper.getDataState());
    }

    @Test
    public void cellLocationAndSignalStrength() {
        GsmCellLocation gsm = new GsmCellLocation();
        // The cid 0x1ABCD is wider than 16 bits; the helper is expected to report only its low 16
        // bits, 0xABCD, after the LAC 4660.
        gsm.setLacAndCid(4660, 0x1ABCD);
        phone.setCellLocation(gsm);
        assertArrayEquals(new int[]{4660, 0xABCD}, helper.getLocation());
        CdmaCellLocation cdma = new CdmaCellLocation();
        // Arguments are base station id 321, latitude, longitude, system id 13824 and network id
        // 7; the helper reports network id first, then base station id: {7, 321}.
        cdma.setCellLocationData(321, 0, 0, 13824, 7);
        phone.setCellLocation(cdma);
        assertArrayEquals(new int[]{7, 321}, helper.getLocation());

        phone.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build())).build());
        // The second value is the GSM ASU for -89 dBm: (-89 + 113) / 2 = 12.
        assertArrayEquals(new int[]{-89, 12}, helper.getSignalStrength());
    }

    @Test
    public void mobileInfoNeedsReadPhoneState() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission denied, the helper returns null and shows a toast instead of reading
        // the ids.
        assertNull(helper.getMobileInfo());
        assertEquals("请开启该读取手机识别码权限", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        phone.setDeviceId("860000000000001");
        phone.setSubscriberId("460001234567890");
        MobileInfo info = helper.getMobileInfo();
        assertEquals(Build.MODEL + " 860000000000001 460001234567890",
                info.getModel() + " " + info.getImei() + " " + info.getImsi());
        assertEquals(1, helper.getVersionCode());
        assertEquals("1.0", helper.getVersionName());
    }
}
