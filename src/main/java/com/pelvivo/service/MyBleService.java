/*
 * Manages six BLE device slots for the app: on creation it rebuilds each slot's SwDeviceNew from
 * saved database rows and per-slot preferences, including a BluetoothDevice made from the stored
 * MAC, while connections are started through reconnetTag and retried every 30 seconds. Each
 * SwDeviceNew reports to this service as its DeviceListener, and the callbacks turn device events
 * into broadcasts that carry the slot index, update saved distance totals and, after a device-info
 * read, move a device into the slot that matches the model found in its hardware version. A
 * registered receiver takes commands and platform events (reconnect, stop retrying, foreground on
 * or off, network and Bluetooth changes), while a Handler runs the retry and upload runnables.
 * Footprint and distance data go to the server on short-lived threads. All database work first
 * waits for and then claims the shared MyStatics.dbFreeFlag.
 */
package com.pelvivo.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.LocationManagerProxy;
import com.pelvivo.database.DBRecord;
import com.pelvivo.device.DeviceActivity;
import com.pelvivo.entity.DeviceInfo;
import com.pelvivo.entity.DeviceTypeSimpleInfo;
import com.pelvivo.entity.DeviceTypeinfo;
import com.pelvivo.entity.FootInfo;
import com.pelvivo.fastwheel.MApplication;
import com.pelvivo.fastwheel.MainActivity;
import com.pelvivo.fastwheel.R;
import com.pelvivo.manager.MusicPlayer;
import com.pelvivo.manager.RingManager;
import com.pelvivo.manager.SKNotificationManager;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.util.LogUtils;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.util.Utils;
import com.kl.ble.DeviceListener;
import com.kl.ble.DeviceScanCallBack;
import com.kl.ble.SWDevice;
import com.kl.ble.SWDeviceScanManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is its own DeviceListener: every callback below treats its tag argument as the slot
 * index into application.swDevicesList, and most of them forward that index to the UI under the
 * CHOICE extra.
 */
@SuppressLint("NewApi")
public class MyBleService extends Service implements DeviceListener {

    /**
     * Command action handled by the receiver: the CHOICE extra selects the command (1 reconnects
     * the slot in "select", 2 cancels that slot's retry chain, 15 reopens the main screen while
     * the app is in the background), and a separate "value" extra of 23 triggers installApk.
     */
    public static final String ACTION_BLESERVICE = "com.pelvivo.fastwheel.bleservice";
    //只有本应用（及系统）持有，其他应用发不到本服务的接收器
    public static final String PERMISSION_SERVICE_ACTIONS = "com.pelvivo.fastwheel.permission.SERVICE_ACTIONS";
    /**
     * The platform's connectivity broadcast; when a network is present it triggers a footprint
     * upload at most once per hour.
     */
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * Sent from onReadDeviceInfo with the slot under CHOICE, before the slot is checked against
     * its device type.
     */
    public static final String ACTION_ReadDeviceInfo = "com.pelvivo.fastwheel.ReadDeviceInfo";
    public static final String ACTION_ReadDynamicInfo = "com.pelvivo.fastwheel.ReadDynamicInfo";
    /**
     * This broadcast, the lock one, both auto-zero ones and the three set ones carry their result
     * under the extra "value" but no slot index; the sensor and auto hardness/sensitivity
     * broadcasts carry no extras at all.
     */
    public static final String ACTION_PowerCarSuccess = "com.pelvivo.fastwheel.ACTION_PowerCarSuccess";
    public static final String ACTION_LockCarSuccess = "com.pelvivo.fastwheel.ACTION_LockCarSuccess";
    public static final String ACTION_ReadSensorValueSuccess = "com.pelvivo.fastwheel.ACTION_ReadSensorValueSuccess";
    public static final String ACTION_AutoHardnessSuccess = "com.pelvivo.fastwheel.AutoHardnessSuccess";
    public static final String ACTION_AutoSensitivitySuccess = "com.pelvivo.fastwheel.ACTION_AutoSensitivitySuccess";
    public static final String ACTION_AutoZeroFailed = "com.pelvivo.fastwheel.ACTION_AutoZeroFailed";
    public static final String ACTION_AutoZeroSuccess = "com.pelvivo.fastwheel.AutoZeroSuccess";
    public static final String ACTION_SetHardnessSuccess = "com.pelvivo.fastwheel.SetHardnessSuccess";
    public static final String ACTION_SetSensitivitySuccess = "com.pelvivo.fastwheel.SetSensitivitySuccess";
    public static final String ACTION_SetZeroSuccess = "com.pelvivo.fastwheel.SetZeroSuccess";

    /**
     * Received, not sent: a "cuttop" extra of true shows the foreground notification, while false
     * or a missing extra leaves foreground mode and cancels all notifications.
     */
    public static final String ACTION_TOPCUT = "com.pelvivo.fastwheel.ACTION_TOPCUT";
    /**
     * Sent by onDisconnected with the slot under CHOICE, after the slot has been set to status 5.
     */
    public static final String ACTION_DISCONNECTED = "com.pelvivo.fastwheel.ACTION_DISCONNECTED";
    /**
     * Sent when a connected device is moved to the slot that matches its type; the old slot is
     * under OLDDEVICE_UPDATE and the new one under NEWDEVICE_UPDATE.
     */
    public static final String ACTION_UPDATEDEVICE = "com.pelvivo.fastwheel.updatedevice";
    public static final String ACTION_CONNECTED = "com.pelvivo.fastwheel.ACTION_CONNECTED";
    /**
     * Sent by onSetBrightnessSuccess; the action string differs from the constant's name, so
     * receivers must match on the constant itself.
     */
    public static final String ACTION_BRIGHT_SUCCESS = "com.pelvivo.fastwheel.BATTERY_SUCCESS";
    public static final String ACTION_SPEEDMODE_SUCCESS = "com.pelvivo.fastwheel.SPEEDMODE_SUCCESS";
    public static final String ACTION_COLOR_LIGHT = "com.pelvivo.fastwheel.color.light";
    public static final String ACTION_COLOR_MODE = "com.pelvivo.fastwheel.color.mode";
    public static final String ACTION_RIDE_SUCCESS = "com.pelvivo.fastwheel.RIDE_SUCCESS";
    /**
     * Sent by onSetCruise, while ACTION_RIDE_SUCCESS is sent by onSetRideModeSuccess.
     */
    public static final String ACTION_RIDE_SU = "com.pelvivo.fastwheel.RIDE_SU";
    /**
     * Sent by onReadProgramState once the device reports its program state.
     */
    public static final String ACTION_OAD_GETFOM = "com.pelvivo.fastwheel.ACTION_OAD_FOM";
    /**
     * Carries the update progress as a whole percent under PROGRESS, computed in onGetOADProgress.
     */
    public static final String ACTION_OAD_PROGRESS = "com.pelvivo.fastwheel.ACTION_OAD_PROGRESS";
    public static final String ACTION_OAD_FAIL = "com.pelvivo.fastwheel.ACTION_OAD_FAIL";
    public static final String ACTION_LEVE_OK = "com.pelvivo.fastwheel.leve_ok";
    public static final String ACTION_LEVE_CANCE = "com.pelvivo.fastwheel.leve_cancer";
    public static final String ACTION_GAS_OK = "com.pelvivo.fastwheel.gas_ok";
    public static final String ACTION_GAS_CANCE = "com.pelvivo.fastwheel.gas_cancer";
    /**
     * Sent by getC only when three calls for one slot arrive within 4000 ms of the first.
     */
    public static final String ACTION_GET_C = "com.pelvivo.fastwheel.get_c";
    /**
     * Sent by onOADRejected without a slot index, unlike ACTION_OAD_FAIL which carries CHOICE.
     */
    public static final String ACTION_OAD_Rejected = "com.pelvivo.fastwheel.ACTION_OAD_Rejected";
    /**
     * Carries CONTROL_STATUS 1 when remote control is agreed and 0 when it is rejected; stopping
     * control uses ACTION_CONTROL_STOP_RESULT instead.
     */
    public static final String ACTION_CONTROL_RESULT = "com.pelvivo.fastwheel.control.result";
    public static final String ACTION_CONTROL_STOP_RESULT = "com.pelvivo.fastwheel.control.stop.result";
    public static String OLDDEVICE_UPDATE = "oldselect";
    public static String NEWDEVICE_UPDATE = "newselect";
    public static String PROGRESS = "progress";
    /**
     * Extra key holding the slot index in almost every broadcast sent here, and the command
     * selector in ACTION_BLESERVICE intents.
     */
    public static String CHOICE = "choice";
    /**
     * Sent by onKeyValueSendSuccess, which puts the slot under "select" rather than CHOICE.
     */
    public static String BROADCASECALLALL = "com.example.callall";
    public static final String CONTROL_STATUS = "controlstatus";
    public static final String Extra_ImageType = "com.pelvivo.sdk.ImageType";
    /**
     * Received: reconnects the slot given in CHOICE, falling back to slot 0 when the extra is
     * absent.
     */
    public static final String ACTION_RECONNECT_CHOICE = "com.pelvivo.fastwheel.reconnect";
    public static int CONNECT_TIME_OUT = 12000;
    private String tag = MyBleService.class.getSimpleName();
    public static String mDeviceName = "";
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Cleared in onCreate when the phone lacks BLE; the receiver then ignores adapter state
     * changes.
     */
    private boolean canUse = true;
    private MySharedPreferences mySharedPreferences;
    /**
     * Per-slot preference stores whose index equals the slot; addList fills all six, and later
     * code reads the saved MAC, distance totals and stability flag from here.
     */
    private List<MySharedPreferences> list_preferences = new ArrayList<MySharedPreferences>();
    private MySharedPreferences preferences;
    public MApplication application;
    private static MyBleService myBleService;
    AlarmManager aManager;
    private BluetoothManager mBluetoothManager;
    /**
     * Evaluated as a field initializer, so the photo directory is created when the service object
     * is built, before onCreate runs.
     */
    private String PHOTO_FILE_PATH = getPath(Environment.getExternalStorageDirectory() + "/FastWheel/");
    private File tempFile;
    BluetoothManager bluetoothManager;

