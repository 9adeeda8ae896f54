/*
 * Checks under Robolectric what MobileInfoUtils.getMobileInfo collects. With the application
 * context, one accelerometer, a network operator name and a CPU ABI property are planted first,
 * and the MQ fields of toJson must echo the Build values and the planted data. With a null
 * context, MQ007, MQ008 and MQ010 must fall back to false or empty arrays. In that case toString
 * must give parseable JSON that has model and sensors but no networkOperator or qemuVal.
 */
package com.norriria.usrcck.mobileinfo;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MobileInfoUtilsTest {

    @Test
    public void collectsTheDeviceWithAContext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ShadowSensor.newInstance gives a sensor with no name or vendor, and Sensor has no public
        // setters, so both fields are set by reflection; MQ010 then expects exactly one entry,
        // {"n":"accel","v":"acme"}.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ReflectionHelpers.setField(sensor, "mName", "accel");
        ReflectionHelpers.setField(sensor, "mVendor", "acme");
        // The sensor is registered only on this context's SensorManager shadow; with no context,
        // MQ010 is expected to be empty.
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(sensor);
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkOperatorName("NetOp");
        // MQ009 must equal this overridden property value.
        ShadowSystemProperties.override("ro.product.cpu.abi", "arm64-v8a");

        MobileInfo info = MobileInfoUtils.getMobileInfo(context);
        JSONObject json = info.toJson();
        // MQ001 must be present as the empty string, not missing; getString would throw if the key
        // were absent.
        assertEquals("", json.getString("MQ001"));
        // MQ002 and MQ005 each join three Build fields with bare commas, in exactly this order.
        assertEquals(Build.HARDWARE + "," + Build.BOARD + "," + Build.DEVICE, json.getString("MQ002"));
        assertEquals(Build.PRODUCT, json.getString("MQ003"));
        assertEquals(Build.FINGERPRINT, json.getString("MQ004"));
        assertEquals(Build.BRAND + "," + Build.MODEL + "," + Build.DEVICE, json.getString("MQ005"));
        assertEquals(Build.MANUFACTURER, json.getString("MQ006"));
        assertFalse(json.getBoolean("MQ007"));
        assertEquals(0, json.getJSONArray("MQ008").length());
        assertEquals("arm64-v8a", json.getString("MQ009"));
        assertEquals("[{\"n\":\"accel\",\"v\":\"acme\"}]", json.getJSONArray("MQ010").toString());
        assertEquals("NetOp", info.getNetworkOperator());
        // Only the network operator was set on the shadow, so the SIM operator is expected to stay
        // null.
        assertNull(info.getSimOperator());
    }

    @Test
    public void aNullContextStillGivesPropertiesAndEmptyArrays() throws Exception {
        MobileInfo info = MobileInfoUtils.getMobileInfo(null);
        JSONObject json = info.toJson();
        assertFalse(json.getBoolean("MQ007"));
        assertEquals(0, json.getJSONArray("MQ008").length());
        assertEquals(0, json.getJSONArray("MQ010").length());
        assertNull(info.getNetworkOperator());

        // toString must itself be valid JSON; the JSONObject constructor throws otherwise.
        JSONObject full = new JSONObject(info.toString());
        assertEquals(Build.MODEL, full.getString("model"));
        assertFalse(full.has("networkOperator"));
        assertFalse(full.has("qemuVal"));
        assertTrue(full.has("sensors"));
    }
}
