/*
 * Guides one device through a two-stage command exchange. The centre button sends the
 * adjusting-start command. A leve_ok broadcast for this device swaps in the left button, which
 * sends the adjusting-OK command and fills a bar for about five seconds before a success dialog
 * appears. A leve_cancer broadcast shows a caution dialog instead. Broadcasts reach the views only
 * through the main-thread handler, and the bar state lives in propgress. init runs before regist
 * so that select_choice holds the intent's index before any broadcast is compared with it.
 */
package com.pelvivo.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.fastwheel.BaseActivity;
import com.pelvivo.fastwheel.MApplication;
import com.pelvivo.fastwheel.R;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.view.MyDialog;

public class DeviceLeveActivity extends BaseActivity implements View.OnClickListener {
    TextView tv_p, tv_caution;
    SwDeviceNew device;
    MApplication application;
    View image_chang;
    float density, one_d;
    RelativeLayout re_Layout_back;
    Button btn_left, btn_right, btn_center;
    
    /**
     * Index into application.swDevicesList, also used to filter broadcasts by their choice extra.
     */
    int select_choice = 0, i = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_leve);
        application = (MApplication) getApplication();
        init();
        regist();
    }

    IntentFilter filter;

    void regist() {
        filter = new IntentFilter();
        filter.addAction("com.pelvivo.fastwheel.leve_cancer");
        filter.addAction("com.pelvivo.fastwheel.leve_ok");
        filter.addAction("com.pelvivo.fastwheel.ACTION_DISCONNECTED");
        registerReceiver(receiver, filter);
    }
    /**
     * Last choice extra seen by the receiver; -1 when a broadcast carries none.
     */
    int get_choivce = -1;

    String action = "";
    /**
     * Translates the two outcome actions into handler messages 1 and 2.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // -1 from a missing extra never equals a valid list index, so such broadcasts are
            // dropped.
            get_choivce = arg1.getIntExtra(MyBleService.CHOICE, -1);
            action = arg1.getAction();
            if (get_choivce == select_choice) {
                if (action.equals("com.pelvivo.fastwheel.leve_ok")) {
                    handler.sendEmptyMessage(1);
                }

                else if (action.equals("com.pelvivo.fastwheel.leve_cancer")) {
                    handler.sendEmptyMessage(2);
                } else if (action
                        .equals("com.pelvivo.fastwheel.ACTION_DISCONNECTED")) {

                }
            }

        }
    };

    /**
     * Created during construction on the main thread, so messages are handled where views may be
     * changed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // Success reply: the caution text changes and the left button replaces the centre one.
            case 1:
                tv_caution
                        .setText(getString(R.string.device_leve_caution2));
                btn_center.setVisibility(View.GONE);
                btn_left.setVisibility(View.VISIBLE);
                break;
            // Failure reply: a non-cancelable caution dialog with a single OK that only dismisses
            // it.
            case 2:

                String str = getString(
                        R.string.device_leve_no_use).toString();
                showCantionDialog(str);
                break;

            }
        };
    };

    void init() {
        tv_p = (TextView) findViewById(R.id.tv_leve_p);
        tv_caution = (TextView) findViewById(R.id.tv_leve_caution);
        image_chang = findViewById(R.id.image_leve_chage);
        re_Layout_back = (RelativeLayout) findViewById(R.id.device_leve_back);
        re_Layout_back.setOnClickListener(this);
        btn_left = (Button) findViewById(R.id.leve_left);
        btn_center = (Button) findViewById(R.id.leve_center);
        btn_right = (Button) findViewById(R.id.leve_right);
        // Pixels per bar step: display density times 1.2, e.g. density 3.0 gives 3.6.
        density = getResources().getDisplayMetrics().density * 120 / 100;
        // A missing extra means index 0, so the device list must hold at least one entry.
        select_choice = getIntent().getIntExtra(MyBleService.CHOICE, 0);
        device = application.swDevicesList.get(select_choice);
        btn_left.setOnClickListener(this);
        btn_center.setOnClickListener(this);
        btn_right.setOnClickListener(this);

    }

    /**
     * Current bar step, advanced by runnable_bar and drawn by setPro.
     */
    int propgress = 0;
    Runnable runnable_bar = new Runnable() {

        @Override
        public void run() {
            // One step every 50 ms: 100 steps take about 5 s, and the next run, at 100, ends the
            // cycle.
            if (propgress >= 0 && propgress < 100) {
                propgress++;
                setPro(propgress);
                handler.postDelayed(runnable_bar, 50);
            } else {
                // Cleared first so the bar starts empty on any later run.
                propgress = 0;
                String str = getString(R.string.device_leve_sucess)
                        .toString();
                showLeveSucess(str);
            }
        }
    };

    void setPro(int pro) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image_chang
                .getLayoutParams();
        params.width = (int) (100 * density);
        // Height is the step times the scale, e.g. step 100 at 3.6 gives 360 px, against a fixed
        // width of 360 px.
        params.height = (int) (pro * density);
        image_chang.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.device_leve_back:
            onBackPressed();
            break;
        case R.id.leve_center:
            device.sendAjustingStart();
            break;
        case R.id.leve_right:
            onBackPressed();
            break;
        // Both side buttons are disabled during the fill. removeCallbacks before post keeps a
        // single pending step if this runs again.
        case R.id.leve_left:
            device.sendAjustingOK();
            btn_right.setEnabled(false);
            btn_left.setEnabled(false);
            handler.removeCallbacks(runnable_bar);
            handler.post(runnable_bar);
            break;
        }
    }

    void showCantionDialog(String s) {
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(R.string.caution);
        myDialog.setContent(s);
        myDialog.setLeftButtonText(getText(R.string.ok));
        myDialog.setCancelable(false);
        myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                myDialog.dismiss();
            }
        });
        myDialog.show();
    }

    /**
     * Not cancelable; OK broadcasts DEVICEINFOSEXITT and then closes this screen with the exit
     * animation.
     */
    void showLeveSucess(String s) {
        final MyDialog myDialog = new MyDialog(this);
        myDialog.setTitle(R.string.caution);
        myDialog.setContent(s);
        myDialog.setLeftButtonText(getText(R.string.ok));
        myDialog.setCancelable(false);
        myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                myDialog.dismiss();
                Intent intent = new Intent(
                        DeviceInfosActivity.DEVICEINFOSEXITT);
                sendBroadcast(intent);
                finish();
                overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
            }
        });
        myDialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
    }

    /**
     * Unregisters the receiver from regist and removes any pending bar step so no dialog opens
     * after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        handler.removeCallbacks(runnable_bar);
    }
}
