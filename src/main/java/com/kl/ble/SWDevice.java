/*
 * Drives one Bluetooth LE device through Android's GATT API. It connects, finds the write
 * characteristic in the ffe0 service, subscribes to its notifications, then sends framed commands
 * whose replies come back as notifications. Each command first registers a pending Operation
 * through addOperation, which keeps one entry and refuses newcomers for 500 ms. handleData
 * reassembles the notified bytes and uses that operation's type to parse the reply, fill public
 * fields and call DeviceListener. A firmware upgrade is a chain in which each device
 * acknowledgement triggers the next send, with a Handler for timed steps and an optional second
 * pass.
 */
package com.kl.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Each instance serves one device and one tag, and every listener callback passes that tag back so
 * a caller handling several devices can tell them apart. Listener calls made from the GATT
 * callbacks and handleData run on whichever thread delivers those callbacks, not necessarily the
 * main thread.
 */
public class SWDevice {

    /**
     * Status values. Nothing in this class sets CONNECTING; only setDeviceStatus can, and
     * isConnected treats CONNECTED and anything above it up to 4 as connected.
     */
    public static final int DEVICE_STATUS_DISCONNECTED = 0;
    public static final int DEVICE_STATUS_CONNECTING = 1;
    public static final int DEVICE_STATUS_CONNECTED = 2;
    private final String tagString = "FastWheelSDK";
    private BluetoothDevice bluetoothDevice;

    /**
     * Current GATT handle. connect, connectGatt and connectGattAuto replace it, and remove and
     * closeGatt null it; the sending methods check it before writing.
     */
    private BluetoothGatt mBluetoothGatt;
    //write characteristic
    private BluetoothGattCharacteristic writeChar;

    /**
     * Must be set before connecting, because onConnectionStateChange and onServicesDiscovered call
     * it directly, while handleData checks it for null first.
     */
    private DeviceListener deviceListener;

    /**
     * Written by the GATT callback (CONNECTED after a successful discovery, DISCONNECTED on
     * disconnect) and by remove and setDeviceStatus; it starts at DISCONNECTED in either
     * constructor.
     */
    private int deviceStatus;

    private Context context;

    private int tag;

    /**
     * True from an accepted startOAD request until stopOAD, remove or setProgramming(false). While
     * true, the read methods, readProgramState and sendToDevice refuse to send, but the setters
     * still go out.
     */
    private boolean programming = false;
    public boolean busy = false;
    /**
     * hVersion is changed only through setHVersion so its change broadcast fires, while sVersion
     * is assigned directly in handleData.
     */
    public String hVersion = "";
    public String sVersion = "";

    //程序状态
    public byte programState;

    /**
     * The request whose reply handleData is waiting for. addOperation replaces the single entry
     * rather than queueing, so it never holds more than one, and handleData always reads index 0.
     */
    private ArrayList<Operation> operationList = new ArrayList<Operation>();

    //接收缓冲
    byte[] buffer;

    //上报灵敏等级
    public byte sensitive;
    //上报最大速度
    public int maxspeed1;
    public int maxspeed2;
    //上报骑行模式  成人或儿童模式
    public byte rideMode;
    public byte maxspeed_dip;
    //总里程
    public int totalLegend;
    //驻立
    public boolean zhuli;
    //锁车
    public boolean suoche;
    //亮度
    public int brightness;
    //定速巡航
    public boolean dingsu;
    //自动灵敏度
    public boolean autoSensitivity;
    //自动硬度
    public boolean autoHardness;
    //传感器灵敏度
    public int sensor_sensitivity;
    //传感器硬度
    public int sensor_hardness;
    //传感器零点
    public int sensor_zero;
    //故障代码
    public int error;
    //三档
    public boolean sandang;

    //动态数据
    public int acceleration_X;
    /**
     * Each reading is overwritten only when its field in a dynamic-info reply carries the expected
     * type byte; otherwise it keeps its previous value.
     */
    public int acceleration_Y;
    public int acceleration_Z;
    public int gyroscope_X;
    public int gyroscope_Y;
    public int gyroscope_Z;
    public int XYZdegree_X;
    public int XYZdegree_Y;
    public int XYZdegree_Z;
    public int battery;
    public int batteryU;
    public int batteryI;
    public int dynamoI_1;
    public int dynamoI_2;
    public int dynamoP_1;
    public int dynamoP_2;
    public int dynamoT_1;
    public int dynamoT_2;
    public int coolingT;
    public int chipT;
    public int newLegend;
    public int speed;
    /**
     * Set from the value stored on the pending Operation, not from reply data, once the device
     * answers with the matching command byte.
     */
    public boolean lockCar;
    public boolean powerCar;

    /**
     * One callback object is shared by every connect variant. It turns connection, discovery and
     * notification events into status changes, listener calls and handleData input.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Only the service UUID is checked, so a notification from any characteristic in that
            // service reaches handleData; UUID.toString yields lowercase, matching the literal.
            String uuid = characteristic.getService().getUuid().toString();
            if (uuid.equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                Log.e(tagString, "OnNotify： " + Bytes2HexString(characteristic.getValue()));
                handleData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.e("", "onCharacteristicRead" + "  " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Logging only: frame pacing in writeCharacteristic relies on sleeping between
            // packets, not on this callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(tagString, "onCharacteristicWrite： " + Bytes2HexString(characteristic.getValue()));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A successful connection only triggers discovery here; the device counts as connected
            // once onServicesDiscovered succeeds.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Clearing writeChar makes every framed send return false until a new discovery
                // finds the characteristic again.
                writeChar = null;
                deviceStatus = DEVICE_STATUS_DISCONNECTED;
                // A disconnect with status 133 is only logged, so the listener is not told,
                // although the status is still set to disconnected.
                if (status != 133) {
                    deviceListener.onDisconnected(tag, bluetoothDevice);
                } else {
                    Log.e(tagString, "--------- 133 --------");
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.e(tagString, "onDescriptorWrite :" + (descriptor.getCharacteristic().getUuid().toString()));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Status becomes connected before the characteristic search, so isConnected is already
            // true while writeChar may still be null; writeCharacteristic rejects a null
            // characteristic in that window.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                deviceStatus = DEVICE_STATUS_CONNECTED;
                final List<BluetoothGattService> services = gatt.getServices();
                // The search runs on its own thread but is joined at once, so this callback blocks
                // until the search ends.
                Thread findWriteChar = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        for (BluetoothGattService service : services) {
                            Log.e(tagString, "service uuid:" + service.getUuid().toString());
                            // If the ffe0 service or its ffe1 characteristic is absent, writeChar
                            // stays null, onConnected still fires, and every framed command then
                            // returns false.
                            if (service.getUuid().toString().equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                                for (BluetoothGattCharacteristic charac : characteristics) {
                                    Log.e(tagString, "charac uuid:" + charac.getUuid().toString());
                                    if (charac.getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                                        Log.e(tagString, "find DEVICE_CHAR_UUID");
                                        writeChar = charac;
                                        // Subscribing is what makes the device's replies arrive in
                                        // onCharacteristicChanged; the inner break stops at the
                                        // first match, while the outer loop keeps scanning the
                                        // remaining services.
                                        enableNotification(true, writeChar);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                });
                findWriteChar.start();
                try {
                    //the write characteristic is known before the listener may write
                    findWriteChar.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                deviceListener.onConnected(tag, bluetoothDevice);
            }
        }

    };

    /**
     * Pause in milliseconds after each full 20-byte packet in writeCharacteristic; startOAD lowers
     * it to 20 and nothing here restores the default.
     */
    public void setSleepInterval(int sleepInterval) {
        this.sleepInterval = sleepInterval;
    }

    //分包发送间隔（毫秒）
    private int sleepInterval = 35;

    /**
     * Sets or clears the guard that blocks reads during an upgrade without touching any other
     * upgrade state, such as OAD_STEP or pending Handler messages.
     */
    public void setProgramming(boolean programming) {
        this.programming = programming;
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    /**
     * Leaves bluetoothDevice and deviceListener null, so setBluetoothDevice and setDeviceListener
     * must be called before connecting.
     */
    public SWDevice(Context context, int tag) {
        this.context = context;
        this.tag = tag;
    }


    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * Accepts any int; a value from 2 to 4 makes isConnected true, which is all the sending
     * methods check besides the handle.
     */
    public void setDeviceStatus(int deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public SWDevice(Context context, int tag, BluetoothDevice device,
                    DeviceListener deviceListener) {
        this.bluetoothDevice = device;
        this.deviceListener = deviceListener;
        deviceStatus = DEVICE_STATUS_DISCONNECTED;
        this.tag = tag;
        this.context = context;
    }

    public void myTest() {
        Log.e(tagString, "myTest");
    }

    public boolean isProgramming() {
        return programming;
    }

    /**
     * Closes any earlier handle, opens a new one with autoConnect false, then calls connect() on
     * it. The result is that call's return, and is false when bluetoothDevice is null or
     * connectGatt gives null; the real outcome arrives later through gattCallback.
     */
    public boolean connect() {
        boolean b = false;
        if (bluetoothDevice != null) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt.disconnect();
                mBluetoothGatt = null;
            }
            mBluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
            if (mBluetoothGatt != null) {
                b = mBluetoothGatt.connect();
            }
        } else {
            Log.e(tagString, "the bluetoothDevice is null, please reset the bluetoothDevice");
        }
        return b;
    }

