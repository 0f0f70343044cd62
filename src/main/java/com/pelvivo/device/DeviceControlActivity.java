/*
 * Drives one wheel device from a remote-control screen. The index in the launching intent picks
 * the device from the application's device list. A 700 ms loop asks the device for live data, and
 * a 150 ms loop sends it the joystick position and the chosen speed. The joystick popup's drag
 * listener and the speed seek bar write shared fields (top_progress, right_progress, speed_load)
 * that the send loop reads. A broadcast receiver turns dynamic-info broadcasts into whole and
 * fractional speed digits. Both loops run on one main-thread handler and are cancelled in
 * onDestroy, where the receiver is also unregistered.
 */
package com.pelvivo.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.fastwheel.BaseActivity;
import com.pelvivo.fastwheel.MApplication;
import com.pelvivo.fastwheel.R;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.DragView;
import com.pelvivo.view.MylineSeekBar;
import com.pelvivo.view.PicPopupWindow2;
import com.pelvivo.view.SpeedPicPopupWindow;

public class DeviceControlActivity extends BaseActivity {
    
    DragView dragview;
    MylineSeekBar button;
    RelativeLayout relativeLayout;
    RelativeLayout r1;
    TextView tv_forword, tv_right, tv_num, tv_minNum;
    MApplication application;
    SwDeviceNew device;
    /**
     * Index into application.swDevicesList, also compared with the choice extra of each broadcast
     * so that only this device's readings update the screen.
     */
    int select_tag = 0;
    int width = 0;
    float density = 0;
    float pwidth = 0;
    /**
     * Joystick offsets written only by the drag listener in show2 and read by runnable every 150
     * ms; both drop to 0 when a drag ends, so the next send commands no movement.
     */
    float top_progress = 0;
    float right_progress = 0;
    String action;
    ProgressBar progressBar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);
        application = (MApplication) getApplication();
        select_tag = getIntent().getIntExtra(MyBleService.CHOICE, 0);
        // A missing extra defaults to index 0, so this get needs a non-empty device list.
        device = application.swDevicesList.get(select_tag);
        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks or unregistering throws.
        registerReceiver(receiver, new IntentFilter(
                "com.pelvivo.fastwheel.ReadDynamicInfo"));
        init();
        
    }
    
    public void back(View v) {
        handler.removeCallbacks(runnable);
        sendBroadcast();
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
        
    }
    
    void init() {
        r1 = (RelativeLayout) findViewById(R.id.r1);
        tv_num = (TextView) findViewById(R.id.tv_num);
        tv_minNum = (TextView) findViewById(R.id.tv_num2);
        density = getResources().getDisplayMetrics().density;
        width = getWindowManager().getDefaultDisplay().getWidth();
        relativeLayout = (RelativeLayout) findViewById(R.id.relate_control);
        // Screen width minus a 40 dp margin in pixels, e.g. 1080 px at density 3 gives 1080 - 120
        // = 960; it is passed as both sides of the seek bar's parent.
        pwidth = getWindowManager().getDefaultDisplay().getWidth() - 40
                * density;
        // The read loop starts at once and the send loop after 200 ms. The popups are built after
        // 100 ms, so the first sends carry zero offsets and a speed_load of 0.
        handler.post(startReadDynamicRunnable);
        handler.postDelayed(runnable, 200);
        handler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                show2();
            }
        }, 100);
    }
    
    private void show2() {
        SpeedPicPopupWindow speedPicPopupWindow = new SpeedPicPopupWindow(this);
        speedPicPopupWindow
                .showAsDropDown(findViewById(R.id.ri));
        // dragview exists only once this popup is shown, which is why the listener is attached
        // here and not in init.
        dragview = speedPicPopupWindow.getDragview();
        dragview.setParentWidthAndHeightByDP(250, 250);
        dragview.setOnDragListener(new DragView.OnDragListener() {
            
            @Override
            public void onDragEnd() {
                dragview.resetCenter();
                top_progress = 0;
                right_progress = 0;
            }
            
            @Override
            public void onDragBegin() {
                
            }
            
            @Override
            public void onDraging(float topProgress, float rightProgress) {
                top_progress = topProgress;
                right_progress = rightProgress;
            }
        });
        
        PicPopupWindow2 picPopupWindow2 = new PicPopupWindow2(this);
        picPopupWindow2.showAsDropDown(findViewById(R.id.ri2));
        
        progressBar = picPopupWindow2.getProgressBar();
        
        button = picPopupWindow2.getSeekBar();
        button.setTextColor(getResources().getColor(R.color.item_white));
        // Matches a speed_load of 0: 3.0 plus getResult(0) is 3.0.
        button.setText("3.0km/h");
        button.setParentWidthAndHeightByDP(pwidth, pwidth);
        
        button.setOnDragListener(new MylineSeekBar.OnDragLineListener() {
            
            @Override
            public void onDragEnd() {
            }
            
            @Override
            public void onDragBegin() {
            }
            
            @Override
            public void onDraging(float topProgress, float rightProgress) {
                Log.e("tag", "topProgress:" + topProgress + " rightProgress:"
                        + rightProgress);
                
                // For rightProgress 0.5 the step is 50 and getResult(50) = 2.0, so the label shows
                // 5.0 km/h. The same step goes to speed_load and the progress bar, so the label,
                // the bar and the sent value stay in step.
                double s = 3.0 + getResult((int) (rightProgress * 100));
                // Formats with the default locale, so the decimal separator may be a comma.
                String s_s = String.format("%.1f", s);
                speed_load = (int) (rightProgress * 100);
                button.setText(s_s + "km/h");
                progressBar.setProgress((int) (rightProgress * 100));
            }
        });
    }
    
    /**
     * Linear scale of 0.04 km/h per step: 100 steps add 4.0.
     */
    float getResult(int s) {
        
        return (float) (0.04 * s);
    }
    
    /**
     * Reschedules itself every 700 ms for as long as it is not removed. While the device is
     * disconnected it only reschedules, so reading resumes once the device reconnects.
     */
    Runnable startReadDynamicRunnable = new Runnable() {
        
        @Override
        public void run() {
            if (device.isConnected()) {
                if (device.getBluetoothDevice() != null) {
                    Log.e("tag", "读取动态数值;;;;device不为空");
                }
                device.readDynamicInfo();
                Log.e("tag", "读取动态数值");
            }
            handler.postDelayed(startReadDynamicRunnable, 700);
        }
    };
    
    /**
     * Stops both loops and sends the device-info broadcast before finishing.
     */
    @Override
    public void onBackPressed() {
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(startReadDynamicRunnable);
        sendBroadcast();
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
        
    }
    
    int get_select = -1;
    
    /**
     * Registered receivers run on the main thread, so speed and the TextViews can be written here
     * directly.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            action = arg1.getAction();
            // A missing extra yields -1, which never equals a valid list index, so such broadcasts
            // are ignored.
            get_select = arg1.getIntExtra("choice", -1);
            if (action.equals("com.pelvivo.fastwheel.ReadDynamicInfo")) {
                if (get_select == select_tag) {
                    // raw value is 16-bit; large values wrap around to negative
                    if (device.speed > 20000) {
                        // Worked example: raw 65036 is above 20000, so 65036 - 65536 (1024 << 6) =
                        // -500 is passed on.
                        speed = MyStatics
                                .getSpeedTwo(device.speed - (1024 << 6));
                    } else {
                        speed = MyStatics.getSpeedTwo(device.speed);
                    }
                    
                    // Double.toString gives, e.g., "12.5", which splits into "12" and "5", or
                    // "12.0", which splits into "12" and "0". A string without exactly one dot
                    // leaves the display unchanged.
                    String s = speed + "";
                    String str[] = s.split("\\.");
                    if (str != null && str.length == 2) {
                        if (tv_num != null) {
                            Log.e("", "  null null");
                            tv_num.setText(str[0]);
                            tv_minNum.setText(str[1]);
                        }
                        
                    }
                }
            }
        }
    };
    
    Handler handler = new Handler();
    double speed = 0;
    /**
     * Last seek-bar step, sent on every tick; it keeps its value after the seek-bar drag ends.
     */
    double speed_load = 0;
    
    Runnable runnable = new Runnable() {
        
        @Override
        public void run() {
            // Fractions become whole percentages, e.g. top_progress 0.37 sends 37. The cast
            // truncates toward zero, so -0.379 sends -37.
            device.sendRemoteControlCMD((int) (top_progress * 100),
                    (int) (right_progress * 100), (int) speed_load);
            // Keeps repeating until removeCallbacks(runnable) in back, onBackPressed or onDestroy.
            handler.postDelayed(runnable, 150);
            
        }
    };
    
    /**
     * The intent carries no extras, only the DEVICEINFOSControl action.
     */
    void sendBroadcast() {
        Intent intent = new Intent(DeviceInfosActivity.DEVICEINFOSControl);
        sendBroadcast(intent);
    }
    
    /**
     * Stops both loops so neither touches device after the activity is gone, then drops the
     * receiver registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(startReadDynamicRunnable);
        unregisterReceiver(receiver);
    }
    
}