    /**
     * Creates any missing directories and returns the absolute path; the mkdirs result is not
     * checked, so the path comes back even when no directory was made.
     */
    private static String getPath(String path) {
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f.getAbsolutePath();
    }

    /**
     * Creates an empty file when none exists so the slot has an image path; on IOException the
     * trace is printed and the File is still returned.
     */
    private File getFile(String path) {
        File f = new File(path);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return f;

    }

    /**
     * Registered in onCreate but handled as a no-op by the receiver.
     */
    private static final String ACTION_START = "com.pelvivo.fastwheel.ACTION_START";
    boolean bluetoothEnabled = true;
    int p = 0;

    public RingManager getRingManager() {
        return ringManager;
    }

    public void setRingManager(RingManager ringManager) {
        this.ringManager = ringManager;
    }

    /**
     * Created in onCreate on BLE phones and stopped in onDestroy; setRingManager lets other code
     * replace it.
     */
    private RingManager ringManager;
    public int lastBattery = 105;
    Thread bluThread = null;
    Thread greenThread = null;
    Thread redThread = null;
    Thread yellowThread = null;
    Thread redlowThread = null;
    ArrayList<Thread> list = new ArrayList<Thread>();

    private LocationManagerProxy mAMapLocationManager = null;

    boolean hasScaned;
    public SWDeviceScanManager scanManager;


    int min, hour;
    int currentVer, resourceVer;
    boolean isStable;
    public BluetoothGatt mBluetoothGatt;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Binder for clients in the same process; getService hands back the running service object
     * itself.
     */
    public class LocalBinder extends Binder {
        public MyBleService getService() {
            Log.i("tag", "1:1");
            return MyBleService.this;
        }
    }

    int SCAN_INTERVAL = 5000;
    int INTERVAL1 = 100;

    @Override
    public void onCreate() {
        // Stored first so getInstance already returns this service while the rest of onCreate
        // runs.
        myBleService = this;
        Log.i("tag", "1:2");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BLESERVICE);
        intentFilter.addAction(MainActivity.EXIT);
        intentFilter.addAction(ACTION_START);
        intentFilter.addAction(ACTION_TOPCUT);
        intentFilter.addAction(ACTION_RECONNECT_CHOICE);
        intentFilter.addAction(CONNECTIVITY_CHANGE_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("ACTION_WOCAOVALUE");
        // App actions and platform actions (connectivity, adapter state) all go through this one
        // receiver; it is unregistered in onDestroy.
        registerReceiver(receive, intentFilter, PERMISSION_SERVICE_ACTIONS, null);
        mySharedPreferences = MySharedPreferences.getInstance(MyBleService.this);

        // With the top-icon preference set the service runs in the foreground; stopForeground
        // first removes any notification left from an earlier start.
        if (mySharedPreferences.getTopIcon()) {
            stopForeground(true);
            notication();
        }

        aManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The user id cached here scopes every database query and server post in this class.
        MyStatics.userId = mySharedPreferences.getUserId();

        // The first footprint sync runs after 2 minutes (1000*60*2 = 120000 ms) and the runnable
        // then reposts itself hourly; removing it first keeps only one chain alive.
        handler.removeCallbacks(tongbuFootInfosRunnable);
        handler.postDelayed(tongbuFootInfosRunnable, 1000 * 60 * 2);

        // Everything below needs BLE; without it canUse is cleared and no slots, retry runnables
        // or ring manager are set up.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            MyStatics.canUse = true;
            application = (MApplication) getApplication();

            // init fills mBluetoothManager and mBluetoothAdapter; its return value is not used
            // here.
            init();
            // Must run before the slot loop, which reads list_preferences.get(i) for every
            // restored slot.
            addList();
            if (scanManager == null) {
                scanManager = new SWDeviceScanManager(this);
            }
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }

