/*
 * Opens the My Phone host on each of its nine pages and checks the rows each page lists. Every
 * test first stages the device state the page reads, through Robolectric shadows and granted
 * permissions. It then calls start() and showPage() with the page's tab position, and reads the
 * bound rows through MyPhoneTestSupport.rows. The staging has to come before start(), because the
 * pages collect their data when they load. Row positions are fixed for each page, so changing a
 * page's row order or row count moves the indices these assertions use.
 */
package com.gn.codebase.myphone;

import static com.gn.codebase.myphone.MyPhoneTestSupport.rows;
import static com.gn.codebase.myphone.MyPhoneTestSupport.showPage;
import static com.gn.codebase.myphone.MyPhoneTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.gn.codebase.myphone.fragment.NormalDisplaySpecFragment;
import com.gn.codebase.myphone.fragment.NormalSpecFragment;
import com.gn.codebase.myphone.fragment.RefreshSpecFragment;
import com.gn.droidoptimizer.activity.tool.AboutMyPhoneActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** Each My Phone page, opened as a tab of the host the side menu starts. */
@RunWith(RobolectricTestRunner.class)
public class MyPhonePagesTest {

    /**
     * The Robolectric application, replaced in setUp for every test; it is used to grant
     * permissions and to reach the shadowed system services.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Initializes the app's settings and clears the storage singleton, so no state from an
        // earlier test reaches this one.
        MyPhoneTestSupport.setUpHost();
    }

    private void grant(String... permissions) {
        // The permission is granted on the application shadow, so checks made by the activity and
        // its fragments see it as held.
        shadowOf(app).grantPermissions(permissions);
    }

    @Test
    public void systemPage() throws Exception {
        // Phone state is granted so that the system page lists its rows instead of asking for the
        // permission.
        grant(Manifest.permission.READ_PHONE_STATE);
        AboutMyPhoneActivity activity = start().get();
        Fragment page = showPage(activity, 0);
        assertTrue(page instanceof NormalSpecFragment);
        List<String> rows = rows(page);
        // Twelve rows: the model comes first, the Android version third, the up time fifth and the
        // root state last.
        assertEquals(12, rows.size());
        assertEquals("Model: " + Build.MODEL, rows.get(0));
        assertEquals("Android version: " + Build.VERSION.RELEASE + " Unknown", rows.get(2));
        // Only a digit is required, because the up time keeps moving between the read and the
        // check.
        assertTrue(rows.get(4), rows.get(4).matches("Up time: .*\\d.*"));
        assertEquals("Rooted: No", rows.get(11));
    }

    @Test
    public void cpuPage() throws Exception {
        AboutMyPhoneActivity activity = start().get();
        Fragment page = showPage(activity, 1);
        // The CPU page is the refreshing kind, whose rows are collected again on a timer while the
        // page is shown.
        assertTrue(page instanceof RefreshSpecFragment);
        List<String> rows = rows(page);
        assertEquals(8, rows.size());
        // The core count depends on the machine running the test, so only the four named forms are
        // accepted.
        assertTrue(rows.get(5), rows.get(5).matches("Cores: (Single|Dual|Quad|Octa) core"));
        assertTrue(rows.get(6), rows.get(6).startsWith("Clock speed: CPU0: "));
        // The temperature is in whole degrees Celsius, with no space before the sign.
        assertTrue(rows.get(7), rows.get(7).matches("Temperature: \\d+℃"));
    }

    @Test
    public void storagePage() throws Exception {
        // Both the read permission and a mounted state are needed; without either, the main
        // storage rows show no size.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1000 blocks of 4 KB, 400 free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 400, 300);
        AboutMyPhoneActivity activity = start().get();
        Fragment page = showPage(activity, 2);
        assertTrue(page instanceof NormalSpecFragment);
        List<String> rows = rows(page);
        assertEquals(12, rows.size());
        assertEquals("# RAM", rows.get(0));
        // Total RAM comes from the machine running the test, so only its form is checked.
        assertTrue(rows.get(1), rows.get(1).matches("Total: [\\d.]+ [KMG]B"));
        assertEquals("# Main storage", rows.get(3));
        // 1000 blocks of 4096 bytes make 4,096,000 bytes, which is 3.906 MB in 1024-based units,
        // rounded to one decimal as 3.9 MB.
        assertEquals("Total: 3.9 MB", rows.get(4));
        // Available space is taken from the 400 free blocks, not the 300 available ones: 1,638,400
        // bytes is 1.5625 MB, shown as 1.6 MB, while 300 blocks would give 1.2 MB.
        assertEquals("Available: 1.6 MB", rows.get(5));
        assertEquals("# SD card", rows.get(6));
        // No SD card is staged, so its total is not available.
        assertEquals("Total: Not available", rows.get(7));
        assertEquals("Manufacturer: Unknown", rows.get(9));
    }

    @Test
    public void displayPage() throws Exception {
        AboutMyPhoneActivity activity = start().get();
        Fragment page = showPage(activity, 3);
        assertTrue(page instanceof NormalDisplaySpecFragment);
        // The progress wheel stays up until the GPU details come back through the GL renderer.
        assertTrue(MyPhoneTestSupport.wheelShown(page));

        // The host's part: the GL surface comes up and its renderer is called with a context.
        ViewGroup root = (ViewGroup) page.getView();
        // The GL surface is the last child of the page's root view.
        GLSurfaceView glView = (GLSurfaceView) root.getChildAt(root.getChildCount() - 1);
        // The renderer is read from GLSurfaceView's private field so that the test can call it
        // directly.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        // A dynamic proxy implements GL10: every call is treated as glGetString and answered by
        // its first argument. Any name other than vendor, renderer and version gets back the two
        // extension names.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    switch ((Integer) args[0]) {
                        case GL10.GL_VENDOR: return "Test Vendor";
                        case GL10.GL_RENDERER: return "Test GPU";
                        case GL10.GL_VERSION: return "OpenGL ES 3.2";
                        default: return "GL_OES_a GL_OES_b";
                    }
                });
        renderer.onSurfaceCreated(gl, null);
        // Runs the work posted to the main looper; after that the wheel is hidden and the GPU rows
        // are filled in.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> rows = rows(page);
        assertFalse(MyPhoneTestSupport.wheelShown(page));
        assertEquals("# Display", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).matches("Screen size: [\\d.]+ inches"));
        assertTrue(rows.get(2), rows.get(2).matches("Resolution: \\d+×\\d+"));
        assertEquals("# GPU", rows.get(7));
        assertEquals("Vendor: Test Vendor", rows.get(8));
        assertEquals("Renderer: Test GPU", rows.get(9));
        assertEquals("Version: OpenGL ES 3.2", rows.get(10));
        // The space-separated extension list is shown with one name per line.
        assertEquals("Extensions: GL_OES_a\nGL_OES_b", rows.get(14));
    }

    @Test
    public void radioPage() throws Exception {
        // Coarse location is needed for the cell signal row; without it, that row asks for the
        // permission instead.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(telephony).setNetworkOperatorName("Test Operator");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        // A single registered LTE cell with an RSRP of -95 supplies the signal strength row.
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
                .setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())
                .build()));
        AboutMyPhoneActivity activity = start().get();
        List<String> rows = rows(showPage(activity, 4));
        assertEquals("# Phone", rows.get(0));
        assertEquals("Phone type: GSM", rows.get(1));
        assertEquals("Operator: Test Operator", rows.get(2));
        assertEquals("Network type: LTE", rows.get(3));
        // The registered cell's RSRP is the value shown, in dBm.
        assertEquals("Signal strength: -95 dBm", rows.get(6));
        assertEquals("# SIM card", rows.get(7));
        assertEquals("State: Ready", rows.get(8));
    }

    @Test
    public void wirelessPage() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi and Bluetooth are both switched on before start, because the page reads them when
        // it loads.
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setRssi(-60);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        bluetooth.setName("Test Phone");

        AboutMyPhoneActivity activity = start().get();
        List<String> rows = rows(showPage(activity, 5));
        assertEquals("# Wi-Fi", rows.get(0));
        assertEquals("Enabled: Yes", rows.get(1));
        // The page shows the SSID wrapped in quotes.
        assertEquals("Network name (SSID): \"Home\"", rows.get(2));
        assertEquals("Link speed: 72 Mbps", rows.get(5));
        assertEquals("Signal strength: -60 dBm", rows.get(6));
        assertEquals("# Bluetooth", rows.get(8));
        assertEquals("Enabled: Yes", rows.get(10));
        assertEquals("Name: Test Phone", rows.get(11));
    }

    @Test
    public void cameraPage() throws Exception {
        grant(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera 0 faces back at 90 degrees and camera 1 faces front at 270; both are registered
        // before the page looks them up by id.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Every camera reports its focal length.
        for (int id = 0; id < 2; id++) {
            // Each camera is opened in turn; the focal length set on its parameters is the value
            // the page reads later, and the camera is released before the page opens it.
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("focal-length", "4.2");
            camera.setParameters(parameters);
            camera.release();
        }

        AboutMyPhoneActivity activity = start().get();
        Fragment page = showPage(activity, 6);
        assertTrue(page instanceof NormalSpecFragment);
        List<String> rows = rows(page);
        // Nine rows per camera: the back camera fills rows 0 to 8 and the front camera rows 9 to
        // 17. The same row therefore sits nine places apart in each, as orientation does at 3 and
        // 12.
        assertEquals(18, rows.size());
        assertEquals("# Back camera", rows.get(0));
        // The resolution depends on the shadow's default picture sizes, so only its form,
        // including the megapixels, is checked.
        assertTrue(rows.get(1), rows.get(1).matches("Resolution: \\d+×\\d+ \\([\\d.]+ MP\\)"));
        assertEquals("Orientation: 90°", rows.get(3));
        assertEquals("Focal length: 4.2 mm", rows.get(4));
        assertEquals("# Front camera", rows.get(9));
        assertEquals("Orientation: 270°", rows.get(12));
    }

    private Sensor addSensor(int type, String name) {
        // The sensor is named and added to the shadowed SensorManager so the pages find it when
        // they list sensors; it is returned so a test can send events for it.
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensor).setName(name);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(sensor);
        return sensor;
    }

    @Test
    public void sensorListPage() throws Exception {
        addSensor(Sensor.TYPE_ACCELEROMETER, "Test Accelerometer");
        addSensor(Sensor.TYPE_LIGHT, "Test Light");
        AboutMyPhoneActivity activity = start().get();
        List<String> rows = rows(showPage(activity, 7));
        // The two added sensors give twelve rows between them, each sensor headed by its name.
        assertEquals(12, rows.size());
        assertTrue(rows.contains("# Test Accelerometer"));
        assertTrue(rows.contains("# Test Light"));
    }

    @Test
    public void sensorValuesPage() throws Exception {
        Sensor light = addSensor(Sensor.TYPE_LIGHT, "Test Light");
        AboutMyPhoneActivity activity = start().get();
        Fragment page = showPage(activity, 8);
        List<String> rows = rows(page);
        assertEquals("# Live values", rows.get(0));
        // Until an event arrives, the live row shows the sensor's name with no value after it.
        assertEquals("Test Light: ", rows.get(1));

        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {120.5f, 0f, 0f}).build());
        // Two seconds lets the page's refresh run once; the values are shown to two decimals,
        // separated by two spaces.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Test Light: 120.50  0.00  0.00", rows(page).get(1));
    }
}
