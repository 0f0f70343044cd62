package com.kl.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.pelvivo.stubs.FakeWheel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** com.kl.ble.SWDevice as MyBleService drives it, against the FakeWheel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SWDeviceTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";

    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private final List<Float> progress = Collections.synchronizedList(new ArrayList<Float>());
    private FakeWheel wheel;
    private SWDevice device;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        wheel = FakeWheel.attach(context, MAC);
        // records each DeviceListener call as "name" or "name value" (the value after the tag)
        DeviceListener listener = (DeviceListener) Proxy.newProxyInstance(DeviceListener.class.getClassLoader(),
                new Class<?>[]{DeviceListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onGetOADProgress")) {
                        progress.add((Float) args[1]);
                    } else {
                        boolean value = args.length > 1 && !(args[1] instanceof BluetoothDevice);
                        calls.add(method.getName() + (value ? " " + args[1] : ""));
                    }
                    return null;
                });
        device = new SWDevice(context, 3, new SWDeviceScanManager(context).retrieveBluetoothDeviceWithMac(MAC), listener);
    }

    private void connect() {
        assertTrue(device.connect());
        assertTrue(wheel.connect());
    }

    /** Runs an SDK call, waits until the wheel has received and answered its frame, returns that frame. */
    private String send(Runnable call) {
        int n = wheel.written().size();
        call.run();
        assertTrue("no frame reached the wheel", wheel.awaitFrames(n + 1));
        return hex(wheel.written().get(n));
    }

    /** The frame sent and the listener call its answer gives (null: none). */
    private void check(String frame, String answer, Runnable call) {
        int n = calls.size();
        assertEquals(frame, send(call));
        assertEquals(answer == null ? Collections.<String>emptyList() : Arrays.asList(answer),
                new ArrayList<String>(calls.subList(n, calls.size())));
    }

    private String last() {
        return calls.get(calls.size() - 1);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    private static byte[] firmware(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i * seed + 1);
        }
        return b;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void connectsFindsTheServiceSwitchesNotificationsOnAndLetsGo() {
        connect();
        assertTrue(wheel.isNotifying());
        assertTrue(device.isConnected());
        assertEquals(FakeWheel.SERVICE, device.getServices().get(0).getUuid());
        assertTrue(device.readRssi());
        assertEquals(Arrays.asList("onConnected"), calls);

        device.disconnect();
        assertFalse(device.isConnected());
        assertEquals("onDisconnected", last());

        assertTrue(device.connectGatt());
        assertTrue(wheel.connect());
        assertTrue(device.isConnected());
        wheel.disconnect();
        assertFalse(device.isConnected());
        assertEquals(Arrays.asList("onConnected", "onDisconnected", "onConnected", "onDisconnected"), calls);

        device.closeGatt();
        assertNull(device.getServices());
        device.remove();
        assertNull(device.getBluetoothDevice());
        assertFalse(device.connect());
        assertFalse(device.readDeviceInfo());
    }

    @Test
    public void readsAreParsedIntoTheirFields() {
        wheel.totalMileage = 0x00AAABAC;   // bytes the wheel must escape
        wheel.lightColor = 0xABCD;
        wheel.fault = 7;
        wheel.rideMode = 1;
        wheel.speedMode = 0;
        wheel.lock = true;
        wheel.cruise = true;
        wheel.thirdGear = true;
        wheel.acceleration = new int[]{100, -200, 0xAAAAAC};
        wheel.current = 0xFFF0;
        wheel.speed = -150;
        wheel.sensitivity = 7;
        wheel.hardness = 8;
        wheel.zero = -5;
        connect();

        send(device::readProgramState);
        assertEquals((byte) 0xA1, device.programState);
        assertEquals(wheel.serial, device._id);
        assertEquals(wheel.hVersion, device.hVersion);

        send(device::readDeviceInfo);
        assertEquals(wheel.sVersion, device.sVersion);
        assertEquals(0, device.rideMode);
        assertEquals(1, device.sensitive);
        assertEquals(0xABCD, device.maxspeed1);
        assertEquals(1, device.maxspeed2);
        assertEquals(0x00AAABAC, device.totalLegend);
        assertTrue(device.zhuli);
        assertTrue(device.suoche);
        assertEquals(50, device.brightness);
        assertTrue(device.dingsu);
        assertTrue(device.autoSensitivity);
        assertFalse(device.autoHardness);
        assertEquals(7, device.sensor_sensitivity);
        assertEquals(8, device.sensor_hardness);
        assertEquals(7, device.error);
        assertTrue(device.sandang);

        send(device::readDynamicInfo);
        assertEquals(Arrays.asList(100, -200, 0xAAAAAC, 1, -2, 3, -10, 20, 30),
                Arrays.asList(device.acceleration_X, device.acceleration_Y, device.acceleration_Z, device.gyroscope_X,
                        device.gyroscope_Y, device.gyroscope_Z, device.XYZdegree_X, device.XYZdegree_Y, device.XYZdegree_Z));
        assertEquals(Arrays.asList(80, 6720, 0xFFF0, 10, 11, 20, 21, 30, 31, 35, 45, 1500, 65536 - 150),
                Arrays.asList(device.battery, device.batteryU, device.batteryI, device.dynamoI_1, device.dynamoI_2,
                        device.dynamoP_1, device.dynamoP_2, device.dynamoT_1, device.dynamoT_2, device.coolingT,
                        device.chipT, device.newLegend, device.speed));

        send(device::readSensor);
        assertEquals(-5, device.sensor_zero);
        // the second form leaves the auto switches alone
        wheel.autoSensitivity = false;
        wheel.autoHardness = true;
        wheel.sensitivity = 9;
        wheel.hardness = 10;
        wheel.zero = 4;
        send(device::readSensor_2);
        assertTrue(device.autoSensitivity);
        assertFalse(device.autoHardness);
        assertEquals(Arrays.asList(9, 10, 4), Arrays.asList(device.sensor_sensitivity, device.sensor_hardness, device.sensor_zero));

        send(device::readSN);
        assertEquals(wheel.subSerial, device._id_sub);
        assertEquals(Arrays.asList("onConnected", "onReadProgramState", "onReadDeviceInfo", "onReadDynamicInfo",
                "onReadSensorValueSuccess", "onReadSensorValueSuccess_2"), calls);
    }

    @Test
    public void settingsReachTheWheelAndItsAnswersTheListener() {
        connect();
        check("AA04020D01509FAC", "onSetBrightnessSuccess", () -> device.setBrightness(80));
        check("AA0402050100F7AC", "onSetRideSpeedSuccess", () -> device.setRideSpeedMode(SWDevice.RideSpeedMode.RideSpeed_Child));
        check("AA0402080101F3AC", "onSetRideModeSuccess", () -> device.setRideMode(SWDevice.RideMode.RideMode_Sport));
        check("AA0402180101E3AC", "onSetCruise", () -> device.setCruiseMode(SWDevice.RideCruise.RideMode_Open));
        check("AA0402330100C9AC", "onAutoSensitivitySuccess", () -> device.sendAutoSensitivity(false));
        check("AA0402350101C6AC", "onAutoHardnessSuccess", () -> device.sendAutoHardness(true));
        check("AA0402160101E5AC", "onAutoZeroSuccess true", () -> device.sendAutoZero(true));
        check("AA0402340107C1AC", "onSetSensitivitySuccess 7", () -> device.setSensitivity(7));
        check("AA0402360109BDAC", "onSetHardnessSuccess 9", () -> device.setHardness(9));
        check("AA04021701FBEAAC", "onSetZeroSuccess -5", () -> device.setZero(-5));
        check("AA05020902FC01F5AC", "onSetLightColorSuccess", () -> device.setLightColorWithRGB(255, 128, 8));
        check("AA05020A020003EEAC", "onSetLightModeSuccess", () -> device.setLightMode(3));
        check("AA04020E0100EEAC", "onPowerCarSuccess false", () -> device.powerCar(false));
        check("AA04020F0101ECAC", "onLockCarSuccess true", () -> device.lockCar(true));
        check("AA020316E6AC", null, device::findCar);
        check("AA0402440101B7AC", "onSetCruise", device::setThirdMode2);
        check("AA0402440100B8AC", "onSetCruise", device::setThirdMode3);
        check("AA020331CBAC", "onAjustingOK", device::sendAjustingStart);
        check("AA020332CAAC", null, device::sendAjustingOK);
        check("AA020318E4AC", "onGasOK", device::sendGasStart);
        check("AA020319E3AC", null, device::sendGasOK);
        check("AA020310ECAC", "onRemoteControlAgreed", device::startRemoteControl);
        check("AA05031101FF1ECDAC", null, () -> device.sendRemoteControlCMD(1, -1, 30));
        check("AA020312EAAC", "onStopRemoteControlSuccess", device::stopRemoteControl);

        assertEquals(Arrays.asList(80, 0, 1, 7, 9, -5, 0xFC01, 3), Arrays.asList(wheel.brightness, wheel.speedMode,
                wheel.rideMode, wheel.sensitivity, wheel.hardness, wheel.zero, wheel.lightColor, wheel.lightMode));
        assertEquals(Arrays.asList(true, false, true, false, true, false), Arrays.asList(wheel.cruise,
                wheel.autoSensitivity, wheel.autoHardness, wheel.power, wheel.lock, wheel.thirdGear));
        assertArrayEquals(new int[]{1, -1, 30}, wheel.remote);
        assertFalse(device.powerCar);
        assertTrue(device.lockCar);
    }

    @Test
    public void refusedSettingsAreReportedAsRefusedOrNotAtAll() {
        connect();
        wheel.refuseNext(0x16);
        check("AA0402160101E5AC", "onAutoZeroFailed true", () -> device.sendAutoZero(true));
        wheel.refuseNext(0x31);
        check("AA020331CBAC", "onAjustingRejected", device::sendAjustingStart);
        wheel.refuseNext(0x18);
        check("AA020318E4AC", "onGasRejected", device::sendGasStart);
        wheel.refuseNext(0x10);
        check("AA020310ECAC", "onRemoteControlRejected", device::startRemoteControl);
        wheel.refuseNext(0x0D);
        check("AA04020D01509FAC", null, () -> device.setBrightness(80));
        assertEquals(50, wheel.brightness);
    }

    // request, serial confirm, 'C', block 0, data blocks, EOT, closing block
    @Test
    public void updatesOneSystemOverYmodem() {
        connect();
        send(device::readProgramState);
        int first = wheel.written().size();
        byte[] fw = firmware(300, 7);
        assertTrue(device.startOAD(fw, null));
        wheel.settle();
        idle(16);
        wheel.settle();

        List<byte[]> w = wheel.written().subList(first, wheel.written().size());
        assertEquals("AA0303A50156AC", hex(w.get(0)));
        assertEquals("AA0E03A630" + "09" + hex(wheel.serial.getBytes()) + "0116AC", hex(w.get(1)));
        assertEquals(Arrays.asList(133, 133, 133, 133, 1, 133), Arrays.asList(w.get(2).length, w.get(3).length,
                w.get(4).length, w.get(5).length, w.get(6).length, w.get(7).length));
        assertEquals(8, w.size());
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList((int) w.get(3)[1], (int) w.get(4)[1], (int) w.get(5)[1]));
        assertEquals(0x1A, w.get(5)[3 + 44]);   // the short last block is padded with 1A
        assertEquals(0x04, w.get(6)[0]);
        assertArrayEquals(fw, wheel.images.get(0));
        assertEquals(Arrays.asList(0f, 1f / 3, 2f / 3, 1f), progress);
        assertEquals(Arrays.asList("onConnected", "onReadProgramState", "getC"), calls);

        idle(4);   // the serial number is read again
        wheel.settle();
        assertEquals(wheel.subSerial, device._id_sub);
    }

    @Test
    public void updatesTwoSystemsOneAfterTheOther() {
        connect();
        send(device::readProgramState);
        byte[] main = firmware(200, 3);
        byte[] sub = firmware(256, 5);
        device.startOAD(main, sub);
        wheel.settle();
        idle(16);
        wheel.settle();
        idle(4);   // readSN gives the second system's serial
        wheel.settle();
        idle(4);   // then the second system's request
        wheel.settle();
        idle(16);
        wheel.settle();

        assertEquals(2, wheel.images.size());
        assertArrayEquals(main, wheel.images.get(0));
        assertArrayEquals(sub, wheel.images.get(1));
        List<String> frames = new ArrayList<String>();
        for (byte[] f : wheel.written()) {
            frames.add(hex(f));
        }
        assertTrue(frames.contains("AA0303A50255AC"));
        assertTrue(frames.contains("AA0E03A630" + "09" + hex(wheel.subSerial.getBytes()) + "0214AC"));
        assertEquals(Arrays.asList(0f, 0.25f, 0.5f, 0.5f, 0.75f, 1f), progress);
    }

    @Test
    public void aRefusedUpdateIsReportedAndStopOadCancelsAPendingOne() {
        connect();
        send(device::readProgramState);
        wheel.refuseNext(0xA5);
        device.startOAD(firmware(300, 7), null);
        wheel.settle();
        assertEquals("onOADRejected", last());
        device.stopOAD();
        assertFalse(device.isProgramming());

        device.startOAD(firmware(300, 7), null);
        wheel.settle();   // request agreed, serial confirmed with 'C'
        device.stopOAD();
        idle(16);
        wheel.settle();
        for (byte[] f : wheel.written()) {
            assertTrue("no YMODEM block after stopOAD", f.length < 133);
        }

        // stopped in the middle of a transfer: the wheel's answer to the block on its way comes after the stop
        device.startOAD(firmware(300, 7), null);
        wheel.settle();
        wheel.mute = true;
        idle(16);
        wheel.settle();
        wheel.notifyRaw(new byte[]{0x06, 0x43});   // block 0 acknowledged: block 1 goes out
        wheel.settle();
        int n = wheel.written().size();
        assertEquals(1, wheel.written().get(n - 1)[1]);
        device.stopOAD();
        wheel.notifyRaw(new byte[]{0x06});
        wheel.settle();
        assertEquals(n, wheel.written().size());
        assertFalse(device.isProgramming());
    }

    // The receive rules: checksum, escaping, a frame over several notifications, too short, wrong checksum
    @Test
    public void framesAreAssembledUnescapedAndCheckedBeforeTheyAreParsed() {
        connect();
        // the fixed frames carry the checksum getCK gives
        assertEquals("AA020102FCAC", send(device::readSN));
        assertTrue(send(device::readProgramState).endsWith("05AC"));
        assertTrue(send(device::readDynamicInfo).endsWith("5EAC"));

        wheel.mute = true;
        byte[] good = FakeWheel.frame(new byte[]{1, (byte) 0xF0, 1, 1, 1, 1, 0, 1, (byte) 0xAA, 1, (byte) 0xAB, 1, (byte) 0xAC});
        List<byte[]> pieces = new ArrayList<byte[]>();
        for (int i = 0; i < good.length; ) {
            int end = Math.min(i + 3, good.length);
            end += good[end - 1] == (byte) 0xAB ? 1 : 0;
            pieces.add(Arrays.copyOfRange(good, i, end));
            i = end;
        }
        assertTrue(pieces.size() > 5);
        assertTrue(hex(good).contains("AB02") && hex(good).contains("AB01") && hex(good).contains("AB03"));
        send(device::readSensor);
        wheel.notifyRaw(pieces.toArray(new byte[0][]));
        assertEquals("onReadSensorValueSuccess", last());
        assertEquals(Arrays.asList(-86, -85, -84), Arrays.asList(device.sensor_sensitivity, device.sensor_hardness, device.sensor_zero));

        // a whole frame whose body is too short for its parser: nothing reported
        int n = calls.size();
        send(device::readSensor);
        wheel.notifyRaw(FakeWheel.frame(new byte[]{1, (byte) 0xF0, 1, 1, 0}));
        // a wrong checksum: nothing reported, nothing taken
        send(device::readSensor);
        byte[] bad = FakeWheel.frame(new byte[]{1, (byte) 0xF0, 1, 1, 0, 1, 1, 1, 2, 1, 3, 1, 4});
        bad[bad.length - 2]++;
        wheel.notifyRaw(bad);
        assertEquals(n, calls.size());
        assertEquals(Arrays.asList(-86, -85, -84), Arrays.asList(device.sensor_sensitivity, device.sensor_hardness, device.sensor_zero));
    }
}