            // enable() only starts switching the radio on, so isEnabled just after may still be
            // false; the ACTION_STATE_CHANGED handler later refreshes MyStatics.bluetoothEnabled.
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            MyStatics.bluetoothEnabled = mBluetoothAdapter.isEnabled();
            // The slot list lives in the application object, so it is built only once per process;
            // a re-created service reuses the existing devices and their listeners.
            if (application.swDevicesList == null) {
                Log.i("tag", "start_select1:start 777777");
                application.swDevicesList = new ArrayList<SwDeviceNew>();

                ArrayList<DeviceInfo> deviceInfos = new ArrayList<DeviceInfo>();
                ArrayList<DeviceTypeinfo> deviceTypeinfos = new ArrayList<DeviceTypeinfo>();

                // Every database access in this class uses the same hand-off: sleep in 10 ms steps
                // until MyStatics.dbFreeFlag is true, set it false, open a DBRecord, work, close
                // it, then set the flag true again. Any new path must restore the flag after
                // close, or every later waiter spins forever.
                while (MyStatics.dbFreeFlag == false) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                MyStatics.dbFreeFlag = false;
                DBRecord dbRecord = new DBRecord(MyBleService.this);
                dbRecord.open();
                deviceInfos = dbRecord.getAllDeviceColumns(MyStatics.userId);
                dbRecord.close();
                MyStatics.dbFreeFlag = true;

                // Second claim of the flag, this time for the device-type table, with the same
                // wait, claim and release steps.
                while (MyStatics.dbFreeFlag == false) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                MyStatics.dbFreeFlag = false;
                DBRecord dbRecord1 = new DBRecord(MyBleService.this);
                dbRecord1.open();
                deviceTypeinfos = dbRecord1.getAllDeviceTypeinfos(MyStatics.userId);
                dbRecord1.close();
                MyStatics.dbFreeFlag = true;

                Log.i("tag", "start_select1:start 8888888");
                // Builds exactly six slots; the index i is the select_id that DeviceInfo and
                // DeviceTypeinfo rows use to name their slot.
                for (int i = 0; i < 6; i++) {
                    Log.i("tag", "start_select1:" + i);
                    SwDeviceNew device = new SwDeviceNew(MyBleService.this, i);
                    device.setDeviceListener(MyBleService.this);
                    if (deviceTypeinfos != null && deviceTypeinfos.size() > 0) {
                        for (int k = 0; k < deviceTypeinfos.size(); k++) {
                            // When several type rows share a select_id, the last one in the list
                            // wins.
                            if (deviceTypeinfos.get(k).getSelect_id() == i) {
                                device.deviceType = deviceTypeinfos.get(k).getType();
                            }
                        }
                    }

                    if (deviceInfos != null && deviceInfos.size() > 0) {
                        Log.i("tag", "start_select2:" + i);
                        for (int j = 0; j < deviceInfos.size(); j++) {
                            // A matching DeviceInfo row restores alias, image, MAC and total
                            // distance and marks the slot with status 5, the same status
                            // onDisconnected sets.
                            if (deviceInfos.get(j).getSelect_id() == i) {
                                device.alias = deviceInfos.get(j).getDeviceName();
                                String image_name = deviceInfos.get(j).getImageName();
                                // An empty stored image name keeps the device's default image;
                                // otherwise the file is looked up under PHOTO_FILE_PATH, and
                                // getFile creates an empty one if it is missing.
                                if (!image_name.equals("")) {
                                    device.imageName = image_name;
                                    tempFile = getFile(PHOTO_FILE_PATH + "/" + device.imageName);
                                    device.imagePath = tempFile.getAbsolutePath();
                                }
                                Log.i("tag", "start_select3:" + i + " device.imageName:" + device.imageName);

                                // The BluetoothDevice is rebuilt from the stored MAC without
                                // scanning, so a later connectGatt has a target straight away.
                                BluetoothDevice device_this = scanManager.retrieveBluetoothDeviceWithMac(deviceInfos.get(j).getMac());
                                // Mirroring the MAC into the slot's preferences lets onConnected
                                // and the adapter-state handler tell whether the slot already has
                                // a device.
                                list_preferences.get(i).saveBluetoohAddress(deviceInfos.get(j).getMac());
                                device.totalLegend = deviceInfos.get(j).getAllways();
                                device.alias = deviceInfos.get(j).getDeviceName();
                                device.setBluetoothDevice(device_this);
                                device.setDeviceStatus(5);
                            }
                        }
                    }
                    // Each slot gets its own MusicPlayer.
                    device.musicPlayer = new MusicPlayer(MyBleService.this);
                    device.setDeviceListener(MyBleService.this);
                    application.swDevicesList.add(device);
                }
            }
            // initRunnables must run before anything indexes runnable30sList or the three thread
            // lists, which it pads to six entries; onConnected, reconnetTag and startSendSettings
            // all depend on it.
            initRunnables();
            // Only slots 0 to 2 get a refresh broadcast here, even though six slots exist.
            for (int i = 0; i < 3; i++) {
                if (application.swDevicesList.get(i).getDeviceStatus() == 5) {
                    updateFist(i);
                }
            }
            if (ringManager == null) {
                ringManager = new RingManager(MyBleService.this);
            }
            // The scan callback has an empty onLeScan, so scan results are dropped and devices are
            // reached only through stored MACs.
            scanManager.setScanCallBack(callBack);
            // isSamsung decides between justConnect and connectGatt for every reconnect below and
            // switches off the 30-second retry in reconnetTag.
            isSamsung = CheckIsSamsung();
            // When the app is in front, MainActivity is started again; starting an activity from a
            // service context needs FLAG_ACTIVITY_NEW_TASK.
            if (MyStatics.isAppOnForeground(this)) {
                Intent intent1 = new Intent(MyBleService.this, MainActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent1);

            }
        } else {
            canUse = false;
            MyStatics.canUse = false;
        }
    }

    /**
     * Fills list_preferences once with six per-slot stores, one for each index 0 to 5; later calls
     * leave the list as it is.
     */
    void addList() {
        if (list_preferences.size() == 0) {
            for (int i = 0; i < 6; i++) {
                preferences = MySharedPreferences.getInstance(MyBleService.this, i);
                list_preferences.add(preferences);
            }
        } else {
            return;
        }
    }

    /**
     * Cancels any pending retry for slot i, then posts a new connect attempt to the handler. The
     * attempt uses justConnect when isSamsung is set and connectGatt otherwise, and only in the
     * second case is a retry runnable scheduled, which keeps retrying until the slot connects or
     * Bluetooth is off.
     */
    void reconnetTag(int i) {
        // Removing first prevents two retry chains for one slot, which would double the connect
        // attempts.
        handler.removeCallbacks(runnable30sList.get(i));
        if (!isSamsung) {
            handler.postDelayed(runnable30sList.get(i), 30000);//连接失败30秒重连
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isSamsung) {

                    application.swDevicesList.get(i).justConnect();
                } else {
                    application.swDevicesList.get(i).connectGatt();
                }
                Log.e("tag", "开始重连--i：" + i);
            }
        });
    }

    /**
     * Retry runnables indexed by slot; initRunnables appends six, and handler.removeCallbacks with
     * the same object is the only way to stop a chain early.
     */
    private List<Runnable> runnable30sList = new ArrayList<Runnable>();

    /**
     * Each runnable checks that its slot is not connected and that Bluetooth is on, calls
     * connectGatt and reposts itself 30000 ms later. The chain therefore ends by itself once a run
     * finds the slot connected or Bluetooth off, and onConnected and command 2 end it early with
     * removeCallbacks.
     */
    private void initRunnables() {

        Runnable runnable30s_0 = new Runnable() {
            @Override
            public void run() {
                if (application.swDevicesList.get(0).isConnected() == false) {
                    if (MyStatics.bluetoothEnabled) {
                        application.swDevicesList.get(0).connectGatt();
                        handler.postDelayed(this, 30000);

                        Log.e("tag", "30s重连：0");
                    }
                }
            }
        };

        Runnable runnable30s_1 = new Runnable() {
            @Override
            public void run() {
                if (application.swDevicesList.get(1).isConnected() == false) {
                    if (MyStatics.bluetoothEnabled) {
                        Log.e("tag", "30s重连1");
                        application.swDevicesList.get(1).connectGatt();
                        handler.postDelayed(this, 30000);
                    }
                }
            }
        };

        Runnable runnable30s_2 = new Runnable() {
            @Override
            public void run() {
                if (application.swDevicesList.get(2).isConnected() == false) {
                    if (MyStatics.bluetoothEnabled) {
                        application.swDevicesList.get(2).connectGatt();
                        handler.postDelayed(this, 30000);
                    }
                }
            }
        };

        runnable30sList.add(runnable30s_0);
        runnable30sList.add(runnable30s_1);
        runnable30sList.add(runnable30s_2);
        // Slots 3 to 5 get the same runnable through a captured slot variable instead of separate
        // copies.
        for (int j = 3; j < 6; j++) {
            final int slot = j;
            runnable30sList.add(new Runnable() {
                @Override
                public void run() {
                    if (application.swDevicesList.get(slot).isConnected() == false) {
                        if (MyStatics.bluetoothEnabled) {
                            application.swDevicesList.get(slot).connectGatt();
                            handler.postDelayed(this, 30000);
                        }
                    }
                }
            });
        }

        // The thread lists start empty, so these nulls are needed before startSendSettings can
        // call set(tag, ...) on them.
        for (int j = 0; j < 6; j++) {
            sendSettingThreadList.add(null);
            warningCheckThreadList.add(null);
            checkSendSettingThreadList.add(null);
        }
    }

    /**
     * Asks DeviceActivity to redraw slot j, passed under CHOICE.
     */
    void updateFist(int j) {
        Intent fistIntent = new Intent(DeviceActivity.ACTION_RefreshImage);
        fistIntent.putExtra(CHOICE, j);
        sendBroadcast(fistIntent);
    }

    /**
     * Tears down notifications, sound, the receiver and every pending handler runnable (retries
     * and syncs), then starts the service again at once, so a destroyed service comes straight
     * back; ringManager must already exist here.
     */
    @Override
    public void onDestroy() {

        LogUtils.logD(tag, "hehe onDestroy");
        Log.e(tag, "hehe onDestroy");
        SKNotificationManager.cancelAll();

        ringManager.stopSound();
        unregisterReceiver(receive);
        handler.removeCallbacksAndMessages(null);

        Intent localIntent = new Intent();
        localIntent.setClass(this, MyBleService.class);
        startService(localIntent);
    }

    public void stopForeground() {
        stopForeground(true);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the start intent
     * itself is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Gets the BluetoothManager once and refreshes mBluetoothAdapter from it on each call;
     * onCreate does not use the returned value.
     */
    private boolean init() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {

        }
        return false;
    }

    /**
     * Slot of the current getC sequence; -1 means none, and onConnected resets it so a new
     * connection starts counting afresh.
     */
    int get_c_tag = -1;

    //已经连接的回调
    @Override
    public void onConnected(int tag, BluetoothDevice device) {
        // On connection: records the time, stops the slot's retry chain, wipes the slot's stored
        // record when other hardware took the slot, saves the new MAC, marks the slot connected,
        // broadcasts ACTION_CONNECTED and starts the delayed reads.
        mySharedPreferences.saveLastSystemTime(System.currentTimeMillis());
        get_c_tag = -1;
        Log.e("", "连接成功");

        application.swDevicesList.get(tag).setBluetoothDevice(device);

        // The slot is connected, so its 30-second retry chain is no longer needed.
        handler.removeCallbacks(runnable30sList.get(tag));

        // A non-empty saved MAC that differs from the new device's means other hardware took this
        // slot: its database rows are deleted and alias and image go back to defaults. An empty
        // saved MAC, as on a fresh slot, skips the wipe.
        if (list_preferences.get(tag).getBluetoohAddress() != null && !list_preferences.get(tag).getBluetoohAddress().equals("") && !list_preferences.get(tag).getBluetoohAddress().equals(device.getAddress())) {

            while (MyStatics.dbFreeFlag == false) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
            MyStatics.dbFreeFlag = false;
            DBRecord dbRecord = new DBRecord(MyBleService.this);
            dbRecord.open();
            dbRecord.delectDeviceInfos(MyStatics.userId, tag);
            dbRecord.close();
            MyStatics.dbFreeFlag = true;

            application.swDevicesList.get(tag).imageName = Utils.Default_imageName;
            application.swDevicesList.get(tag).imagePath = "";
            application.swDevicesList.get(tag).alias = getString(R.string.alias).toString();
        }

        // Saved after the comparison above, so that check always sees the previous address.
        list_preferences.get(tag).saveBluetoohAddress(device.getAddress().toString());
        application.swDevicesList.get(tag).setDeviceStatus(SWDevice.DEVICE_STATUS_CONNECTED);

        Intent intent2 = new Intent(ACTION_CONNECTED);
        intent2.putExtra(CHOICE, tag);
        sendBroadcast(intent2);
        // Starts the delayed thread that asks the device for its program state, device info and,
        // for IES0 hardware, sensor data.
        startSendSettings(tag);

    }

    /**
     * State for getC: b_a marks a started sequence, b_b the second call, b_c the third, and
     * startTime and endTime bound it in milliseconds.
     */
    boolean b_a = false, b_b = false, b_c = false;
    long startTime = 0, endTime = 0;

    //已经断开的回调
    @Override
    public void onDisconnected(int tag, BluetoothDevice device) {
        // Only sets status 5 and broadcasts; no retry is scheduled here, so reconnection happens
        // only through reconnetTag or a retry chain that is already running.
        Log.i("tag", "disconnect:" + tag);
        application.swDevicesList.get(tag).setDeviceStatus(5);
        Intent intent = new Intent(ACTION_DISCONNECTED);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
        Log.i("tag", "断开线程：" + tag);

    }

    //已经读取deviceinfo的回调
    @Override
    public void onReadDeviceInfo(int tag) {
        // Handles a finished device-info read: raises saved distance totals, schedules the rank
        // upload, derives the model type from hVersion, then either updates the slot's database
        // row when the type matches or moves the device into the slot that matches its type.
        Intent intent = new Intent(ACTION_ReadDeviceInfo);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
        SwDeviceNew device = application.swDevicesList.get(tag);

        // The slot's BluetoothDevice must be set at this point; onConnected sets it on connection.
        list_preferences.get(tag).saveBluetoohAddress(device.getBluetoothDevice().getAddress());
        // Saved totals only grow. Example: device 1500 with saved 1200 stores 1500 in both the
        // slot and the app-wide store, while device 900 with saved 1200 leaves both unchanged.
        if (device.totalLegend > list_preferences.get(tag).getAllWays()) {
            list_preferences.get(tag).saveAllWays(device.totalLegend);
            mySharedPreferences.saveAllWays(device.totalLegend);
        }

        Log.i("tag", "device.programState:" + device.programState);
        String mac = list_preferences.get(tag).getBluetoohAddress();

        // Reposting resets the 10-second delay, so several info reads within 10 s lead to one rank
        // upload.
        handler.removeCallbacks(TongBuToService);
        handler.postDelayed(TongBuToService, 10000);

        int type_this = application.swDevicesList.get(tag).getDeviceType();
        Log.i("tag", "device.hVersion:" + device.hVersion + " SN:" + device._id);
        // Maps hVersion to a type by substring, checked in the order EVA 1, RING 2, SHB 3, IES0 4,
        // IES6 5, else 0. The order matters: a version containing both EVA and RING becomes 1.
        int type = 0;
        if (device.hVersion.contains("EVA")) {
            type = 1;
        } else if (device.hVersion.contains("RING")) {
            type = 2;
        } else if (device.hVersion.contains("SHB")) {
            type = 3;
        } else if (device.hVersion.contains("IES0")) {
            type = 4;
        } else if (device.hVersion.contains("IES6")) {
            type = 5;
        }

        // Same type as the slot: the device stays put and its database row is updated or created.
        if (type_this == type) {
            while (MyStatics.dbFreeFlag == false) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            MyStatics.dbFreeFlag = false;
            DBRecord dbRecord = new DBRecord(MyBleService.this);
            dbRecord.open();

            ArrayList<DeviceInfo> arrayList = new ArrayList<DeviceInfo>();
            arrayList = dbRecord.getDeviceTagInfo(MyStatics.userId, tag);
            if (arrayList != null && arrayList.size() > 0) {
                if (device.totalLegend > list_preferences.get(tag).getAllWays()) {

                } else {
                    // Writes the slot's saved total, already raised to at least the device's total
                    // above, together with the device serial _id into the first row for this slot.
                    dbRecord.updateDeviceAllways(arrayList.get(0).getId(), list_preferences.get(tag).getAllWays(), device._id);
                }
            } else {
                // No row yet for this slot, so one is inserted with the default alias, the MAC and
                // no image name.
                device.alias = getString(R.string.alias).toString();
                DeviceInfo deviceInfo = new DeviceInfo(tag, MyStatics.userId, device.totalLegend, device._id, mac, device.alias, "");
                dbRecord.insertDeviceInfos(deviceInfo);
            }

            dbRecord.close();
            MyStatics.dbFreeFlag = true;

            Intent intent_one_1 = new Intent(DeviceActivity.ACTION_RefreshImage);
            intent_one_1.putExtra(CHOICE, tag);
            sendBroadcast(intent_one_1);

        } else if (type_this != type) {
            boolean b = false;
            // First pass: the first other slot whose type equals the device's type takes the
            // device, and the break below ends the loop after one move.
            for (int slot = 0; slot < 6; slot++) {
                if (slot != tag && application.swDevicesList.get(slot).getDeviceType() == type) {
                    // remove() is called on the target first; the target then takes the source's
                    // BluetoothDevice, MAC, serial and alias, with status 5 until it reconnects
                    // below.
                    application.swDevicesList.get(slot).remove();

                    application.swDevicesList.get(slot).setBluetoothDevice(device.getBluetoothDevice());
                    list_preferences.get(slot).saveBluetoohAddress(list_preferences.get(tag).getBluetoohAddress());
                    application.swDevicesList.get(slot).setDeviceStatus(5);
                    application.swDevicesList.get(slot)._id = device._id;
                    if (device.alias != null && !device.alias.equals("")) {
                        application.swDevicesList.get(slot).alias = device.alias;
                    } else {
                        application.swDevicesList.get(slot).alias = getString(R.string.alias).toString();
                    }

                    Intent intent_one_1 = new Intent(DeviceActivity.ACTION_RefreshImage);
                    intent_one_1.putExtra(CHOICE, slot);
                    sendBroadcast(intent_one_1);

                    // The source slot is emptied: disconnected status, blank serial, default alias
                    // and an empty saved MAC, so a later connection there starts fresh.
                    device.remove();
                    device.setDeviceStatus(SWDevice.DEVICE_STATUS_DISCONNECTED);
                    device._id = "";
                    device.alias = getString(R.string.alias).toString();
                    list_preferences.get(tag).saveBluetoohAddress("");

                    Intent intent_one = new Intent(DeviceActivity.ACTION_RefreshImage);
                    intent_one.putExtra(CHOICE, tag);
                    sendBroadcast(intent_one);

                    Log.e("tag", "type2:" + type_this + " tag:" + tag);
                    // The image file is renamed to photo<slot>.jpg under FastWheel, e.g.
                    // photo3.jpg for slot 3. In this pass the target takes the new path even when
                    // the old file was missing or the rename failed.
                    if (device.imagePath != null && !device.imagePath.equals("")) {
                        File oldFile = new File(device.imagePath);
                        File newFile = new File(Environment.getExternalStorageDirectory() + "/FastWheel/photo" + slot + ".jpg");
                        if (oldFile.exists()) {
                            oldFile.renameTo(newFile);
                        }
                        application.swDevicesList.get(slot).imagePath = newFile.getAbsolutePath();
                        application.swDevicesList.get(slot).imageName = "photo" + slot + ".jpg";
                    } else {
                        application.swDevicesList.get(slot).imageName = Utils.Default_imageName;
                        application.swDevicesList.get(slot).imagePath = "";
                    }

                    // Announces the move with both slot indices.
                    Intent intent21 = new Intent(ACTION_UPDATEDEVICE);
                    intent21.putExtra(OLDDEVICE_UPDATE, tag);
                    intent21.putExtra(NEWDEVICE_UPDATE, slot);
                    sendBroadcast(intent21);

                    // Deletes the first stored record found for this MAC under its own claim of
                    // the flag.
                    while (MyStatics.dbFreeFlag == false) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }

                    MyStatics.dbFreeFlag = false;
                    DBRecord db_delete = new DBRecord(MyBleService.this);
                    db_delete.open();
                    ArrayList<DeviceInfo> deleteList = new ArrayList<DeviceInfo>();
                    deleteList = db_delete.getDeviceNewname(MyStatics.userId, mac);
                    if (deleteList != null && deleteList.size() > 0) {
                        db_delete.delectDeviceInfos(deleteList.get(0));
                    }
                    db_delete.close();
                    MyStatics.dbFreeFlag = true;


                    while (MyStatics.dbFreeFlag == false) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                    MyStatics.dbFreeFlag = false;
                    // Then deletes the target slot's rows and inserts one new row with the
                    // app-wide total, serial, MAC, alias and, unless it is the default, the image
                    // name.
                    DBRecord dbRecord2 = new DBRecord(MyBleService.this);
                    dbRecord2.open();
                    dbRecord2.delectDeviceInfos(MyStatics.userId, slot);
                    DeviceInfo deviceInfo;
                    if (application.swDevicesList.get(slot).imageName.equals(Utils.Default_imageName)) {
                        deviceInfo = new DeviceInfo(slot, MyStatics.userId, mySharedPreferences.getAllWays(), device._id, mac, application.swDevicesList.get(slot).alias, "");
                    } else {
                        deviceInfo = new DeviceInfo(slot, MyStatics.userId, mySharedPreferences.getAllWays(), device._id, mac, application.swDevicesList.get(slot).alias, application.swDevicesList.get(slot).imageName);
                    }
                    dbRecord2.insertDeviceInfos(deviceInfo);
                    dbRecord2.close();
                    MyStatics.dbFreeFlag = true;

                    // The moved device is reconnected in its new slot with the same isSamsung
                    // choice that reconnetTag makes.
                    if (isSamsung) {
                        application.swDevicesList.get(slot).justConnect();
                    } else {
                        application.swDevicesList.get(slot).connectGatt();
                    }

                    b = true;
                    Intent intent_two = new Intent(DeviceActivity.ACTION_RefreshImage);
                    intent_two.putExtra(CHOICE, slot);
                    sendBroadcast(intent_two);
                    break;
                }
            }
            // Second pass, only when no slot had the type: the first other slot with type 0, i.e.
            // no type assigned yet, takes the device.
            if (b == false) {
                for (int slot = 0; slot < 6; slot++) {
                    if (slot != tag && application.swDevicesList.get(slot).getDeviceType() == 0) {
                        // Slot 1 is preferred whenever it has no type and is not the source.
                        // Example: source 2 with slots 0 and 1 both type 0 makes the loop stop at
                        // slot 0, and this line switches it to 1; a source of 1 never redirects.
                        if (tag != 1 && application.swDevicesList.get(1).getDeviceType() == 0) {
                            slot = 1;
                        }
                        Log.e("tag", "t_status1:" + device.getDeviceStatus());
                        application.swDevicesList.get(slot).remove();
                        application.swDevicesList.get(slot).setBluetoothDevice(device.getBluetoothDevice());
                        list_preferences.get(slot).saveBluetoohAddress(list_preferences.get(tag).getBluetoohAddress());
                        // Unlike the first pass, the target's type is set here, and it is also
                        // saved to the type table further down.
                        application.swDevicesList.get(slot).setDeviceType(type);
                        application.swDevicesList.get(slot).setDeviceStatus(5);
                        application.swDevicesList.get(slot)._id = device._id;
                        if (device.alias != null && !device.alias.equals("")) {
                            application.swDevicesList.get(slot).alias = device.alias;
                        } else {
                            application.swDevicesList.get(slot).alias = getString(R.string.alias).toString();
                        }
                        Intent intent_one_1 = new Intent(DeviceActivity.ACTION_RefreshImage);
                        intent_one_1.putExtra(CHOICE, slot);
                        sendBroadcast(intent_one_1);

                        device.remove();
                        device.setDeviceStatus(SWDevice.DEVICE_STATUS_DISCONNECTED);
                        device._id = "";
                        list_preferences.get(tag).saveBluetoohAddress("");

                        Intent intent_one = new Intent(DeviceActivity.ACTION_RefreshImage);
                        intent_one.putExtra(CHOICE, tag);
                        sendBroadcast(intent_one);

                        Intent intent21 = new Intent(ACTION_UPDATEDEVICE);
                        intent21.putExtra(OLDDEVICE_UPDATE, tag);
                        intent21.putExtra(NEWDEVICE_UPDATE, slot);
                        sendBroadcast(intent21);


                        while (MyStatics.dbFreeFlag == false) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }

                        MyStatics.dbFreeFlag = false;
                        DBRecord db_delete = new DBRecord(MyBleService.this);
                        db_delete.open();
                        ArrayList<DeviceInfo> deleteList = new ArrayList<DeviceInfo>();
                        deleteList = db_delete.getDeviceNewname(MyStatics.userId, mac);
                        if (deleteList != null && deleteList.size() > 0) {
                            db_delete.delectDeviceInfos(deleteList.get(0));
                        }
                        db_delete.close();
                        MyStatics.dbFreeFlag = true;


                        // In this pass a missing old file falls back to the default image instead
                        // of keeping the new path.
                        if (device.imagePath != null && !device.imagePath.equals("")) {
                            File oldFile = new File(device.imagePath);
                            File newFile = new File(Environment.getExternalStorageDirectory() + "/FastWheel/photo" + slot + ".jpg");
                            if (oldFile.exists()) {
                                oldFile.renameTo(newFile);
                                application.swDevicesList.get(slot).imagePath = newFile.getAbsolutePath();
                                application.swDevicesList.get(slot).imageName = "photo" + slot + ".jpg";
                            } else {
                                application.swDevicesList.get(slot).imageName = Utils.Default_imageName;
                                application.swDevicesList.get(slot).imagePath = "";
                            }
                        } else {
                            application.swDevicesList.get(slot).imageName = Utils.Default_imageName;
                            application.swDevicesList.get(slot).imagePath = "";
                        }
                        while (MyStatics.dbFreeFlag == false) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                        MyStatics.dbFreeFlag = false;
                        DBRecord dbRecord2 = new DBRecord(MyBleService.this);
                        dbRecord2.open();

                        // The source alias is reset only now; the row below uses the target's
                        // alias, which was copied earlier.
                        device.alias = getString(R.string.alias).toString();
                        DeviceInfo deviceInfo;
                        if (application.swDevicesList.get(slot).imageName.equals(Utils.Default_imageName)) {
                            deviceInfo = new DeviceInfo(slot, MyStatics.userId, mySharedPreferences.getAllWays(), device._id, mac, application.swDevicesList.get(slot).alias, "");
                        } else {
                            deviceInfo = new DeviceInfo(slot, MyStatics.userId, mySharedPreferences.getAllWays(), device._id, mac, application.swDevicesList.get(slot).alias, application.swDevicesList.get(slot).imageName);
                        }
                        dbRecord2.insertDeviceInfos(deviceInfo);
                        dbRecord2.close();
                        MyStatics.dbFreeFlag = true;
                        if (isSamsung) {
                            application.swDevicesList.get(slot).justConnect();
                        } else {
                            application.swDevicesList.get(slot).connectGatt();
                        }

                        // Records the target's new type by updating the first type row for that
                        // slot or inserting one, so onCreate restores it on the next start.
                        ArrayList<DeviceTypeinfo> deviceTypeinfos = new ArrayList<DeviceTypeinfo>();
                        while (MyStatics.dbFreeFlag == false) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                        MyStatics.dbFreeFlag = false;
                        DBRecord db = new DBRecord(MyBleService.this);
                        db.open();
                        deviceTypeinfos = db.getDeviceTypeinfos(MyStatics.userId, slot);
                        if (deviceTypeinfos != null && deviceTypeinfos.size() > 0) {
                            db.updateDeviceTypeInfo(deviceTypeinfos.get(0).getId(), type);
                        } else {
                            DeviceTypeinfo deviceTypeinfo = new DeviceTypeinfo(slot, type, MyStatics.userId);
                            db.insertDeviceTypeInfo(deviceTypeinfo);
                        }
                        db.close();
                        MyStatics.dbFreeFlag = true;
                        Intent intent_two = new Intent(DeviceActivity.ACTION_RefreshImage);
                        intent_two.putExtra(CHOICE, slot);
                        sendBroadcast(intent_two);
                        break;

                    }
                }
            }
        }
    }

    /**
     * Set once in onCreate from the phone brand.
     */
    boolean isSamsung = false;

    //已经读取dynamic的回调
    @Override
    public void onReadDynamicInfo(int tag) {
        // Saves this session's distance (newLegend) and the running total. Example: totalLegend
        // 1200 and newLegend 35 store 35 and 1235; this total can exceed the value
        // onReadDeviceInfo stored.
        Intent intent = new Intent(ACTION_ReadDynamicInfo);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
        SwDeviceNew deviceNew = application.swDevicesList.get(tag);

        Log.e("tag", "battery:" + deviceNew.battery);

        list_preferences.get(tag).saveNowWays(deviceNew.newLegend);
        list_preferences.get(tag).saveAllWays(deviceNew.totalLegend + deviceNew.newLegend);
    }

    /**
     * progress arrives as a fraction; multiplying by 100 and casting truncates, so 0.427 becomes
     * 42. Any progress above 0 also sets the device's sleep interval to 40.
     */
    @Override
    public void onGetOADProgress(int tag, float progress) {
        if (progress > 0) {
            application.swDevicesList.get(tag).setSleepInterval(40);
        }
        Intent intent = new Intent(ACTION_OAD_PROGRESS);
        int progressNow = (int) (100 * progress);
        intent.putExtra(CHOICE, tag);
        intent.putExtra(PROGRESS, progressNow);
        sendBroadcast(intent);
    }

    /**
     * The callbacks from here to onGasRejected only forward their event as a broadcast with the
     * slot under CHOICE, one action per callback.
     */
    @Override
    public void onOADFailed(int tag) {
        Intent intent = new Intent(ACTION_OAD_FAIL);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    @Override
    public void onSetRideModeSuccess(int tag) {
        Intent intent = new Intent(ACTION_RIDE_SUCCESS);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    /**
     * Not annotated as an override; it broadcasts BROADCASECALLALL with the slot under "select"
     * and ignores the sent bytes and the device.
     */
    public void onKeyValueSendSuccess(int tag, byte[] value,
                                      BluetoothDevice device) {
        Intent intent = new Intent(BROADCASECALLALL);
        intent.putExtra("select", tag);
        sendBroadcast(intent);
    }

    @Override
    public void onReadProgramState(int tag) {
        Intent intent = new Intent(ACTION_OAD_GETFOM);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    @Override
    public void onSetBrightnessSuccess(int tag) {
        Intent intent = new Intent(ACTION_BRIGHT_SUCCESS);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    @Override
    public void onSetLightColorSuccess(int tag) {
        Intent intent = new Intent(ACTION_COLOR_LIGHT);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    @Override
    public void onSetLightModeSuccess(int tag) {
        Intent intent = new Intent(ACTION_COLOR_MODE);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    @Override
    public void onAjustingOK(int tag) {
        Intent intent = new Intent(ACTION_LEVE_OK);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    @Override
    public void onAjustingRejected(int tag) {
        Intent intent = new Intent(ACTION_LEVE_CANCE);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    @Override
    public void onGasOK(int tag) {
        Intent intent = new Intent(ACTION_GAS_OK);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }
    @Override
    public void onGasRejected(int tag) {
        Intent intent = new Intent(ACTION_GAS_CANCE);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    /**
     * Sent without the slot index, so receivers cannot tell which device rejected the update.
     */
    @Override
    public void onOADRejected(int tag) {
        Intent intent = new Intent(ACTION_OAD_Rejected);
        sendBroadcast(intent);
    }

    /**
     * Per-slot worker threads, indexed by slot and padded with nulls by initRunnables.
     */
    private List<Thread> sendSettingThreadList = new ArrayList<Thread>();
    private List<Thread> checkSendSettingThreadList = new ArrayList<Thread>();
    private List<Thread> warningCheckThreadList = new ArrayList<Thread>();

    /**
     * Replaces the slot's read thread: the old one is interrupted, the stable flag is cleared, and
     * a new thread waits 1 s, reads program state, waits 200 ms, reads device info, waits 200 ms
     * and reads sensors when hVersion contains IES0. An interrupt during any sleep ends the thread
     * before the remaining reads.
     */
    private void startSendSettings(final int tag) {
        stopSendSettings(tag);
        list_preferences.get(tag).saveIsStable(false);
        Log.e("", "------startSendSettings-------");
        sendSettingThreadList.set(tag, new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    application.swDevicesList.get(tag).readProgramState();
                    Thread.sleep(200);
                    application.swDevicesList.get(tag).readDeviceInfo();
                    Thread.sleep(200);
                    if (application.swDevicesList.get(tag).hVersion.contains("IES0")) {
                        application.swDevicesList.get(tag).readSensor();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }));
        sendSettingThreadList.get(tag).start();
    }

    /**
     * Interrupts the slot's read thread if one was ever created; the reference stays in the list,
     * and interrupting a finished thread has no effect.
     */
    public void stopSendSettings(int tag) {
        if (sendSettingThreadList.get(tag) != null) {
            sendSettingThreadList.get(tag).interrupt();
        }
    }

    /**
     * Forwards the power result under "value"; the slot index is not passed on, and the lock
     * callback below does the same.
     */
    @Override
    public void onPowerCarSuccess(int tag, boolean booleanValue) {
        Intent intent = new Intent(ACTION_PowerCarSuccess);
        intent.putExtra("value", booleanValue);
        sendBroadcast(intent);
    }

    @Override
    public void onLockCarSuccess(int tag, boolean booleanValue) {
        Intent intent = new Intent(ACTION_LockCarSuccess);
        intent.putExtra("value", booleanValue);
        sendBroadcast(intent);
    }

    @Override
    public void onSetCruise(int tag) {
        Intent intent = new Intent(ACTION_RIDE_SU);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    @Override
    public void onSetRideSpeedSuccess(int tag) {
        Intent intent = new Intent(ACTION_SPEEDMODE_SUCCESS);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    @Override
    public void onStopRemoteControlSuccess(int tag) {
        Log.i("tag", "stop control sucess :" + tag);
        Intent intent = new Intent(ACTION_CONTROL_STOP_RESULT);
        intent.putExtra(CHOICE, tag);
        sendBroadcast(intent);
    }

    /**
     * Agreed and rejected share ACTION_CONTROL_RESULT and differ only in CONTROL_STATUS.
     */
    @Override
    public void onRemoteControlAgreed(int tag) {
        Log.i("tag", "onRemoteControlAgreed:");
        Intent intent = new Intent(ACTION_CONTROL_RESULT);
        intent.putExtra(CHOICE, tag);
        intent.putExtra(CONTROL_STATUS, 1);
        sendBroadcast(intent);
    }

    @Override
    public void onRemoteControlRejected(int tag) {
        Log.i("tag", "onRemoteControlRejected:");
        Intent intent = new Intent(ACTION_CONTROL_RESULT);
        intent.putExtra(CHOICE, tag);
        intent.putExtra(CONTROL_STATUS, 0);
        sendBroadcast(intent);
    }

    /**
     * Counts calls per slot and broadcasts ACTION_GET_C when the same slot calls three times
     * within 4000 ms of the first. Example: calls at 0, 1500 and 3000 ms fire; calls at 0, 2000
     * and 4500 ms do not, and later calls for that slot keep measuring from 0, so nothing fires
     * until another slot calls or onConnected resets get_c_tag.
     */
    @Override
    public void getC(int tag) {
        if (get_c_tag != tag) {
            get_c_tag = tag;
            b_a = true;
            b_b = false;
            b_c = false;
            startTime = System.currentTimeMillis();
        } else {
            if (b_b == true) {
                b_c = true;
                endTime = System.currentTimeMillis();
            } else {
                b_b = true;
            }

            if (b_a && b_b && b_c) {
                if (endTime - startTime < 4000) {
                    Intent intent = new Intent(ACTION_GET_C);
                    intent.putExtra(CHOICE, tag);
                    sendBroadcast(intent);
                    // Clearing b_a stops further broadcasts for this slot until a new sequence
                    // starts.
                    b_a = false;
                }
            }
        }

    }

    /**
     * Both sensor callbacks send the same action with no slot, so receivers cannot tell them
     * apart.
     */
    @Override
    public void onReadSensorValueSuccess(int tag) {

        Intent intent = new Intent(ACTION_ReadSensorValueSuccess);
        sendBroadcast(intent);
    }

    @Override
    public void onReadSensorValueSuccess_2(int tag) {
        Intent intent = new Intent(ACTION_ReadSensorValueSuccess);
        sendBroadcast(intent);
    }

    private final Receive receive = new Receive();

    /**
     * Handles commands and platform events on the main thread; each branch is chosen by an exact
     * action match.
     */
    class Receive extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            intent.getExtras();
            Log.e(tag, "hehe " + action);
            // Shows the "WOCAOVALUE" string extra in a long toast; this if stands apart from the
            // else-if chain below, so the chain is still checked.
            if (action.equals("ACTION_WOCAOVALUE")) {
                Toast.makeText(MyBleService.this, "读取到传感器数据：" + intent.getStringExtra("WOCAOVALUE"), Toast.LENGTH_LONG).show();

            }

            if (action.equals(ACTION_TOPCUT)) {
                boolean b = intent.getBooleanExtra("cuttop", false);
                if (b == false) {
                    stopForeground(true);
                    SKNotificationManager.cancelAll();
                } else {
                    notication();
                }
            } else if (action.equals(CONNECTIVITY_CHANGE_ACTION)) {
                Log.e("tag", "有网或没网：" + MyStatics.hasNetwork(MyBleService.this));
                if (MyStatics.hasNetwork(MyBleService.this)) {
                    getDeviceType();
                    // Times are in seconds; net_lasttTime starts at 0, so the first online event
                    // always syncs. Example: last 7000 and now 10000 gives 3000 < 3600, so no
                    // sync.
                    net_nowTime = System.currentTimeMillis() / 1000;
                    if (net_nowTime - net_lasttTime >= 60 * 60) {
                        net_lasttTime = net_nowTime;
                        startTongBuFootInfos();
                    }
                }
            } else if (action.equals(MainActivity.EXIT)) {
                // Leaves foreground mode; the service itself keeps running.
                stopForeground();
            } else if (action.equals(ACTION_START)) {
            } else if (action.equals(ACTION_RECONNECT_CHOICE)) {
                int select_choice = intent.getIntExtra(CHOICE, 0);
                reconnetTag(select_choice);
            } else if (action.equals(ACTION_BLESERVICE)) {
                int value = intent.getIntExtra(CHOICE, 0);
                LogUtils.logD(tag, "hehe onReceive value:" + value);
                switch (value) {
                    case 1: {
                        int select = intent.getIntExtra("select", 0);
                        reconnetTag(select);
                    }
                    break;
                    case 2: {
                        int select_disconnec = intent.getIntExtra("select", 0);
                        // Case 2 only cancels the slot's retry chain; it does not disconnect the
                        // device.
                        handler.removeCallbacks(runnable30sList.get(select_disconnec));
                    }
                    break;
                    case 15: {
                        // Case 15 acts only while the app is in the background: it opens
                        // MainActivity in a new task and broadcasts KEY=LOST. Because intent is
                        // reassigned here, the "value" check below reads this new intent and sees
                        // 0.
                        if (!MyStatics.isAppOnForeground(MyBleService.this)) {
                            Log.d(tag, "hehe lostlocation");
                            Intent intent1 = new Intent(MyBleService.this.getBaseContext(), MainActivity.class);
                            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplication().startActivity(intent1);
                            intent = new Intent("com.smartkee.MAINACTIVITY");
                            intent.putExtra("KEY", "LOST");
                            sendBroadcast(intent);
                        }
                    }
                    break;
                    default:
                        break;
                }

                // Checked for every ACTION_BLESERVICE intent, whatever the CHOICE command was.
                if (intent.getIntExtra("value", 0) == 23) {
                    installApk();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Ignored when BLE is unsupported; otherwise the shared enabled flag is refreshed
                // first so the retry runnables see the new state.
                if (canUse) {
                    bluetoothEnabled = mBluetoothAdapter.isEnabled();
                    MyStatics.bluetoothEnabled = bluetoothEnabled;
                    boolean bluflag = false;
                    // Only slots 0 to 2 are considered; if none of them has a saved MAC, nothing
                    // else happens.
                    for (int i = 0; i < 3; i++) {
                        if (!list_preferences.get(i).getBluetoohAddress().equals("")) {
                            bluflag = true;
                            break;
                        }
                    }
                    if (bluflag) {
                        // Bluetooth on: each of the first three slots with a saved MAC is marked
                        // connecting, gets a BluetoothDevice from the MAC when it has none, and is
                        // redrawn; no connect call is made here.
                        if (bluetoothEnabled) {
                            for (int i = 0; i < 3; i++) {
                                if (!list_preferences.get(i).getBluetoohAddress().toString().equals("") && list_preferences.get(i).getBluetoohAddress().toString() != null) {
                                    if (scanManager == null)
                                        scanManager = new SWDeviceScanManager(MyBleService.this);
                                    application.swDevicesList.get(i).setDeviceStatus(SWDevice.DEVICE_STATUS_CONNECTING);
                                    if (application.swDevicesList.get(i).getBluetoothDevice() == null) {
                                        BluetoothDevice device = scanManager.retrieveBluetoothDeviceWithMac(list_preferences.get(i).getBluetoohAddress().toString());
                                        application.swDevicesList.get(i).setBluetoothDevice(device);
                                    }
                                    updateFist(i);
                                }
                            }
                        } else {
                            // Bluetooth off: each of the first three slots holding a device gets
                            // remove(), status 5 and battery -1, and is announced with the slot
                            // under "connectFlag" instead of CHOICE.
                            for (int i = 0; i < 3; i++) {
                                if (application.swDevicesList.get(i).getBluetoothDevice() != null) {
                                    application.swDevicesList.get(i).remove();
                                    application.swDevicesList.get(i).setDeviceStatus(5);
                                    application.swDevicesList.get(i).battery = -1;
                                    Intent intentDisconnect = new Intent(DeviceActivity.ACTION_RefreshImage);
                                    intentDisconnect.putExtra("connectFlag", i);
                                    sendBroadcast(intentDisconnect);
                                    Log.i("tag", "断开线程：" + i);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Seconds since the epoch of the last and the current connectivity-triggered sync.
     */
    long net_lasttTime = 0, net_nowTime = 0;

    /**
     * Created with the service, so runnables posted here run on the main thread; messages get only
     * the default handling.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    void one_way_wain_ring(int tag) {
        Message message = new Message();
        message.what = tag;
        handler.sendMessage(message);

    }

    /**
     * Runs on the handler's thread, syncs only when online and always reposts itself for one hour
     * later (3600000 ms), so offline periods just skip runs.
     */
    Runnable tongbuFootInfosRunnable = new Runnable() {

        @Override
        public void run() {
            if (MyStatics.hasNetwork(MyBleService.this)) {
                Log.e("tag", "检测足迹数据同步");
                startTongBuFootInfos();
            }

            handler.postDelayed(tongbuFootInfosRunnable, 1000 * 60 * 60 * 1);
        }
    };

    /**
     * Shows the service notification and enters the foreground with id 1; tapping it opens
     * MainActivity. FLAG_UPDATE_CURRENT updates an existing PendingIntent with request code 1112
     * instead of making a new one.
     */
    void notication() {
        Notification notification = new Notification(com.kl.ble.R.drawable.ic_launcher, getText(R.string.service_running), System.currentTimeMillis());
        Intent intent = new Intent(MyBleService.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(MyBleService.this, 1112, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(MyBleService.this, getText(com.kl.ble.R.string.app_name), getText(R.string.slogan), pendingIntent);

        startForeground(1, notification);
    }

    /**
     * Loads the footprint rows marked as needing upload and, if there are any, hands them to a
     * background thread; the database read itself runs on the caller's thread.
     */
    void startTongBuFootInfos() {
        if (MyStatics.hasNetwork(MyBleService.this)) {
            if (footInfosList != null)
                footInfosList = new ArrayList<FootInfo>();

            while (MyStatics.dbFreeFlag == false) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            MyStatics.dbFreeFlag = false;
            DBRecord dbRecord = new DBRecord(MyBleService.this);
            dbRecord.open();
            // The field is replaced by the query result, which may be null; the check below covers
            // that.
            footInfosList = dbRecord.getFootInfosByNeedUpdate(MyStatics.userId);
            dbRecord.close();
            MyStatics.dbFreeFlag = true;

            if (footInfosList != null && footInfosList.size() > 0) {
                Log.e("tag", "检测需要足迹数据同步数目" + footInfosList.size());
                threadTongBuFootInfos(footInfosList);
            }
        }
    }

    /**
     * Holds the last query result; threadTongBuFootInfos works on the list passed to it rather
     * than on this field.
     */
    ArrayList<FootInfo> footInfosList = new ArrayList<FootInfo>();

    /**
     * Uploads pending footprints on a new thread. Rows with operate type 1 are sent together as
     * operationType 1 with title, points, times and distance; rows with type 2 are sent as
     * operationType 3 with the start time only. The userId comes from the first row.
     */
    void threadTongBuFootInfos(final ArrayList<FootInfo> footInfosList) {
        Log.e("tag", "footInfo.starttime:" + footInfosList.size());
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean b_add = false;
                boolean b_delete = false;
                JSONArray jsonArray2 = new JSONArray();
                JSONArray json_Array = new JSONArray();


                try {
                    for (int i = 0; i < footInfosList.size(); i++) {
                        if (footInfosList.get(i).getOperateType() == 1) {
                            b_add = true;
                            JSONObject jsonObject2 = new JSONObject();
                            jsonObject2.put("title", footInfosList.get(i).getTitle());
                            jsonObject2.put("points", footInfosList.get(i).getLatLngString());
                            jsonObject2.put("startTime", footInfosList.get(i).getStartTime());
                            jsonObject2.put("endTime", footInfosList.get(i).getEndTime());
                            jsonObject2.put("distance", footInfosList.get(i).getTotalDistance());
                            jsonArray2.put(jsonObject2);
                        } else if (footInfosList.get(i).getOperateType() == 2) {
                            b_delete = true;
                            JSONObject jsonObject3 = new JSONObject();
                            jsonObject3.put("startTime", footInfosList.get(i).getStartTime());
                            json_Array.put(jsonObject3);
                        }
                    }
                    if (b_add) {
                        JSONObject param_add = new JSONObject();
                        param_add.put("operationType", 1);
                        param_add.put("userId", footInfosList.get(0).getUserId());
                        param_add.put("Footprints", jsonArray2);
                        Log.e("tag", "time:" + param_add.toString());


                        JSONObject resultObject_add = MyStatics.doPost(param_add, "footprint", "requestString", 0);
                        Log.i("tag", "resultObject.getInt:" + resultObject_add.toString());
                        // An err of 1 or more counts as success: uploaded rows get their flag set
                        // to 0 through updateFootTotalInfosById so they are not sent again; on
                        // failure the rows stay pending for the next sync.
                        if (resultObject_add.getInt("err") >= 1) {
                            Log.e("tag", "\u59ab\ufffd\u5a34\u5b2e\u6e36\u7455\u4f7d\u51bb\u6769\u89c4\u669f\u93b9\ue1bc\u6093\u59dd\u30e6\u579a\u9354\ufffd");
                            while (MyStatics.dbFreeFlag == false) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e3) {
                                    e3.printStackTrace();
                                }
                            }
                            MyStatics.dbFreeFlag = false;
                            DBRecord dbRecord = new DBRecord(MyBleService.this);
                            dbRecord.open();
                            for (int i = 0; i < footInfosList.size(); i++) {
                                if (footInfosList.get(i).getOperateType() == 1) {
                                    dbRecord.updateFootTotalInfosById(footInfosList.get(i).getId(), 0);
                                }
                            }
                            dbRecord.close();
                            MyStatics.dbFreeFlag = true;
                        } else {
                            Log.e("tag", "\u59ab\ufffd\u5a34\u5b2e\u6e36\u7455\u4f7d\u51bb\u6769\u89c4\u669f\u93b9\ue1bc\u6093\u59dd\u30e5\u3051\u7490\ufffd");
                        }
                    }
                    if (b_delete) {
                        JSONObject param_detele = new JSONObject();
                        param_detele.put("operationType", 3);
                        param_detele.put("userId", footInfosList.get(0).getUserId());
                        param_detele.put("Footprints", json_Array);
                        Log.e("tag", "time:" + param_detele.toString());

                        JSONObject resultObject_detele = MyStatics.doPost(param_detele, "footprint", "requestString", 0);
                        Log.i("tag", "resultObject.getInt:" + resultObject_detele.toString());
                        // On success the deleted footprints are also removed locally by id;
                        // otherwise they stay for the next run.
                        if (resultObject_detele.getInt("err") >= 1) {
                            Log.e("tag", "\u59ab\ufffd\u5a34\u5b2e\u6e36\u7455\u4f7d\u51bb\u6769\u89c4\u669f\u93b9\ue1bc\u6093\u59dd\u30e6\u579a\u9354\ufffd");
                            while (MyStatics.dbFreeFlag == false) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e3) {
                                    e3.printStackTrace();
                                }
                            }
                            MyStatics.dbFreeFlag = false;
                            DBRecord dbRecord = new DBRecord(MyBleService.this);
                            dbRecord.open();
                            for (int i = 0; i < footInfosList.size(); i++) {
                                if (footInfosList.get(i).getOperateType() == 2) {
                                    dbRecord.delectFootTotalInfosById(footInfosList.get(i).getId());
                                }
                            }
                            dbRecord.close();
                            MyStatics.dbFreeFlag = true;
                        } else {
                            Log.e("tag", "检测需要足迹数据同步失败");
                        }
                    }

                } catch (JSONException e) {
                    // A JSONException ends the whole upload, including the delete request if it
                    // has not been sent yet.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Downloads the user's footprints with operationType 2 on a new thread and, when err is not 0
     * and items is non-empty, inserts each one as a FootInfo with operate type 0. A missing key in
     * any item throws, and then nothing is inserted.
     */
    void thread(final int user_Id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject param = new JSONObject();
                    param.put("operationType", 2);
                    param.put("userId", user_Id);
                    JSONObject resultObject = MyStatics.doPost(param, "footprint", "requestString", 0);
                    Log.i("tag2", resultObject.toString());
                    if (resultObject.getInt("err") != 0) {
                        JSONArray jsonArray_1 = resultObject.getJSONArray("items");
                        if (jsonArray_1 == null || jsonArray_1.length() == 0) {
                            return;
                        }
                        ArrayList<FootInfo> footInfosList = new ArrayList<FootInfo>();
                        for (int i = 0; i < jsonArray_1.length(); i++) {
                            JSONObject jo = (JSONObject) jsonArray_1.opt(i);
                            String latLngString = jo.getString("points");
                            String title = jo.getString("title");
                            long startTime = jo.getLong("startTime");
                            long endTime = jo.getLong("endTime");
                            int totalDistance = jo.getInt("distance");
                            FootInfo footInfo = new FootInfo(user_Id, title, startTime, endTime, totalDistance, latLngString, 0);
                            footInfosList.add(footInfo);
                        }
                        if (footInfosList != null && footInfosList.size() > 0) {
                            while (MyStatics.dbFreeFlag == false) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            MyStatics.dbFreeFlag = false;
                            DBRecord db = new DBRecord(MyBleService.this.getApplicationContext());
                            db.open();
                            for (int i = 0; i < footInfosList.size(); i++) {
                                db.insertFootTotalTInfos(footInfosList.get(i));
                            }
                            db.close();
                            MyStatics.dbFreeFlag = true;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the app-wide distance and user id to getRank on a new thread; on err 1 it stores the
     * two rank values and replaces the local total with the server's TotalDistance.
     */
    Runnable TongBuToService = new Runnable() {

        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject param = new JSONObject();
                        param.put("Distance", mySharedPreferences.getAllWays());
                        param.put("userId", MyStatics.userId);

                        JSONObject resultObject = MyStatics.doPost(param, "getRank", "requestString", 0);

                        if (resultObject.getInt("err") == 1) {
                            mySharedPreferences.saveRankNum(resultObject.getInt("rank1"));
                            mySharedPreferences.saverankString(resultObject.getString("rank2"));
                            mySharedPreferences.saveAllWays(resultObject.getInt("TotalDistance"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        }
    };

    /**
     * Compares Build.BRAND, lowercased, with one fixed brand name for an exact match.
     */
    boolean CheckIsSamsung() {
        String brand = Build.BRAND;
        if (brand.toLowerCase().equals("samsung")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null until the first onCreate; afterwards the most recently created service.
     */
    public static MyBleService getInstance() {
        return myBleService;
    }

    /**
     * Required by the scan manager; every scan result is ignored.
     */
    private DeviceScanCallBack callBack = new DeviceScanCallBack() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        }
    };

    /**
     * Opens the package installer for the APK named after the app under /sdcard/; when that file
     * is absent it cancels notification 6 and does nothing else.
     */
    private void installApk() {
        File apkfile = new File("/sdcard/" + getString(com.kl.ble.R.string.app_name) + ".apk");
        if (!apkfile.exists()) {
            SKNotificationManager.cancelNofication(6);
            return;
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        startActivity(i);
    }

    List<BluetoothDevice> devicelist = new ArrayList<BluetoothDevice>();

    void getDeviceType() {

    }

    /**
     * Replaces the stored simple-type table: existing rows are deleted when the getter returns
     * non-null, then each entry of infos is inserted, so an empty list leaves the table empty. It
     * uses the same flag hand-off with 20 ms sleeps.
     */
    void saveDeviceSimpleType(ArrayList<DeviceTypeSimpleInfo> infos) {
        while (MyStatics.dbFreeFlag == false) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        MyStatics.dbFreeFlag = false;
        DBRecord dbRecord = new DBRecord(MyBleService.this);
        dbRecord.open();
        if (dbRecord.getDeviceTypeSimpleInfos() != null) {
            dbRecord.deleteDeviceSimpleInfo();
        }
        for (int i = 0; i < infos.size(); i++) {
            dbRecord.insertDeviceSimpleInfo(infos.get(i));
        }
        dbRecord.close();
        MyStatics.dbFreeFlag = true;
    }

    /**
     * The auto-calibration callbacks below forward only the event, or the boolean result under
     * "value" for auto zero, without the slot index.
     */
    @Override
    public void onAutoSensitivitySuccess(int tag) {
        Intent intent = new Intent(ACTION_AutoSensitivitySuccess);
        sendBroadcast(intent);
    }

    @Override
    public void onAutoHardnessSuccess(int tag) {
        Intent intent = new Intent(ACTION_AutoHardnessSuccess);
        sendBroadcast(intent);
    }

    @Override
    public void onAutoZeroSuccess(int tag, boolean value) {
        Intent intent = new Intent(ACTION_AutoZeroSuccess);
        intent.putExtra("value", value);
        sendBroadcast(intent);
    }

    @Override
    public void onAutoZeroFailed(int tag, boolean value) {
        Intent intent = new Intent(ACTION_AutoZeroFailed);
        intent.putExtra("value", value);
        sendBroadcast(intent);
    }

    /**
     * The set callbacks pass the int value they receive under "value", again without the slot
     * index.
     */
    @Override
    public void onSetSensitivitySuccess(int tag,int value) {
        Intent intent = new Intent(ACTION_SetSensitivitySuccess);
        intent.putExtra("value", value);
        sendBroadcast(intent);
    }

    @Override
    public void onSetHardnessSuccess(int tag,int value) {
        Intent intent = new Intent(ACTION_SetHardnessSuccess);
        intent.putExtra("value", value);
        sendBroadcast(intent);
    }

    @Override
    public void onSetZeroSuccess(int tag,int value) {
        Intent intent = new Intent(ACTION_SetZeroSuccess);
        intent.putExtra("value", value);
        sendBroadcast(intent);
    }
}