    /**
     * Same as connect but without the extra connect() call, and it returns true whenever
     * bluetoothDevice is set, even if connectGatt returned null.
     */
    public boolean connectGatt() {
        boolean b = false;
        if (bluetoothDevice != null) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt.disconnect();
                mBluetoothGatt = null;
            }
            mBluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
            b = true;
        } else {
            Log.e(tagString, "the bluetoothDevice is null, please reset the bluetoothDevice");
        }
        return b;
    }

    /**
     * Uses autoConnect true, so the platform keeps waiting for the device instead of failing
     * quickly; nothing is returned, and the outcome arrives only through gattCallback.
     */
    public void connectGattAuto() {
        if (bluetoothDevice != null) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt.disconnect();
                mBluetoothGatt = null;
            }
            mBluetoothGatt = bluetoothDevice.connectGatt(context, true, gattCallback);
        } else {
            Log.e(tagString, "the bluetoothDevice is null, please reset the bluetoothDevice");
        }
    }

    /**
     * Reconnects through the existing handle without creating a new one; false when there is no
     * handle.
     */
    public boolean justConnect() {
        if (mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        return false;
    }

    /**
     * Restarts discovery on the current handle; a success reruns the characteristic search and
     * calls onConnected again.
     */
    public void discoveryService() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.discoverServices();
        }
    }

    /**
     * Keeps the handle open so justConnect can reuse it; the outcome comes back through
     * onConnectionStateChange.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        } else {
            Log.e("ComtimeSDK", "disconnect failed,  the mBluetoothGatt " + " is null ");
        }
    }

    /**
     * Unlike remove, this leaves deviceStatus, writeChar and the pending operation untouched.
     */
    public void closeGatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Full reset of the handle, pending operation, device, write characteristic and upgrade guard;
     * connect then fails until setBluetoothDevice is called again. Scheduled Handler messages are
     * not removed here; stopOAD does that.
     */
    public synchronized void remove() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt.disconnect();
            mBluetoothGatt = null;
        }

        deviceStatus = DEVICE_STATUS_DISCONNECTED;
        operationList.clear();

        bluetoothDevice = null;
        writeChar = null;
        programming = false;
    }

    /**
     * Only requests the reading; the value is delivered to onReadRemoteRssi.
     */
    public boolean readRssi() {
        boolean b = false;
        if (mBluetoothGatt != null && isConnected()) {
            b = mBluetoothGatt.readRemoteRssi();
        }
        return b;
    }

    /**
     * With only the constants 0 to 2 defined, this is true for CONNECTED or for 3 or 4 set through
     * setDeviceStatus.
     */
    public boolean isConnected() {
        return deviceStatus >= DEVICE_STATUS_CONNECTED && deviceStatus < 5;
    }

    //读取静态持有的数据
    public boolean readDeviceInfo() {
        boolean b = false;
        Log.e(tagString, "   读取静态数据");
        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }
        if (programming) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_ReadDeviceInfo);
        if (operation != null) {
            byte bytes[] = new byte[27];
            bytes[0] = -86;
            // bytes[1] equals the number of bytes from index 2 that getCK sums: 23 here, indices 2
            // to 24, and bytes[4] counts the 20 ids at indices 5 to 24.
            bytes[1] = 23;
            bytes[2] = 1;
            // The byte at index 3 is what the reply's command byte must equal: -16 is 0xF0, the
            // value the device-info branch of handleData checks.
            bytes[3] = -16;
            bytes[4] = 20;
            bytes[5] = 1;
            bytes[6] = 2;
            bytes[7] = 3;
            bytes[8] = 4;
            bytes[9] = 5;
            bytes[10] = 8;
            bytes[11] = 9;
            bytes[12] = 10;
            bytes[13] = 11;
            // handleData reads the 20 reply fields in this id order, and ids equal to setter
            // command bytes sit where that setting is parsed, e.g. 13 where brightness is read and
            // 24 where dingsu is, so reordering ids means reordering the parse.
            bytes[14] = 49;
            bytes[15] = 14;
            bytes[16] = 15;
            bytes[17] = 13;
            bytes[18] = 24;
            bytes[19] = 51;
            bytes[20] = 53;
            bytes[21] = 52;
            bytes[22] = 54;
            bytes[23] = 0;
            bytes[24] = 68;
            bytes[25] = (byte) SendDataManager.getCK(bytes, 2, 23);
            bytes[26] = -84;

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    //读取动态持有的数据
    public boolean readDynamicInfo() {
        boolean b = false;
        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        if (programming) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_ReadDynamicInfo);
        if (operation != null) {
            // Unlike the built frames, this one is a literal whose checksum 94 is fixed, so
            // changing count or any id also needs a new checksum; bytes[1] = 16 covers 1, -16, the
            // count and the 13 ids.
            int count = 13;
            byte bytes[] = {-86, 16, 1, -16, (byte) count, 16, 17, 18, 25, 32, 33, 34, 35, 36, 37, 38, 48, 50, 94,
                    -84};

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    //读取传感器数值
    public boolean readSensor() {
        boolean b = false;
        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        if (programming) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_ReadSensor);
        if (operation != null) {
            int count = 5;
            // The five ids 51, 53, 52, 54, 23 are the command bytes of sendAutoSensitivity,
            // sendAutoHardness, setSensitivity, setHardness and setZero, in the order the sensor
            // branch parses values; 32 is the literal checksum.
            byte bytes[] = {-86, 8, 1, -16, (byte) count, 51, 53, 52, 54, 23, 32, -84};

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    /**
     * Sends the same frame as readSensor; only the operation type differs, which makes handleData
     * skip the two auto flags and report through onReadSensorValueSuccess_2.
     */
    public boolean readSensor_2() {
        boolean b = false;
        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        if (programming) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_ReadSensor_2);
        if (operation != null) {
            int count = 5;
            byte bytes[] = {-86, 8, 1, -16, (byte) count, 51, 53, 52, 54, 23, 32, -84};

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    //设置仪表盘亮度
    public boolean setBrightness(int value) {
        boolean b = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_SetBrightness);
        if (operation != null) {
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            // The 8-byte setters all share this layout: length 4 covering indices 2 to 5, 2 at
            // index 2, a command byte at index 3, 1 at index 4, then the value, checksum and tail.
            // Success needs a reply whose command equals the index-3 byte (0x0D for 13 here) with
            // state 1.
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 13;
            bytes[4] = 1;
            bytes[5] = (byte) value;
            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    //设置骑行速度模式
    public boolean setRideSpeedMode(RideSpeedMode rideSpeedMode) {
        boolean b = false;
        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_RideSpeedMode);
        if (operation != null) {
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 5;
            bytes[4] = 1;

            if (rideSpeedMode == RideSpeedMode.RideSpeed_Child) {
                bytes[5] = 0;
            } else if (rideSpeedMode == RideSpeedMode.RideSpeed_Adult) {
                bytes[5] = 1;
            }

            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    //设置骑行模式
    public boolean setRideMode(RideMode rideMode) {
        boolean b = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_SetRideMode);
        if (operation != null) {
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 8;
            bytes[4] = 1;

            if (rideMode == RideMode.RideMode_Comfot) {
                bytes[5] = 0;
            } else if (rideMode == RideMode.RideMode_Sport) {
                bytes[5] = 1;
            }

            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    //设置巡航模式
    public boolean setCruiseMode(RideCruise rideCruise) {
        boolean b = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_SetCruiseMode);
        if (operation != null) {
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 24;
            bytes[4] = 1;

            if (rideCruise == RideCruise.RideMode_Open) {
                bytes[5] = 1;
            } else if (rideCruise == RideCruise.RideMode_Close) {
                bytes[5] = 0;
            }

            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    //设置自动传感器灵敏度
    public boolean sendAutoSensitivity(boolean auto) {
        boolean b = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_AutoSensitivity);
        if (operation != null) {
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 51;
            bytes[4] = 1;
            if (auto) {
                bytes[5] = 1;
            } else {
                bytes[5] = 0;
            }
            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            Log.e(tagString, "sendAutoSensitivity: " + Bytes2HexString(bytes));

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    //设置自动传感器硬度
    public boolean sendAutoHardness(boolean auto) {
        boolean b = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_AutoHardness);
        if (operation != null) {
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 53;
            bytes[4] = 1;
            if (auto) {
                bytes[5] = 1;
            } else {
                bytes[5] = 0;
            }
            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            Log.e(tagString, "sendAutoHardness: " + Bytes2HexString(bytes));

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }


    //自动置零
    public boolean sendAutoZero(boolean auto) {
        boolean b = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_AutoZero);
        if (operation != null) {
            operation.booleanValue = auto;
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 22;
            bytes[4] = 1;
            if (auto) {
                bytes[5] = 1;
            } else {
                bytes[5] = 0;
            }
            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            Log.e(tagString, "sendAutoZero: " + Bytes2HexString(bytes));

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }


    //灵敏度
    public boolean setSensitivity(int value) {
        boolean b = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_SetSensitivity);
        if (operation != null) {
            operation.value = value;
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 52;
            bytes[4] = 1;
            bytes[5] = (byte) value;
            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            Log.e(tagString, "setSensitivity: " + Bytes2HexString(bytes));
            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    //硬度
    public boolean setHardness(int value) {
        boolean b = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_SetHardness);
        if (operation != null) {
            operation.value = value;
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 54;
            bytes[4] = 1;
            bytes[5] = (byte) value;
            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            Log.e(tagString, "setHardness: " + Bytes2HexString(bytes));
            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }


    //置零
    public boolean setZero(int value) {
        boolean b = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_SetZero);
        if (operation != null) {
            operation.value = value;
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 23;
            bytes[4] = 1;
            bytes[5] = (byte) value;
            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            Log.e(tagString, "setZero: " + Bytes2HexString(bytes));
            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    //设备灯光颜色
    public boolean setLightColorWithRGB(int r, int g, int b) {
        boolean res = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return res;
        }

        int light = RGB_16(r, g, b);

        Operation operation = addOperation(Operation.OperateType_SetLightColor);
        if (operation != null) {
            byte bytes[] = new byte[9];
            bytes[0] = -86;
            bytes[1] = 5;
            bytes[2] = 2;
            bytes[3] = 9;
            bytes[4] = 2;

            byte[] value = new byte[2];
            SendDataManager.putShort(value, (short) light, 0);
            bytes[5] = value[0];
            bytes[6] = value[1];

            bytes[7] = (byte) SendDataManager.getCK(bytes, 2, 5);
            bytes[8] = -84;

            res = writeCharacteristic(writeChar, bytes, false);
        }

        return res;
    }

    //RGB888 转 RGB565
    private int RGB_16(int r, int g, int b) {

        // Keeps the top 5 bits of red, top 6 of green and top 5 of blue: (255, 128, 64) gives
        // 0xF800 | 0x0400 | 0x0008 = 0xFC08. Inputs above 255 are masked, so only their low byte
        // counts.
        return (((r & 0XF8) << 8) | ((g & 0XFC) << 3) | ((b & 0XF8) >> 3));
    }

    /**
     * The index goes out as a 16-bit value through putShort, so values beyond the short range
     * wrap; success needs reply command 0x0A.
     */
    public boolean setLightMode(int modeindex) {
        boolean res = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return res;
        }
        Operation operation = addOperation(Operation.OperateType_SetLightMode);
        if (operation != null) {
            byte bytes[] = new byte[9];
            bytes[0] = -86;
            bytes[1] = 5;
            bytes[2] = 2;
            bytes[3] = 10;
            bytes[4] = 2;

            byte[] data = new byte[2];
            SendDataManager.putShort(data, (short) modeindex, 0);
            bytes[5] = data[0];
            bytes[6] = data[1];

            bytes[7] = (byte) SendDataManager.getCK(bytes, 2, 5);
            bytes[8] = -84;

            res = writeCharacteristic(writeChar, bytes, false);
        }

        return res;

    }

    /**
     * Allows one pending request: if the current one is at most 500 ms old, the new one is refused
     * with null and nothing must be sent. Otherwise the old one is dropped unanswered and
     * replaced. E.g. a request at t=1000 ms blocks calls until t=1500, and one at t=1600 replaces
     * it.
     */
    private synchronized Operation addOperation(int operateType) {
        Operation operation = new Operation();
        operation.operateType = operateType;
        operation.time = System.currentTimeMillis();

        if (operationList.size() > 0) {
            Operation mOperation = operationList.get(0);
            if (operation.time - mOperation.time <= 500) {
                Log.e(tagString, " 继续等待  Operation:" + mOperation.operateType);
                return null;
            } else {
                // The dropped request gets no callback, and a late reply to it is parsed against
                // the new operation's type.
                operationList.remove(mOperation);
            }
        }

        operationList.add(operation);
        return operation;
    }

    /**
     * Enables notifications locally, then writes the client configuration descriptor so the device
     * starts sending. Returns false if either step fails or the descriptor is missing; the
     * descriptor write's completion is only logged in onDescriptorWrite.
     */
    private boolean enableNotification(boolean b,
                                       BluetoothGattCharacteristic characteristic) {
        boolean res = false;
        if (mBluetoothGatt != null && characteristic != null) {
            if (mBluetoothGatt.setCharacteristicNotification(characteristic, b)) {
                BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUIDUtils.CCC);
                if (clientConfig != null) {
                    if (b) {
                        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    res = mBluetoothGatt.writeDescriptor(clientConfig);
                }
            }
        }
        return res;
    }


    /**
     * Sends one raw byte without framing, checksum or pending operation, so no reply is awaited.
     * It locks writeChar, the same object the writeCharacteristic sender threads lock, so this
     * byte never lands between the packets of a framed command.
     */
    public void sendToDevice(int sendValue) {
        if (!isConnected()) return;
        if (mBluetoothGatt != null && writeChar != null && !programming) {
            synchronized (writeChar) {
            writeChar.setValue(new byte[]{(byte) sendValue});
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothGatt.writeCharacteristic(writeChar);
            }
        }
    }


    /**
     * Returns true once a sender thread starts, before any byte is written, and write results are
     * not checked. The thread sends 20-byte packets, pausing sleepInterval ms after each full one,
     * then any remainder: 27 bytes go as 20 + 7, 133 as six 20-byte packets + 13. needResponse
     * false selects write-without-response; true keeps the current write type.
     */
    public synchronized boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic,
                                       final byte[] values, final boolean needResponse) {

        boolean b = false;
        // Discards any partly received reply, so bytes still arriving for an earlier request are
        // not joined to the next reply.
        buffer = null;
        // The local copy means the thread keeps writing to the handle that was current at call
        // time, even if a reconnect or remove replaces the field meanwhile.
        final BluetoothGatt mBluetoothGatt = this.mBluetoothGatt;
        if (characteristic != null && isConnected() && mBluetoothGatt != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                  //one packet at a time on the characteristic
                  synchronized (characteristic) {
                    // Number of full 20-byte packets, e.g. 27 / 20 = 1.
                    int len = values.length / 20;

                    int offset = 0;
                    for (int i = 0; i < len; i++) {
                        byte[] dataSub = new byte[20];
                        System.arraycopy(values, offset, dataSub, 0, 20);
                        characteristic.setValue(dataSub);
                        Log.e(tagString, " 下发整包：" + Bytes2HexString(values));
                        if (!needResponse) {
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        }
                        mBluetoothGatt.writeCharacteristic(characteristic);
                        offset += 20;
                        try {
                            Thread.sleep(sleepInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Leftover bytes after the full packets, e.g. 27 % 20 = 7 bytes copied from
                    // index 20; no pause follows this last write.
                    if (values.length % 20 > 0) {
                        byte[] dataSub = new byte[values.length % 20];
                        System.arraycopy(values, len * 20, dataSub, 0, values.length % 20);
                        characteristic.setValue(dataSub);
                        Log.e(tagString, " 下发分包：" + Bytes2HexString(dataSub));
                        if (!needResponse) {
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        }
                        mBluetoothGatt.writeCharacteristic(characteristic);
                    }
                  }
                }
            }).start();
            b = true;
        }
        return b;
    }

    /**
     * Writes whatever value is already on the characteristic, on the calling thread and without
     * splitting, and returns the platform's own result.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                        boolean needResponse) {
        boolean b = false;
        if (isConnected() && mBluetoothGatt != null) {
            if (!needResponse) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            b = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return b;
    }

    /**
     * Null when there is no GATT handle; otherwise the services from the latest discovery.
     */
    public List<BluetoothGattService> getServices() {
        if (null != mBluetoothGatt) {
            return mBluetoothGatt.getServices();
        }
        return null;
    }

    /**
     * Two uppercase hex digits per byte. Masking after the shift undoes sign extension: -86 >> 4
     * is -6, -6 & 0x0f is 10, giving A, so -86 prints as AA.
     */
    private String Bytes2HexString(byte[] b) {
        byte[] buff = new byte[2 * b.length];
        byte[] hex = "0123456789ABCDEF".getBytes();
        for (int i = 0; i < b.length; i++) {
            buff[2 * i] = hex[(b[i] >> 4) & 0x0f];
            buff[2 * i + 1] = hex[b[i] & 0x0f];
        }
        return new String(buff);
    }


    /**
     * Runs for each notification and is synchronized with addOperation, so sends started from here
     * do not race a caller's request. Bytes are dropped when nothing is pending. Upgrade phases
     * only look for one acknowledgement byte in the raw packet; every other operation accumulates
     * packets in buffer until checkData accepts a frame, then parses it by the pending operation's
     * type.
     */
    protected synchronized void handleData(byte[] value) {
        Operation operation = null;
        if (value.length == 1 && value[0] == 0x43) {
            //实时上报
            if (deviceListener != null) {
                deviceListener.getC(tag);
            }
        }
        if (operationList.size() > 0) {
            operation = operationList.get(0);
            Log.e(tagString, " 上报值：" + Bytes2HexString(value));

            // buffer is null after writeCharacteristic or a completed parse; an empty array starts
            // a new accumulation.
            if (buffer == null) {
                buffer = new byte[0];
            }

            // During the upgrade, answers are single bytes rather than checked frames, so each
            // phase scans the raw packet for its byte and returns without reaching the frame path
            // below.
            if (operation.operateType == Operation.OperateType_UpGradeMainOK) {
                buffer = ReceiveDataManager.appendBytes(buffer, value);
                Log.e(tagString, " 检测 OperateType_UpGradeMainOK");

                boolean OK = false;
                // The whole packet is scanned, so the byte counts at any position; buffer is
                // appended to but not consulted.
                for (int i = 0; i < value.length; i++) {
                    if (value[i] == 0x43) {
                        OK = true;
                    }
                }

                // Only a flag is set; the Handler reads it when the delayed check message arrives
                // and either begins the transfer or repeats the request.
                if (OK) {
                    Log.e(tagString, " 检测  到  C   OperateType_UpGradeMainOK");
                    operationList.remove(operation);
                    isUpdateMainOK = true;
                }

                return;
            } else if (operation.operateType == Operation.OperateType_UpGradeMainBegin) {
                buffer = ReceiveDataManager.appendBytes(buffer, value);
                Log.e(tagString, " 检测 OperateType_UpGradeMainBegin");

                boolean OK = false;
                for (int i = 0; i < value.length; i++) {
                    if (value[i] == 0x06) {
                        OK = true;
                    }
                }

                // The operation is removed before sendUpGradeMain so addOperation finds the list
                // empty and does not refuse the first page under the 500 ms rule.
                if (OK) {
                    Log.e(tagString, " 检测  到  确认   OperateType_UpGradeMainBegin");
                    operationList.remove(operation);
                    sendUpGradeMain();
                } else if (value.length > 0 && value[0] == 0x1A) {
                    Log.e(tagString, " 更新失败，请输入有效的设备ID");
                }
                return;
            } else if (operation.operateType == Operation.OperateType_UpGradeMaining) {
                buffer = ReceiveDataManager.appendBytes(buffer, value);
                Log.e(tagString, " 检测 OperateType_UpGradeMaining");

                boolean OK = false;
                for (int i = 0; i < value.length; i++) {
                    if (value[i] == 0x06) {
                        OK = true;
                    }
                }

                // Each acknowledgement sends the next page, and when no page is left the end byte
                // goes out instead, so the transfer advances only as fast as the device
                // acknowledges.
                if (OK) {
                    Log.e(tagString, " 检测  到  确认  OperateType_UpGradeMaining");
                    operationList.remove(operation);
                    boolean hasNext = sendUpGradeMain();

                    if (!hasNext) {
                        sendUpGradeMainEnd();
                    }
                }
                return;
            } else if (operation.operateType == Operation.OperateType_UpGradeMainEnd) {
                buffer = ReceiveDataManager.appendBytes(buffer, value);
                Log.e(tagString, " 检测 OperateType_UpGradeMainEnd");

                boolean OK = false;
                for (int i = 0; i < value.length; i++) {
                    if (value[i] == 0x06) {
                        OK = true;
                    }
                }

                if (OK) {
                    Log.e(tagString, " 检测  到  确认  OperateType_UpGradeMainEnd");
                    operationList.remove(operation);

                    // The exit frame's own operation is cleared right after it is sent, so no
                    // reply to it is awaited; UpGradeEnd runs 8 s later from the Handler.
                    sendUpGradeMainOut();
                    operationList.clear();
                    handler.sendEmptyMessageDelayed(MessageWhat_UpGradeEnd, 8000);

                    // In the first pass the sub-device serial is read after 4 s, before UpGradeEnd
                    // at 8 s may start the second pass, which needs _id_sub in sendUpdateMainOK.
                    if (OAD_STEP == 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                readSN();
                            }
                        }, 4000);
                    }
                }
                return;
            }

            // One reply may arrive split over several notifications; buffer keeps growing until
            // checkData accepts it, and only the next writeCharacteristic discards bytes that
            // never form a valid frame.
            byte[] result = ReceiveDataManager.replaceESC(value);
            buffer = ReceiveDataManager.appendBytes(buffer, result);
            boolean checkRes = ReceiveDataManager.checkData(buffer);

            if (checkRes) {
                Log.e(tagString, "解包前 " + Bytes2HexString(buffer));
                // The operation is removed before parsing, so a reply with the wrong command or
                // state still consumes it with no callback, and sendUpdateMainOK called from below
                // is not refused by addOperation.
                operationList.remove(operation);
                //长度正确
                byte[] res = ReceiveDataManager.unPackage(buffer, buffer.length);
                Log.e(tagString, "解包后  " + Bytes2HexString(res));
                try {
                int index = 0;
                byte command = 0;
                //首字节为1时后跟命令字
                if (res[index++] == 1) {
                    command = res[index++];
                }
                // If the first byte is not 1, command stays 0 and that byte is skipped, so state
                // comes from the second byte; every branch requires a non-zero command, so such a
                // frame triggers no callback.
                byte state = res[index++];
                Log.e(tagString, "command: " + command + "  state:" + state + "ccccccccccc");


                // Each field is a type byte followed by its value; index moves past the value only
                // when the type matches the expected one, otherwise the next read takes that value
                // byte as the next type.
                byte type1 = -1;
                byte type2 = -1;

                // A frame shorter than this 20-field layout throws ArrayIndexOutOfBoundsException,
                // caught below: fields read before the overrun keep their new values and
                // onReadDeviceInfo is not called.
                if (operation.operateType == Operation.OperateType_ReadDeviceInfo) {//读取静态数据

                    if ((command == (byte) 0xF0) && (state == 01)) {

                        Log.e(tagString, " 获取到静态数据 ");
                        int len = 0;

                        type1 = res[index++];
                        // programState is read only when the first type byte is 1; the
                        // program-state branch repeats the same check.
                        if (type1 == 1) {
                            programState = res[index++];
                        }
                        Log.e(tagString, " programState:" + programState);
                        if (programState == (byte) 0xA1) {
                            Log.e(tagString, " 运行状态");
                        } else if (programState == (byte) 0xA2) {
                            Log.e(tagString, " OAD状态");
                        }

                        type1 = res[index++];
                        // String fields have a length byte after the type byte; the length is
                        // always consumed, but the characters are consumed only when the type
                        // matches, and a negative length reads no characters.
                        len = res[index++];
                        //ID
                        if (type1 == 0x30) {
                            String id_key = "";
                            for (int i = 0; i < len; i++, index++) {
                                id_key += (char) res[index];
                            }
                            // _id is the main-device serial that sendUpdateMainOK sends in the
                            // first upgrade pass.
                            _id = id_key;
                        }
                        type1 = res[index++];
                        len = res[index++];
                        //主板硬件版本
                        if (type1 == 0x20) {
                            String hash = "";
                            for (int i = 0; i < len; i++, index++) {
                                hash += (char) res[index];
                            }
                            setHVersion(hash);
                        }
                        Log.e(tagString, " hVersion  :" + hVersion);

                        type1 = res[index++];
                        len = res[index++];
                        //主板软件版本
                        if (type1 == 0x20) {
                            String software = "";
                            for (int i = 0; i < len; i++, index++) {
                                software += (char) res[index];
                            }
                            sVersion = software;
                        }
                        Log.e(tagString, " sVersion  :" + sVersion);

                        type1 = res[index++];
                        //骑行模式
                        if (type1 == 0x01) {
                            rideMode = res[index++];
                        }
                        if (rideMode == 0x01) {
                            Log.e(tagString, " 成人模式");

                        } else if (rideMode == 0x00) {
                            Log.e(tagString, " 儿童模式");
                        }


                        type1 = res[index++];
                        //灵敏度
                        if (type1 == 0x01) {
                            sensitive = res[index++];
                            Log.e(tagString, " sensitive:" + sensitive);
                        }

                        type1 = res[index++];
                        //最大速度
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            // Two-byte fields go through ReceiveDataManager.bytesToShort and
                            // four-byte ones through bytesToInt, which decide the byte order.
                            maxspeed1 = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " maxspeed1:" + maxspeed1);
                        }
                        type1 = res[index++];
                        //最大速度
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            maxspeed2 = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " maxspeed2:" + maxspeed2);
                        }
                        type1 = res[index++];
                        if (type1 == 0x01) {
                            maxspeed_dip = res[index++];
                        }

                        type1 = res[index++];
                        //总里程
                        if (type1 == 0x04) {
                            byte[] mBytes = new byte[4];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            mBytes[2] = res[index++];
                            mBytes[3] = res[index++];
                            totalLegend = ReceiveDataManager.bytesToInt(mBytes, 0);
                            Log.e(tagString, "totalLegend: " + totalLegend);
                        }

                        type1 = res[index++];
                        //驻立
                        if (type1 == 0x01) {
                            // Boolean fields are true only for a value byte of exactly 1; 2 or any
                            // other value reads as false.
                            zhuli = res[index++] == 1;
                            Log.e(tagString, "zhuli: " + String.valueOf(zhuli));
                        }

                        type1 = res[index++];
                        //锁车
                        if (type1 == 0x01) {
                            suoche = res[index++] == 1;
                            Log.e(tagString, "suoche: " + String.valueOf(suoche));
                        }

                        type1 = res[index++];
                        //亮度
                        if (type1 == 0x01) {
                            // One-byte values are signed, so 200 on the wire is stored as -56.
                            brightness = res[index++];
                            Log.e(tagString, "brightness: " + brightness);
                        }

                        type1 = res[index++];
                        //定速巡航
                        if (type1 == 0x01) {
                            dingsu = res[index++] == 1;
                            Log.e(tagString, "dingsu: " + String.valueOf(dingsu));
                        }

                        type1 = res[index++];
                        //自动灵敏度
                        if (type1 == 0x01) {
                            autoSensitivity = res[index++] == 1;
                        }

                        type1 = res[index++];
                        //自动硬度
                        if (type1 == 0x01) {
                            autoHardness = res[index++] == 1;
                        }

                        type1 = res[index++];
                        //灵敏度
                        if (type1 == 0x01) {
                            sensor_sensitivity = res[index++];
                        }

                        type1 = res[index++];
                        //硬度
                        if (type1 == 0x01) {
                            sensor_hardness = res[index++];
                        }

                        type1 = res[index++];
                        //故障
                        if (type1 == 0x01) {
                            error = res[index++];
                            Log.e(tagString, "error: " + String.valueOf(error));
                        }

                        type1 = res[index++];
                        //三档
                        if (type1 == 0x01) {
                            sandang = res[index++] == 1;
                            Log.e(tagString, "sandang: " + String.valueOf(sandang));
                        }

                    if (deviceListener != null) {
                        deviceListener.onReadDeviceInfo(tag);
                    }
                   }
                }else if (operation.operateType == Operation.OperateType_ReadDynamicInfo) {//读取动态数据
                       // Twenty-four fields in fixed order; only battery has an effect beyond its
                       // field, a broadcast.
                       if ((command == (byte) 0xF0) && (state == 01)) {

                        Log.e(tagString, "获取到动态数据");

                        type1 = res[index++];
                        //加速度 --> X
                        if (type1 == 0x04) {
                            byte[] mBytes = new byte[4];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            mBytes[2] = res[index++];
                            mBytes[3] = res[index++];
                            acceleration_X = ReceiveDataManager.bytesToInt(mBytes, 0);
                            Log.e(tagString, "acceleration_X: " + acceleration_X);
                        }

                        type1 = res[index++];
                        //加速度 --> Y
                        if (type1 == 0x04) {
                            byte[] mBytes = new byte[4];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            mBytes[2] = res[index++];
                            mBytes[3] = res[index++];
                            acceleration_Y = ReceiveDataManager.bytesToInt(mBytes, 0);
                            Log.e(tagString, "acceleration_Y: " + acceleration_Y);
                        }

                        type1 = res[index++];
                        //加速度 --> Z
                        if (type1 == 0x04) {
                            byte[] mBytes = new byte[4];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            mBytes[2] = res[index++];
                            mBytes[3] = res[index++];
                            acceleration_Z = ReceiveDataManager.bytesToInt(mBytes, 0);
                            Log.e(tagString, "acceleration_Z: " + acceleration_Z);
                        }

                        type1 = res[index++];
                        //陀螺仪 --> X
                        if (type1 == 0x04) {
                            byte[] mBytes = new byte[4];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            mBytes[2] = res[index++];
                            mBytes[3] = res[index++];
                            gyroscope_X = ReceiveDataManager.bytesToInt(mBytes, 0);
                            Log.e(tagString, "gyroscope_X: " + gyroscope_X);
                        }

                        type1 = res[index++];
                        //陀螺仪 --> Y
                        if (type1 == 0x04) {
                            byte[] mBytes = new byte[4];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            mBytes[2] = res[index++];
                            mBytes[3] = res[index++];
                            gyroscope_Y = ReceiveDataManager.bytesToInt(mBytes, 0);
                            Log.e(tagString, "gyroscope_Y: " + gyroscope_Y);
                        }

                        type1 = res[index++];
                        //陀螺仪 --> Z
                        if (type1 == 0x04) {
                            byte[] mBytes = new byte[4];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            mBytes[2] = res[index++];
                            mBytes[3] = res[index++];
                            gyroscope_Z = ReceiveDataManager.bytesToInt(mBytes, 0);
                            Log.e(tagString, "gyroscope_Z: " + gyroscope_Z);
                        }


                        type1 = res[index++];
                        //偏转角度 --> X
                        if (type1 == 0x04) {
                            byte[] mBytes = new byte[4];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            mBytes[2] = res[index++];
                            mBytes[3] = res[index++];
                            XYZdegree_X = ReceiveDataManager.bytesToInt(mBytes, 0);
                            Log.e(tagString, "XYZdegree_X: " + XYZdegree_X);
                        }

                        type1 = res[index++];
                        //偏转角度 --> Y
                        if (type1 == 0x04) {
                            byte[] mBytes = new byte[4];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            mBytes[2] = res[index++];
                            mBytes[3] = res[index++];
                            XYZdegree_Y = ReceiveDataManager.bytesToInt(mBytes, 0);
                            Log.e(tagString, "XYZdegree_Y: " + XYZdegree_Y);
                        }

                        type1 = res[index++];
                        //偏转角度 --> Z
                        if (type1 == 0x04) {
                            byte[] mBytes = new byte[4];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            mBytes[2] = res[index++];
                            mBytes[3] = res[index++];
                            XYZdegree_Z = ReceiveDataManager.bytesToInt(mBytes, 0);
                            Log.e(tagString, "XYZdegree_Z: " + XYZdegree_Z);
                        }

                        type1 = res[index++];
                        //电量
                        if (type1 == 0x01) {
                            // The broadcast carries the level as an int extra and goes out
                            // whenever a dynamic reply includes it, changed or not.
                            battery = res[index++];
                            Intent intent = new Intent();
                            intent.setAction("com.example.battery");
                            intent.putExtra("battery", battery);
                            context.sendBroadcast(intent);
                            Log.e(tagString, " battery: " + battery);
                        }

                        type1 = res[index++];
                        //电压
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            batteryU = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " batteryU:" + batteryU);
                        }

                        type1 = res[index++];
                        //电流
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            batteryI = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " batteryI:" + batteryI);
                        }


                        type1 = res[index++];
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            dynamoI_1 = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " dynamoI_1:" + dynamoI_1);
                        }

                        type1 = res[index++];
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            dynamoI_2 = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " dynamoI_2:" + dynamoI_2);
                        }

                        type1 = res[index++];
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            dynamoP_1 = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " dynamoP_1:" + dynamoP_1);
                        }

                        type1 = res[index++];
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            dynamoP_2 = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " dynamoP_2:" + dynamoP_2);
                        }

                        type1 = res[index++];
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            dynamoT_1 = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " dynamoT_1:" + dynamoT_1);
                        }

                        type1 = res[index++];
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            dynamoT_2 = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " dynamoT_2:" + dynamoT_2);
                        }


                        type1 = res[index++];
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            coolingT = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " coolingT:" + coolingT);
                        }

                        type1 = res[index++];
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            chipT = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " chipT:" + chipT);
                        }


                        type1 = res[index++];
                        //新里程
                        if (type1 == 0x04) {
                            byte[] mBytes = new byte[4];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            mBytes[2] = res[index++];
                            mBytes[3] = res[index++];
                            newLegend = ReceiveDataManager.bytesToInt(mBytes, 0);
                            Log.e(tagString, "newLegend: " + newLegend);
                        }


                        type1 = res[index++];
                        if (type1 == 0x02) {
                            byte[] mBytes = new byte[2];
                            mBytes[0] = res[index++];
                            mBytes[1] = res[index++];
                            speed = ReceiveDataManager.bytesToShort(mBytes, 0);
                            Log.e(tagString, " speed:" + speed);
                        }

                        if (deviceListener != null) {
                            deviceListener.onReadDynamicInfo(tag);
                        }
                    }
                }else if (operation.operateType == Operation.OperateType_ReadSensor) {//读取传感器数据
                       if ((command == (byte) 0xF0) && (state == 01)) {

                        Log.e(tagString, "获取到 sensor 数据");
                        type1 = res[index++];
                        //自动灵敏度
                        if (type1 == 0x01) {
                            autoSensitivity = res[index++] == 1;
                        }

                        type1 = res[index++];
                        //自动硬度
                        if (type1 == 0x01) {
                            autoHardness = res[index++] == 1;
                        }

                        type1 = res[index++];
                        //灵敏度
                        if (type1 == 0x01) {
                            sensor_sensitivity = res[index++];
                        }

                        type1 = res[index++];
                        //硬度
                        if (type1 == 0x01) {
                            sensor_hardness = res[index++];
                        }

                        type1 = res[index++];
                        //零位
                        if (type1 == 0x01) {
                            sensor_zero = res[index++];
                        }

                        if (deviceListener != null) {
                            deviceListener.onReadSensorValueSuccess(tag);
                        }
                    }
                }else if (operation.operateType == Operation.OperateType_ReadSensor_2) {//读取传感器数据
                       if ((command == (byte) 0xF0) && (state == 01)) {

                        // The auto flags are read into type2 only to move past them, so
                        // autoSensitivity and autoHardness keep their old values.
                        type1 = res[index++];
                        //自动灵敏度（跳过）
                        if (type1 == 0x01) {
                            type2 = res[index++];
                        }

                        type1 = res[index++];
                        //自动硬度（跳过）
                        if (type1 == 0x01) {
                            type2 = res[index++];
                        }

                        type1 = res[index++];
                        //灵敏度
                        if (type1 == 0x01) {
                            sensor_sensitivity = res[index++];
                        }

                        type1 = res[index++];
                        //硬度
                        if (type1 == 0x01) {
                            sensor_hardness = res[index++];
                        }

                        type1 = res[index++];
                        //零位
                        if (type1 == 0x01) {
                            sensor_zero = res[index++];
                        }

                        if (deviceListener != null) {
                            deviceListener.onReadSensorValueSuccess_2(tag);
                        }
                    }
                }else if (operation.operateType == Operation.OperateType_SetBrightness) {//设置亮度
                       // From here on, a setter reply counts when its command byte equals the byte
                       // its request put at index 3 and, in most branches, its state is 1;
                       // otherwise no callback fires.
                       if ((command == (byte) 0x0D) && (state == 01)) {
                        Log.e(tagString, "设置亮度成功");
                        if (deviceListener != null) {
                            deviceListener.onSetBrightnessSuccess(tag);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_AutoSensitivity) {//设置自动传感器灵敏度
                    if ((command == (byte) 0x33) && (state == 01)) {
                        Log.e(tagString, "设置 自动灵敏度成功");
                        if (deviceListener != null) {
                            deviceListener.onAutoSensitivitySuccess(tag);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_AutoHardness) {//设置自动传感器硬度
                    if ((command == (byte) 0x35) && (state == 01)) {
                        Log.e(tagString, "设置 自动硬度成功");
                        if (deviceListener != null) {
                            deviceListener.onAutoHardnessSuccess(tag);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_AutoZero) {//传感器自动零点
                    if (command == (byte) 0x16) {
                        Log.e(tagString, "设置 自动零点成功");
                        if (state == 01) {
                            if (deviceListener != null) {
                                deviceListener.onAutoZeroSuccess(tag, operation.booleanValue);
                            }
                        } else {
                            if (deviceListener != null) {
                                deviceListener.onAutoZeroFailed(tag, operation.booleanValue);
                            }
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_SetSensitivity) {//设置灵敏度
                    if ((command == (byte) 0x34) && (state == 01)) {
                        Log.e(tagString, "设置 灵敏度成功");
                        if (deviceListener != null) {
                            deviceListener.onSetSensitivitySuccess(tag, operation.value);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_SetHardness) {//设置硬度
                    if ((command == (byte) 0x36) && (state == 01)) {
                        Log.e(tagString, "设置 硬度成功");
                        if (deviceListener != null) {
                            deviceListener.onSetHardnessSuccess(tag, operation.value);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_SetZero) {//置零
                    if ((command == (byte) 0x17) && (state == 01)) {
                        Log.e(tagString, "设置 零点成功");
                        if (deviceListener != null) {
                            deviceListener.onSetZeroSuccess(tag, operation.value);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_RideSpeedMode) {//设置骑行速度模式（儿童或成人）
                    if ((command == (byte) 0x05) && (state == 01)) {
                        Log.e(tagString, "设置骑行速度模式成功");
                        if (deviceListener != null) {
                            deviceListener.onSetRideSpeedSuccess(tag);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_SetLightMode) {//设置灯光模式
                    if ((command == (byte) 0x0A) && (state == 01)) {
                        Log.e(tagString, "设置灯光模式成功");
                        if (deviceListener != null) {
                            deviceListener.onSetLightModeSuccess(tag);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_SetLightColor) { //设置灯光颜色
                    if ((command == (byte) 0x09) && (state == 01)) {
                        Log.e(tagString, "设置灯光颜色成功");
                        if (deviceListener != null) {
                            deviceListener.onSetLightColorSuccess(tag);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_SetRideMode) {//设置骑行模式 舒适或运动
                    if ((command == (byte) 0x08) && (state == 01)) {
                        Log.e(tagString, "设置骑行舒适模式成功");
                        if (deviceListener != null) {
                            deviceListener.onSetRideModeSuccess(tag);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_SetCruiseMode) { //设置定速巡航
                    if ((command == (byte) 0x18) && (state == 01)) {
                        Log.e(tagString, "设置定速巡航成功");
                        if (deviceListener != null) {
                            deviceListener.onSetCruise(tag);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_ThiOK) { //设置三档
                    // Both third-mode methods use this type and report success through
                    // onSetCruise, the same callback as setCruiseMode.
                    if ((command == (byte) 0x44) && (state == 01)) {
                        Log.e(tagString, "设置三档成功");
                        if (deviceListener != null) {
                            deviceListener.onSetCruise(tag);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_ReadProgramState) {//读取程序状态
                    // Reads only program state, serial into _id and hardware version, the same
                    // three fields that open the device-info reply.
                    if ((command == (byte) 0xF0) && (state == 01)) {
                        Log.e(tagString, "  获取到 programstate");
                        int len = 0;
                        type1 = res[index++];
                        if (type1 == 0x01) {
                            programState = res[index++];
                            if (programState == (byte) 0xA1) {
                                Log.e(tagString, " 运行状态");
                            } else if (programState == (byte) 0xA2) {
                                Log.e(tagString, " OAD状态");
                            }
                        }
                        type1 = res[index++];
                        len = res[index++];
                        if (type1 == 0x30) {
                            String id_key = "";
                            for (int i = 0; i < len; i++, index++) {
                                id_key += (char) res[index];
                            }
                            _id = id_key;
                            Log.e(tagString, " ------------- SN： " + _id);
                        }

                        type1 = res[index++];
                        len = res[index++];
                        if (type1 == 0x20) {
                            String hash = "";
                            for (int i = 0; i < len; i++, index++) {
                                hash += (char) res[index];
                            }
                            setHVersion(hash);
                        }
                        Log.e(tagString, " hVersion  :" + hVersion);

                        if (deviceListener != null) {
                            deviceListener.onReadProgramState(tag);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_ReadSN) {//读取SN号
                    // The serial read here goes to _id_sub, which the second upgrade pass sends in
                    // sendUpdateMainOK.
                    if ((command == (byte) 0x02) && (state == 01)) {
                        Log.e(tagString, " ------222222--- 获取到SN码 ");
                        int len = 0;
                        type1 = res[index++];
                        len = res[index++];
                        if (type1 == 0x30) {
                            String id_key = "";
                            for (int i = 0; i < len; i++, index++) {
                                id_key += (char) res[index];
                            }
                            _id_sub = id_key;
                            Log.e(tagString, " -------22222222------ SN_" + _id_sub);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_UpGradeMain) {//升级固件
                    // With state 1 the confirm frame carrying the serial is sent and the 16 s
                    // check is scheduled; any other state calls onOADRejected, and programming
                    // stays true.
                    if ((command == (byte) 0xA5)) {
                        if (state == 01) {
                            Log.e(tagString, " 收到设备同意更新，发送确认");
                            // Reset first so a flag left from an earlier attempt cannot start the
                            // transfer at the delayed check.
                            isUpdateMainOK = false;
                            sendUpdateMainOK();
                            //检测是否成功
                            checkUpdateMainOKAfter7s();
                        } else {
                            if (deviceListener != null) {
                                deviceListener.onOADRejected(tag);
                            }
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_AjustingStart) {//开始校准
                    // Only the start requests of calibration are matched; the operations from
                    // sendAjustingOK, sendGasOK, findCar and sendRemoteControlCMD have no branch,
                    // so their replies are consumed without a callback.
                    if ((command == (byte) 0x31)) {
                        if (state == 01) {
                            Log.e(tagString, " 同意校准");
                            if (deviceListener != null) {
                                deviceListener.onAjustingOK(tag);
                            }
                        } else {
                            Log.e(tagString, " 校准被拒绝 ");
                            if (deviceListener != null) {
                                deviceListener.onAjustingRejected(tag);
                            }
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_GasStart) {//开始安全气囊校准
                    // 0x18 is also setCruiseMode's command byte; the two replies are told apart by
                    // the pending operation type, not by this byte.
                    if ((command == (byte) 0x18)) {
                        if (state == 01) {
                            Log.e(tagString, " 同意校准");
                            if (deviceListener != null) {
                                deviceListener.onGasOK(tag);
                            }
                        } else {
                            Log.e(tagString, " 校准被拒绝 ");
                            if (deviceListener != null) {
                                deviceListener.onGasRejected(tag);
                            }
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_StartRemoteControl) { //遥控
                    if ((command == (byte) 0x10)) {
                        if (state == 01) {
                            Log.e(tagString, " 同意遥控");
                            if (deviceListener != null) {
                                deviceListener.onRemoteControlAgreed(tag);
                            }
                        } else {
                            Log.e(tagString, " 遥控被拒绝 ");
                            if (deviceListener != null) {
                                deviceListener.onRemoteControlRejected(tag);
                            }
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_StopRemoteControl) { //关闭遥控
                    if ((command == (byte) 0x12)) {
                        Log.e(tagString, " 同意 关闭遥控");
                        if (deviceListener != null) {
                            deviceListener.onStopRemoteControlSuccess(tag);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_PowerCar) {
                    // State is not checked: any reply with 0x0E sets powerCar to the requested
                    // value and reports success.
                    if ((command == (byte) 0x0E)) {
                        powerCar = operation.booleanValue;
                        if (deviceListener != null) {
                            deviceListener.onPowerCarSuccess(tag, operation.booleanValue);
                        }
                    }
                } else if (operation.operateType == Operation.OperateType_LockCar) {
                    if ((command == (byte) 0x0F)) {
                        lockCar = operation.booleanValue;
                        if (deviceListener != null) {
                            deviceListener.onLockCarSuccess(tag, operation.booleanValue);
                        }
                    }
                }

                } catch (ArrayIndexOutOfBoundsException e) {
                    // Fields parsed before the overrun keep their new values, and no callback
                    // fires for this frame.
                    Log.e(tagString, "frame too short: " + Bytes2HexString(res));
                }

                Log.e(tagString, " ----- clear");
                // The buffer is reset after every checked frame, whatever branch ran, so the next
                // reply starts empty.
                buffer = null;
            }
        }
    }


    /**
     * Broadcasts only when the version differs; the intent carries no extras, so receivers read
     * hVersion from this object.
     */
    private void setHVersion(String hash) {
        if (!hVersion.equals(hash)) {
            hVersion = hash;
            Intent intent = new Intent();
            intent.setAction("swdevice.hVewsion_changed");
            context.sendBroadcast(intent);
        }
    }

    /**
     * The argument is not inspected; every version string is accepted.
     */
    public boolean isSupportVersion(String hversion) {
        return true;
    }

    /**
     * One request awaiting its reply: the type selects the parse branch in handleData, time drives
     * the 500 ms rule in addOperation, and value or booleanValue carry the requested setting to
     * the listener.
     */
    private class Operation {

        //读取设备信息
        public static final int OperateType_ReadDeviceInfo = 0;

        //读取设备动态信息
        public static final int OperateType_ReadDynamicInfo = 1;

        //设置骑行模式
        public static final int OperateType_SetRideMode = 2;

        //设置仪表盘亮度
        public static final int OperateType_SetBrightness = 3;

        //读取程序状态
        public static final int OperateType_ReadProgramState = 4;

        //升级固件
        public static final int OperateType_UpGradeMain = 5;
        public static final int OperateType_UpGradeMainOK = 6;

        /**
         * Upgrade phases in order: request 5, confirm 6, begin 8, pages 9, end 10, exit 11; no
         * type uses 7.
         */
        public static final int OperateType_UpGradeMainBegin = 8;
        public static final int OperateType_UpGradeMaining = 9;
        public static final int OperateType_UpGradeMainEnd = 10;
        public static final int OperateType_UpGradeMainOut = 11;

        //开始校准
        public static final int OperateType_AjustingStart = 12;
        //同意校准
        public static final int OperateType_AjustingOK = 13;
        //设置骑行速度模式（儿童或成人）
        public static final int OperateType_RideSpeedMode = 14;

        //设置灯光颜色
        public static final int OperateType_SetLightColor = 15;
        //设置灯光模式
        public static final int OperateType_SetLightMode = 16;
        //断电上电
        public static final int OperateType_PowerCar = 17;
        //找车
        public static final int OperateType_FindCar = 18;
        //上锁 解锁
        public static final int OperateType_LockCar = 19;
        //开始遥控
        public static final int OperateType_StartRemoteControl = 20;
        //发送遥控命令
        public static final int OperateType_SendRemoteControl = 21;
        //读取SN号
        public static final int OperateType_ReadSN = 22;
        //结束遥控
        public static final int OperateType_StopRemoteControl = 23;
        //自动灵敏度
        public static final int OperateType_AutoSensitivity = 24;
        //自动硬度
        public static final int OperateType_AutoHardness = 25;
        //自动零点
        public static final int OperateType_AutoZero = 26;
        //设置灵敏度
        public static final int OperateType_SetSensitivity = 27;
        //设置硬度
        public static final int OperateType_SetHardness = 28;
        //设置零点
        public static final int OperateType_SetZero = 29;
        //读取传感器数值
        public static final int OperateType_ReadSensor = 30;
        public static final int OperateType_ReadSensor_2 = 31;

        //开始安全气囊校准
        public static final int OperateType_GasStart = 32;
        //同意安全气囊校准
        public static final int OperateType_GasOK = 33;

        //设置定速巡航模式
        public static final int OperateType_SetCruiseMode = 34;

        //三档
        public static final int OperateType_ThiOK = 35;


        public boolean booleanValue;
        public int value;
        public long time;
        public int operateType;
    }

    public enum RideSpeedMode {
        RideSpeed_Child,
        RideSpeed_Adult
    }

    public enum RideMode {
        RideMode_Comfot,
        RideMode_Sport
    }

    public enum RideCruise {
        RideMode_Open,
        RideMode_Close
    }


    //当前页数
    private int mainIndex = 0;

    /**
     * Set by handleData when the confirm phase sees its byte; read and reset by the Handler's
     * delayed check.
     */
    private boolean isUpdateMainOK;

    /**
     * True when startOAD was given a sub-device image; it halves the progress range and lets
     * UpGradeEnd start the second pass.
     */
    private boolean doubleSystem;

    //0-升级主设备
    //1-升级子设备
    public int OAD_STEP = 0;

    /**
     * Image of the current pass: the main image in pass 0, the sub image in pass 1; stopOAD nulls
     * it while oadBytes_sub is kept for the second pass and retries.
     */
    byte[] oadBytes;
    byte[] oadBytes_sub;

    /**
     * _id comes from a device-info or program-state reply, _id_sub from a readSN reply.
     */
    public String _id;
    public String _id_sub;

    /**
     * Starts or restarts one upgrade pass: lowers the packet interval, resets the page counter,
     * picks the image for OAD_STEP and sends the request. Returns false if another request is
     * under 500 ms old, leaving programming as it was. The Handler calls it again when
     * confirmation is missing, and UpGradeEnd calls it for pass 1.
     */
    public boolean startOAD(byte[] oadBytes, byte[] oadBytes_sub) {

        boolean b = false;

        this.setSleepInterval(20);

        mainIndex = 0;

        if (OAD_STEP == 0) {
            Log.e(tagString, "  升级 主设备 1111111111111111111");
            this.oadBytes = oadBytes;
            this.oadBytes_sub = oadBytes_sub;
        } else {
            this.oadBytes = oadBytes_sub;
            Log.e(tagString, "  升级 从设备 222222222222222222   " + this.oadBytes);
        }


        // doubleSystem follows the argument, not the field, so a null sub image turns the second
        // pass off.
        if (oadBytes_sub == null) {
            doubleSystem = false;
        } else {
            doubleSystem = true;
        }

        Operation operation = addOperation(Operation.OperateType_UpGradeMain);
        if (operation != null) {
            Log.e(tagString, "发送oad 升级请求命令");

            // Set only once the request is accepted; it stops reads from replacing the pending
            // upgrade operation with their own.
            programming = true;

            byte bytes[] = new byte[7];
            bytes[0] = -86;
            bytes[1] = 3;
            bytes[2] = 3;
            bytes[3] = -91;
            //1 主设备  2 子设备
            if (OAD_STEP == 0) {
                bytes[4] = 1;
            } else {
                bytes[4] = 2;
            }

            bytes[5] = (byte) SendDataManager.getCK(bytes, 2, 3);
            bytes[6] = -84;

            b = writeCharacteristic(writeChar, bytes, false);
        }
        return b;
    }

    /**
     * Sends the serial of the device being upgraded plus a pass flag, 1 for pass 0 and 2 for pass
     * 1; the Handler's delayed check decides what happens next.
     */
    private boolean sendUpdateMainOK() {
        boolean b = false;

        Operation operation = addOperation(Operation.OperateType_UpGradeMainOK);
        if (operation != null) {
            // _id (pass 0) or _id_sub (pass 1) must already be set by an earlier reply; calling
            // length() on a null serial throws.
            Log.e(tagString, "发送oad 升级请求命令  SN:" + _id);

            //当前升级设备的序列号长度
            int snLength = OAD_STEP == 0 ? _id.length() : _id_sub.length();
            // Length is serial length + 9: head, length byte, 3, -90, 0x30, serial length, the
            // serial, pass flag, checksum, tail. An 8-char serial gives 17 bytes with bytes[1] =
            // 13, the flag at 14 and the checksum at 15.
            byte bytes[] = new byte[snLength + 4 + 4 + 1];
            bytes[0] = -86;
            bytes[1] = (byte) (snLength + 4 + 1);
            bytes[2] = 3;
            bytes[3] = -90;
            //0x30序列号
            bytes[4] = 0x30;
            int ck;
            if (OAD_STEP == 0) {
                bytes[5] = (byte) _id.length();
                for (int i = 0; i < _id.length(); i++) {
                    // Each char is cast to a byte, keeping only its low 8 bits.
                    bytes[i + 6] = (byte) _id.charAt(i);
                }

                bytes[bytes.length - 3] = 1;
                ck = SendDataManager.getCK(bytes, 2, _id.length() + 4 + 1);
            } else {
                bytes[5] = (byte) _id_sub.length();
                for (int i = 0; i < _id_sub.length(); i++) {
                    bytes[i + 6] = (byte) _id_sub.charAt(i);
                }

                bytes[bytes.length - 3] = 2;
                ck = SendDataManager.getCK(bytes, 2, _id_sub.length() + 4 + 1);
            }

            bytes[bytes.length - 2] = (byte) ck;
            bytes[bytes.length - 1] = -84;

            b = writeCharacteristic(writeChar, bytes, false);
        }
        return b;
    }

    //检测是否成功
    private void checkUpdateMainOKAfter7s() {

        // After 16 s the Handler reads isUpdateMainOK: if set the transfer begins, otherwise
        // startOAD repeats the request, and this cycle continues until confirmation arrives or
        // stopOAD removes the message.
        handler.sendEmptyMessageDelayed(MessageWhat_DelayCheckUpdateMainOK, 16000);
    }

    int MessageWhat_DelayCheckUpdateMainOK = 1;
    int MessageWhat_UpGradeEnd = 2;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this SWDevice, so
     * construction must happen on a thread with a Looper, and the delayed upgrade steps run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MessageWhat_DelayCheckUpdateMainOK) {

                if (isUpdateMainOK) {
                    Log.e(tagString, "  7s 后检测到  UpdateMainOK，可以开始");
                    isUpdateMainOK = false;
                    sendUpdateMainBegin();
                } else {
                    Log.e(tagString, "  7s 后检 没有测到  UpdateMainOK，重试");

                    // By now the confirm operation is far older than 500 ms, so addOperation
                    // accepts the repeated request.
                    startOAD(oadBytes, oadBytes_sub);
                }
            } else if (msg.what == MessageWhat_UpGradeEnd) {
                UpGradeEnd();
            }
        }
    };

    /**
     * Sends the first 133-byte frame built by OADDataManager from a fixed file name and the image
     * size as a decimal string (a 300-byte image gives "300"); its 0x06 acknowledgement starts the
     * pages.
     */
    protected void sendUpdateMainBegin() {

        Operation operation = addOperation(Operation.OperateType_UpGradeMainBegin);
        if (operation != null) {
            Log.e(tagString, "发送oad 开始命令");

            String fileName = "MaBoardAES_x.bin";

            //文件大小
            int size = oadBytes.length;

            int byteSize = 133;

            byte[] data = OADDataManager.getFirstFrame(fileName, "" + size, byteSize);

            Log.e(tagString, " " + Bytes2HexString(data));
            writeCharacteristic(writeChar, data, false);
        }
    }

    /**
     * Reports progress, then sends page mainIndex, advances it and returns true; returns false
     * when all pages are gone. page is the last page index: 300 bytes give (300-1)/128 = 2, so
     * pages 0 to 2 with 300 % 128 = 44 bytes last; 256 bytes give pages 0 and 1, both full.
     */
    private boolean sendUpGradeMain() {

        int size = 128;
        int page = (oadBytes.length - 1) / size;

        Log.e(tagString, "数据 总页数:" + page + "  当前页数：" + mainIndex);
        if (deviceListener != null) {
            // Progress is pages sent over page count: 1/3 after one page of a 300-byte image. With
            // two images pass 0 maps to 0 to 0.5 (about 0.167) and pass 1 to 0.5 to 1 (about
            // 0.667); the final call reports 0.5 or 1.0.
            if (doubleSystem) {
                if (OAD_STEP == 0) {
                    //主设备占前一半进度
                    deviceListener.onGetOADProgress(tag, 1.0F * mainIndex / (page + 1) / 2);
                } else if (OAD_STEP == 1) {
                    deviceListener.onGetOADProgress(tag, (float) ((1.0F * mainIndex / (page + 1) / 2) + 0.5));
                }
            } else {
                deviceListener.onGetOADProgress(tag, 1.0F * mainIndex / (page + 1));
            }
        }
        if (mainIndex > page) {
            return false;
        } else {
            Operation operation = addOperation(Operation.OperateType_UpGradeMaining);
            if (operation != null) {
                int srcPos = mainIndex * size;
                // Frames are numbered from 1 and cast to a byte, so frame 256 would go out as 0.
                int frameIndex = mainIndex + 1;

                byte[] data;
                if (mainIndex == page && (oadBytes.length % size) > 0) {
                    //最后一包不足整包
                    data = new byte[oadBytes.length % size];
                    System.arraycopy(oadBytes, srcPos, data, 0, oadBytes.length % size);
                } else {
                    //整包
                    data = new byte[size];
                    System.arraycopy(oadBytes, srcPos, data, 0, size);
                }

                mainIndex++;

                Log.e(tagString, "----------------- UpGradeMaining------------------");

                int byteSize = 133;
                byte[] mData = new byte[byteSize];
                OADDataManager.generalFrame(data, data.length, (byte) frameIndex, mData, byteSize);
                writeCharacteristic(writeChar, mData, false);
                return true;
            }

            return false;
        }
    }

    /**
     * Sends a single raw byte 0x04 rather than a 133-byte frame; its 0x06 acknowledgement triggers
     * the exit frame.
     */
    private void sendUpGradeMainEnd() {
        Log.e(tagString, " 发送OAD结束命令");

        Operation operation = addOperation(Operation.OperateType_UpGradeMainEnd);
        if (operation != null) {
            byte[] data = new byte[1];
            data[0] = 0x04;
            writeCharacteristic(writeChar, data, false);
        }
    }

    /**
     * Builds the closing 133-byte frame through OADDataManager.lastFrame; handleData clears its
     * operation right after this call.
     */
    private void sendUpGradeMainOut() {

        Operation operation = addOperation(Operation.OperateType_UpGradeMainOut);
        if (operation != null) {
            byte[] data = new byte[133];
            OADDataManager.lastFrame(data, data.length);
            writeCharacteristic(writeChar, data, false);
        }
    }

    /**
     * Only the end of pass 0 of a two-image upgrade leads anywhere: OAD_STEP becomes 1 and the
     * sub-device pass starts. Otherwise it only logs, and programming stays true until stopOAD or
     * setProgramming(false).
     */
    private void UpGradeEnd() {

        Log.e(tagString, "固件升级成功 ");
        if (OAD_STEP == 0 && doubleSystem) {
            OAD_STEP = 1;
            startOAD(oadBytes, oadBytes_sub);
        }
    }

    /**
     * Cancels every pending Handler message and runnable, including the confirm check, the end
     * step and a scheduled readSN, then drops the pending operation and the image. OAD_STEP and
     * the 20 ms send interval are not reset.
     */
    public synchronized void stopOAD() {
        programming = false;
        handler.removeCallbacksAndMessages(null);
        operationList.clear();
        //初始化
        oadBytes = null;
    }

    /**
     * Runs only the sub-device pass. In pass 1 startOAD takes the image from oadBytes_sub, which
     * stopOAD keeps, so this works even after oadBytes was nulled.
     */
    public void startOAD_Step2() {
        OAD_STEP = 1;
        startOAD(oadBytes, oadBytes_sub);
    }


    /**
     * Runs the sensor-reply parse on a fixed in-memory frame and broadcasts its hex first. With
     * these bytes command is 0xF0 and state 1, both auto flags become true, and sensor_sensitivity
     * is 0x22 = 34, sensor_hardness 23 and sensor_zero 25.
     */
    public void ceshi() {
        byte bytes[] = new byte[]{1, (byte) 0xF0, 1, 1, 1, 1, 1, 1, 0x22, 1, 23, 1, 25};
        Log.e(tagString, "解包后  " + Bytes2HexString(bytes));

        int index = 0;
        byte command = 0;

        if (bytes[index++] == 1) {
            command = bytes[index++];
        }
        byte state = bytes[index++];

        if ((command == (byte) 0xF0) && (state == 01)) {
            Log.e(tagString, "获取到 sensor 数据");

            Intent intent = new Intent();
            intent.setAction("ACTION_WOCAOVALUE");
            intent.putExtra("WOCAOVALUE", Bytes2HexString(bytes));
            context.sendBroadcast(intent);

            byte type1 = -1;

            type1 = bytes[index++];
            //自动灵敏度
            if (type1 == 0x01) {
                autoSensitivity = bytes[index++] == 1;
                Log.e(tagString, " autoSensitivity:" + autoSensitivity);
            }

            type1 = bytes[index++];
            //自动硬度
            if (type1 == 0x01) {
                autoHardness = bytes[index++] == 1;
                Log.e(tagString, " autoHardness:" + autoHardness);
            }

            type1 = bytes[index++];
            //灵敏度
            if (type1 == 0x01) {
                sensor_sensitivity = bytes[index++];
                Log.e(tagString, " sensor_sensitivity:" + sensor_sensitivity);
            }

            type1 = bytes[index++];
            //硬度
            if (type1 == 0x01) {
                sensor_hardness = bytes[index++];
                Log.e(tagString, " sensor_hardness:" + sensor_hardness);
            }

            type1 = bytes[index++];
            //零位
            if (type1 == 0x01) {
                sensor_zero = bytes[index++];
                Log.e(tagString, " sensor_zero:" + sensor_zero);
            }
        }
    }


    /**
     * Checks neither connection nor handle itself; writeCharacteristic then refuses when not
     * connected, after the operation is already registered. Ids 1, 2, 3 request the three fields
     * the program-state branch parses, and 5 is the literal checksum.
     */
    public boolean readProgramState() {
        boolean b = false;
        if (!programming) {
            Log.e(tagString, "  ---------------   readProgramState");
            Operation operation = addOperation(Operation.OperateType_ReadProgramState);
            if (operation != null) {
                byte bytes[] = {-86, 6, 1, -16, 3, 1, 2, 3, 5, -84};

                b = writeCharacteristic(writeChar, bytes, false);
            }
        }

        return b;
    }

    /**
     * Not blocked by programming, so it runs during an upgrade; handleData schedules it 4 s after
     * pass 0 ends, and the reply must carry command 0x02.
     */
    public boolean readSN() {
        boolean b = false;

        Log.e(tagString, "   ------------- readSN ");

        Operation operation = addOperation(Operation.OperateType_ReadSN);
        if (operation != null) {
            byte bytes[] = {-86, 2, 1, 2, -4, -84};

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }


    //校准
    public void sendAjustingStart() {
        // Literal frames like this carry a fixed checksum (-53 here), so the command byte cannot
        // be edited alone. A reply with 0x31 calls onAjustingOK for state 1, otherwise
        // onAjustingRejected.
        Operation operation = addOperation(Operation.OperateType_AjustingStart);
        if (operation != null) {
            byte bytes[] = {-86, 2, 3, 49, -53, -84};

            writeCharacteristic(writeChar, bytes, false);
        }
    }

    public void sendAjustingOK() {
        // Returns nothing and has no reply branch, so a refusal by addOperation or by
        // writeCharacteristic goes unnoticed by the caller.
        Operation operation = addOperation(Operation.OperateType_AjustingOK);
        if (operation != null) {
            byte bytes[] = {-86, 2, 3, 50, -54, -84};

            writeCharacteristic(writeChar, bytes, false);
        }
    }

    //安全气囊
    public void sendGasStart() {
        // A reply with command 0x18 calls onGasOK for state 1, otherwise onGasRejected.
        Operation operation = addOperation(Operation.OperateType_GasStart);
        if (operation != null) {
            byte bytes[] = {-86, 2, 3, 24, -28, -84};

            writeCharacteristic(writeChar, bytes, false);
        }
    }

    public void sendGasOK() {
        Operation operation = addOperation(Operation.OperateType_GasOK);
        if (operation != null) {
            byte bytes[] = {-86, 2, 3, 25, -29, -84};

            writeCharacteristic(writeChar, bytes, false);
        }
    }


    //三档2
    public void setThirdMode2() {
        // setThirdMode2 and setThirdMode3 differ only in the value byte, 1 here and 0 there;
        // neither checks the connection itself.
        Operation operation = addOperation(Operation.OperateType_ThiOK);
        if (operation != null) {
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 68;
            bytes[4] = 1;
            bytes[5] = 1;
            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            writeCharacteristic(writeChar, bytes, false);
        }
    }

    public void setThirdMode3() {
        Operation operation = addOperation(Operation.OperateType_ThiOK);
        if (operation != null) {
            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 68;
            bytes[4] = 1;
            bytes[5] = 0;
            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            writeCharacteristic(writeChar, bytes, false);
        }
    }

    //断电上电
    public boolean powerCar(final boolean ison) {

        boolean b = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_PowerCar);
        if (operation != null) {
            // Storing the request lets handleData set powerCar and call onPowerCarSuccess with it
            // when command 0x0E comes back.
            operation.booleanValue = ison;

            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 14;
            bytes[4] = 1;

            if (ison) {
                bytes[5] = 1;
            } else {
                bytes[5] = 0;
            }

            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            b = writeCharacteristic(writeChar, bytes, false);
        }

        return b;
    }

    //找车
    public void findCar() {
        // No reply branch handles FindCar, so the next checked frame consumes this operation
        // without a callback.
        Operation operation = addOperation(Operation.OperateType_FindCar);
        if (operation != null) {
            byte bytes[] = {-86, 2, 3, 22, -26, -84};

            writeCharacteristic(writeChar, bytes, false);
        }
    }

    //上锁 解锁
    public boolean lockCar(final boolean ison) {

        boolean b = false;

        if (mBluetoothGatt == null || !isConnected()) {
            return b;
        }

        Operation operation = addOperation(Operation.OperateType_LockCar);
        if (operation != null) {
            // Stored so that a reply with 0x0F sets lockCar to the requested value and calls
            // onLockCarSuccess, whatever the state byte.
            operation.booleanValue = ison;

            byte bytes[] = new byte[8];
            bytes[0] = -86;
            bytes[1] = 4;
            bytes[2] = 2;
            bytes[3] = 15;
            bytes[4] = 1;

            if (ison) {
                bytes[5] = 1;
            } else {
                bytes[5] = 0;
            }

            bytes[6] = (byte) SendDataManager.getCK(bytes, 2, 4);
            bytes[7] = -84;

            b = writeCharacteristic(writeChar, bytes, false);
        }
        return b;
    }

    //遥控
    public void startRemoteControl() {
        // A reply with 0x10 calls onRemoteControlAgreed for state 1, otherwise
        // onRemoteControlRejected; stopRemoteControl's reply needs 0x12.
        Operation operation = addOperation(Operation.OperateType_StartRemoteControl);
        if (operation != null) {
            byte bytes[] = {-86, 2, 3, 16, -20, -84};

            writeCharacteristic(writeChar, bytes, false);
        }
    }

    //关闭遥控
    public void stopRemoteControl() {
        Operation operation = addOperation(Operation.OperateType_StopRemoteControl);
        if (operation != null) {
            byte bytes[] = {-86, 2, 3, 18, -22, -84};

            writeCharacteristic(writeChar, bytes, false);
        }
    }

    //发送遥控命令
    public void sendRemoteControlCMD(int forword, int right, int speed) {
        // Each of the three values is cast to one byte, so -1 goes out as 0xFF. Every call
        // registers an operation, so calls within 500 ms of the pending one are dropped, and the
        // void return gives the caller no sign of it.
        Operation operation = addOperation(Operation.OperateType_SendRemoteControl);
        if (operation != null) {
            byte bytes[] = new byte[9];
            bytes[0] = -86;
            bytes[1] = 5;
            bytes[2] = 3;
            bytes[3] = 17;
            bytes[4] = (byte) forword;
            bytes[5] = (byte) right;
            bytes[6] = (byte) speed;
            bytes[7] = (byte) SendDataManager.getCK(bytes, 2, 5);
            bytes[8] = -84;

            writeCharacteristic(writeChar, bytes, false);
        }
    }

}
