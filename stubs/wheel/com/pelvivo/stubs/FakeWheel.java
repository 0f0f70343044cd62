// Stand-in for the FastWheel self-balancing wheel (a BLE device, not rebuilt here), played through
// Robolectric's Bluetooth shadows. It offers service 0000ffe0-… with characteristic 0000ffe1-… and its CCC
// descriptor, and answers every frame the app (com.kl.ble.SWDevice) writes with the frame SWDevice's parser
// expects, built from the public fields below; all between the opening AA and the closing AC is escaped
// (AA→AB 02, AB→AB 01, AC→AB 03), sent as notifications of at most 20 bytes. A frame with a wrong checksum
// is recorded but not answered. For a firmware update it is a YMODEM receiver ('C', ACK) that can also refuse.
//
// Usage (Robolectric test, paused looper):
//   FakeWheel wheel = FakeWheel.attach(context, "AA:BB:CC:DD:EE:01"); // before the app connects to that address;
//                                  // the app must take the device from the adapter (SWDeviceScanManager does)
//   wheel.hVersion = "IES0_H2"; wheel.battery = 77;        // its state, any time
//   ... the app connects (SWDevice.connect(), or connectGatt()/justConnect() through MyBleService) ...
//   assertTrue(wheel.connect());   // the wheel accepts the link; waits until the app switched notifications on
//   ... the app writes; the wheel answers each whole frame at once, on the app's writing thread (as a phone
//   calls back on a binder thread), so listener calls happen there; SWDevice's own delays (OAD: 16 s, 4 s, 8 s)
//   run on the main looper ...
//   wheel.settle();                // waits until the app's writes have gone quiet (then idle the main looper
//                                  // for broadcasts, and ShadowLooper.idleFor(...) for SWDevice's delays)
//   wheel.awaitFrames(n);          // or: waits until n frames in all have been received and answered
//   wheel.written();               // every whole frame received, in order (AA frames, YMODEM blocks, EOT)
//   wheel.refuseNext(0xA5);        // the next answer to that command has state 0: A5 OAD, 10 remote control,
//                                  // 31 leveling, 18 gas, 16 auto zero (A6: no 'C'), any setting
//   wheel.mute = true;             // records frames but answers none
//   wheel.notifyC();               // a lone 'C' (the get_c alert); notifyRaw(chunks…) sends any bytes,
//                                  // FakeWheel.frame(body…) builds an escaped frame
//   wheel.disconnect();            // the wheel goes away
//   wheel.images                   // each firmware file received, cut to the size block 0 gave
package com.pelvivo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class FakeWheel {

    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // State; the id the read/set frames use is in brackets, with SWDevice's field name where it differs.
    public int programState = 0xA1;              // [01] A1 running, A2 waiting for an update
    public String serial = "FW16A0001";          // [02] (_id)
    public String subSerial = "FW16B0001";       // readSN answer (_id_sub), the second system
    public String hVersion = "IES0_H1.0";        // [03] EVA, RING, SHB, IES0, IES6 …
    public String sVersion = "S1.02";            // [04]
    public int speedMode = 1;                    // [05] 0 child, 1 adult (rideMode)
    public int rideMode = 0;                     // [08] 0 comfort, 1 sport (sensitive)
    public int lightColor = 0xF800;              // [09] RGB565 (maxspeed1)
    public int lightMode = 1;                    // [0A] (maxspeed2)
    public int dip = 0;                          // [0B] (maxspeed_dip)
    public int brightness = 50;                  // [0D]
    public boolean power = true;                 // [0E] power assist (zhuli)
    public boolean lock = false;                 // [0F] (suoche)
    public boolean cruise = false;               // [18] (dingsu)
    public int totalMileage = 123456;            // [31] (totalLegend)
    public boolean autoSensitivity = true;       // [33]
    public boolean autoHardness = false;         // [35]
    public int sensitivity = 5;                  // [34] (sensor_sensitivity)
    public int hardness = 6;                     // [36] (sensor_hardness)
    public int zero = -3;                        // [17] (sensor_zero)
    public int fault = 0;                        // [00] 1..16 (error)
    public boolean thirdGear = false;            // [44] (sandang)
    public int[] acceleration = {100, -200, 300}; // [10] X Y Z
    public int[] gyroscope = {1, -2, 3};         // [11]
    public int[] angle = {-10, 20, 30};          // [12] (XYZdegree)
    public int battery = 80;                     // [19] percent
    public int voltage = 6720;                   // [20] (batteryU)
    public int current = 150;                    // [21] (batteryI)
    public int[] motorCurrent = {10, 11};        // [22] (dynamoI_1, _2)
    public int[] motorPower = {20, 21};          // [23] (dynamoP_1, _2)
    public int[] motorTemp = {30, 31};           // [24] (dynamoT_1, _2)
    public int coolingTemp = 35;                 // [25] (coolingT)
    public int chipTemp = 45;                    // [26] (chipT)
    public int tripMileage = 1500;               // [30] (newLegend)
    public int speed = 120;                      // [32] signed, sent as 16 bits
    public int[] remote = new int[3];            // last remote-control command: forward, right, speed
    public final List<byte[]> images = new ArrayList<byte[]>();
    public volatile boolean mute;

    public final BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private volatile boolean notifying;
    private final List<byte[]> written = new ArrayList<byte[]>();
    private final Set<Integer> refused = new HashSet<Integer>();
    private byte[] in = new byte[0];
    private ByteArrayOutputStream file;
    private int fileSize;
    private int handled;
    private int activity;

    public static FakeWheel attach(Context context, String address) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return new FakeWheel(manager.getAdapter().getRemoteDevice(address));
    }

    private FakeWheel(BluetoothDevice device) {
        this.device = device;
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    // Each connectGatt of the app: offer the service and listen on the link.
    private synchronized void onNewGatt(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        gatt = g;
        app = shadow.getGattCallback();
        notifying = false;
        in = new byte[0];
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(c);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(c);
        BluetoothGattService out = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Notifications carry this separate object, not the characteristic the app got from
        // service discovery as on Android. App code that matches by instance rather than by UUID
        // will not find it.
        notifyChar = new BluetoothGattCharacteristic(CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        out.addCharacteristic(notifyChar);
        // Only the five callbacks Link overrides reach the app. Any others the shadow delivers,
        // such as reads or MTU changes, end in BluetoothGattCallback's empty methods. On Android
        // the app's own callback would get them.
        shadow.setGattCallback(new Link(app));
    }

    // Sits between the shadow and the app's callback to see what the app writes.
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CCC)) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            receive(c.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }

    /** Accepts the app's pending connection; true once the app has switched notifications on (5 s at most). */
    public boolean connect() {
        BluetoothGatt g = gatt;
        if (g == null) {
            return false;
        }
        if (!shadowOf(g).isConnected()) {
            shadowOf(g).notifyConnection(device.getAddress());
        }
        for (int i = 0; i < 250 && !notifying; i++) {
            sleep(20);
        }
        return notifying;
    }

    /** The wheel goes away: the app gets STATE_DISCONNECTED. */
    public void disconnect() {
        notifying = false;
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    public boolean isNotifying() {
        return notifying;
    }

    public synchronized List<byte[]> written() {
        return new ArrayList<byte[]>(written);
    }

    public synchronized void refuseNext(int command) {
        refused.add(command);
    }

    /** Waits until nothing has been written or notified for 200 ms (30 s at most). */
    public void settle() {
        int seen = -1;
        for (int i = 0; i < 150; i++) {
            sleep(200);
            synchronized (this) {
                if (activity == seen && in.length == 0) {
                    return;
                }
                seen = activity;
            }
        }
    }

    /** Waits until n frames in all have been received and answered (10 s at most). */
    public boolean awaitFrames(int n) {
        for (int i = 0; i < 500; i++) {
            synchronized (this) {
                if (handled >= n) {
                    return true;
                }
            }
            sleep(20);
        }
        return false;
    }

    public void notifyC() {
        notifyRaw(new byte[]{0x43});
    }

    /** Sends each chunk as one notification, as it is (only while the app has notifications on). */
    public synchronized void notifyRaw(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            activity++;
            if (notifying && app != null) {
                notifyChar.setValue(chunk);
                app.onCharacteristicChanged(gatt, notifyChar);
            }
        }
    }

    /** AA len body CK AC, everything between AA and AC escaped. */
    public static byte[] frame(byte... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        escape(out, body.length);
        for (byte b : body) {
            escape(out, b & 0xFF);
        }
        escape(out, ck(body, 0, body.length));
        out.write(0xAC);
        return out.toByteArray();
    }

    // The checksum of b[from..to): the low byte of the inverted sum.
    private static int ck(byte[] b, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += b[i] & 0xFF;
        }
        return ~sum & 0xFF;
    }

    private static void escape(ByteArrayOutputStream out, int b) {
        if (b == 0xAA || b == 0xAB || b == 0xAC) {
            out.write(0xAB);
            out.write(b == 0xAB ? 1 : b == 0xAA ? 2 : 3);
        } else {
            out.write(b);
        }
    }

    // Notifications of at most 20 bytes, never splitting an escape pair.
    private static byte[][] split(byte[] f) {
        List<byte[]> chunks = new ArrayList<byte[]>();
        int start = 0;
        while (start < f.length) {
            int end = Math.min(start + 20, f.length);
            if (end < f.length && f[end - 1] == (byte) 0xAB) {
                end--;
            }
            chunks.add(Arrays.copyOfRange(f, start, end));
            start = end;
        }
        return chunks.toArray(new byte[0][]);
    }

    private void receive(byte[] chunk) {
        List<byte[]> frames = new ArrayList<byte[]>();
        synchronized (this) {
            activity++;
            in = Arrays.copyOf(in, in.length + chunk.length);
            System.arraycopy(chunk, 0, in, in.length - chunk.length, chunk.length);
            int n;
            while ((n = whole(in)) > 0) {
                frames.add(Arrays.copyOf(in, n));
                in = Arrays.copyOfRange(in, n, in.length);
            }
            written.addAll(frames);
        }
        for (byte[] f : frames) {
            byte[] reply = mute ? null : answer(f);
            if (reply != null) {
                notifyRaw(reply[0] == (byte) 0xAA ? split(reply) : new byte[][]{reply});
            }
            synchronized (this) {
                handled++;
                activity++;
            }
        }
    }

    // Length of the whole frame at the start of b, 0 while it is still incomplete.
    private static int whole(byte[] b) {
        if (b.length == 0) {
            return 0;
        }
        if (b[0] == (byte) 0xAA) {
            return b.length >= 2 && b.length >= (b[1] & 0xFF) + 4 ? (b[1] & 0xFF) + 4 : 0;
        }
        if (b[0] == 0x01) {
            return b.length >= 133 ? 133 : 0;
        }
        return 1;
    }

    private synchronized byte[] answer(byte[] f) {
        if (f[0] == 0x01) {
            return block(f);
        }
        if (f[0] == 0x04) {
            if (file != null) {
                images.add(Arrays.copyOf(file.toByteArray(), fileSize));
                file = null;
            }
            return new byte[]{0x06, 0x43};
        }
        if (f[0] != (byte) 0xAA || f.length < 6) {
            return null;
        }
        if (ck(f, 2, f.length - 2) != (f[f.length - 2] & 0xFF)) {
            return null;   // a wrong checksum: the wheel drops the frame, as SWDevice drops the wheel's
        }
        int kind = f[2];
        int cmd = f[3] & 0xFF;
        int state = refused.remove(cmd) ? 0 : 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(cmd);
        out.write(state);
        if (kind == 1 && cmd == 0xF0) {
            for (int i = 0; i < f[4]; i++) {
                field(f[5 + i] & 0xFF, out);
            }
        } else if (kind == 1 && cmd == 0x02) {
            text(out, 0x30, subSerial);
        } else if (kind == 2 && state == 1) {
            set(cmd, f[4] == 2 ? ((f[5] & 0xFF) << 8) | (f[6] & 0xFF) : f[5]);
        } else if (kind == 3 && cmd == 0x11) {
            remote = new int[]{f[4], f[5], f[6]};
        } else if (kind == 3 && cmd == 0xA6) {
            return state == 1 ? new byte[]{0x43} : null;
        }
        return frame(out.toByteArray());
    }

    private void set(int cmd, int v) {
        switch (cmd) {
            case 0x05: speedMode = v; break;
            case 0x08: rideMode = v; break;
            case 0x09: lightColor = v; break;
            case 0x0A: lightMode = v; break;
            case 0x0D: brightness = v; break;
            case 0x0E: power = v == 1; break;
            case 0x0F: lock = v == 1; break;
            case 0x17: zero = v; break;
            case 0x18: cruise = v == 1; break;
            case 0x33: autoSensitivity = v == 1; break;
            case 0x34: sensitivity = v; break;
            case 0x35: autoHardness = v == 1; break;
            case 0x36: hardness = v; break;
            case 0x44: thirdGear = v == 1; break;
            default: break;
        }
    }

    private void field(int id, ByteArrayOutputStream out) {
        switch (id) {
            case 0x01: num(out, 1, programState); break;
            case 0x02: text(out, 0x30, serial); break;
            case 0x03: text(out, 0x20, hVersion); break;
            case 0x04: text(out, 0x20, sVersion); break;
            case 0x05: num(out, 1, speedMode); break;
            case 0x08: num(out, 1, rideMode); break;
            case 0x09: num(out, 2, lightColor); break;
            case 0x0A: num(out, 2, lightMode); break;
            case 0x0B: num(out, 1, dip); break;
            case 0x0D: num(out, 1, brightness); break;
            case 0x0E: num(out, 1, power ? 1 : 0); break;
            case 0x0F: num(out, 1, lock ? 1 : 0); break;
            case 0x18: num(out, 1, cruise ? 1 : 0); break;
            case 0x31: num(out, 4, totalMileage); break;
            case 0x33: num(out, 1, autoSensitivity ? 1 : 0); break;
            case 0x34: num(out, 1, sensitivity); break;
            case 0x35: num(out, 1, autoHardness ? 1 : 0); break;
            case 0x36: num(out, 1, hardness); break;
            case 0x17: num(out, 1, zero); break;
            case 0x00: num(out, 1, fault); break;
            case 0x44: num(out, 1, thirdGear ? 1 : 0); break;
            case 0x10: nums(out, 4, acceleration); break;
            case 0x11: nums(out, 4, gyroscope); break;
            case 0x12: nums(out, 4, angle); break;
            case 0x19: num(out, 1, battery); break;
            case 0x20: num(out, 2, voltage); break;
            case 0x21: num(out, 2, current); break;
            case 0x22: nums(out, 2, motorCurrent); break;
            case 0x23: nums(out, 2, motorPower); break;
            case 0x24: nums(out, 2, motorTemp); break;
            case 0x25: num(out, 2, coolingTemp); break;
            case 0x26: num(out, 2, chipTemp); break;
            case 0x30: num(out, 4, tripMileage); break;
            case 0x32: num(out, 2, speed); break;
            default: break;
        }
    }

    // type byte = size, then the value big-endian
    private static void num(ByteArrayOutputStream out, int size, int v) {
        out.write(size);
        for (int i = size - 1; i >= 0; i--) {
            out.write(v >> (8 * i));
        }
    }

    private static void nums(ByteArrayOutputStream out, int size, int[] v) {
        for (int x : v) {
            num(out, size, x);
        }
    }

    private static void text(ByteArrayOutputStream out, int type, String s) {
        out.write(type);
        out.write(s.length());
        out.write(s.getBytes(), 0, s.length());
    }

    // YMODEM receiver: block 0 opens a file (ACK 'C'), data blocks ACK, the empty block 0 ends the batch.
    private byte[] block(byte[] f) {
        int crc = 0;
        for (int i = 3; i < 131; i++) {
            crc ^= (f[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        boolean ok = (f[1] ^ f[2]) == (byte) 0xFF && (crc & 0xFFFF) == (((f[131] & 0xFF) << 8) | (f[132] & 0xFF));
        if (file != null && ok && (f[1] & 0xFF) == ((file.size() / 128 + 1) & 0xFF)) {
            file.write(f, 3, 128);
            return new byte[]{0x06};
        }
        if (file != null || !ok || f[1] != 0) {
            return new byte[]{0x15};
        }
        if (f[3] == 0) {
            return new byte[]{0x06};
        }
        int name = 3;
        while (f[name] != 0) {
            name++;
        }
        int end = name + 1;
        while (f[end] != 0) {
            end++;
        }
        fileSize = Integer.parseInt(new String(f, name + 1, end - name - 1));
        file = new ByteArrayOutputStream();
        return new byte[]{0x06, 0x43};
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
