/*
 * Lets the user pick a mode for one device from the application's device list, chosen by the index
 * given in the launching intent. Each button sends the matching command to that device and closes
 * the screen with a slide transition. A broadcast receiver is registered in onCreate and
 * unregistered in onDestroy. It passes gas results for this device index to a handler as message 1
 * or 2, and the handler takes no action on either.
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

public class DeviceThird2Activity extends BaseActivity implements
		View.OnClickListener {
	RelativeLayout re_Layout_back;
	Button btn_center, btn_left, btn_right;
	MApplication application;
	SwDeviceNew device;
	TextView tv_caution;
	View image_chang;
	TextView tv_p;
	float one_d;
	float density;
	int select_choice = 0;

	int i = 0;
	int get_choivce = -1;
	String action = "";
	/**
	 * Broadcasts are ignored unless their CHOICE extra equals select_choice. A missing extra reads
	 * as -1, so such broadcasts never match a valid list index.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			get_choivce = intent.getIntExtra(MyBleService.CHOICE, -1);
			action = intent.getAction();
			if ((get_choivce == select_choice)) {
				// action cannot be null here because the filter only admits the three named
				// actions.
				if (action.equals("com.pelvivo.fastwheel.gas_ok")) {

					handler.sendEmptyMessage(1);
				} else if (action.equals("com.pelvivo.fastwheel.gas_cancer")) {

					handler.sendEmptyMessage(2);
				} else if (action
						.equals("com.pelvivo.fastwheel.ACTION_DISCONNECTED")) {

				}
			}
		}
	};

	Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:

				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_third);
		application = (MApplication) getApplication();
		init();
		regist();
	}

	IntentFilter filter;

	void regist() {
		filter = new IntentFilter();
		filter.addAction("com.pelvivo.fastwheel.gas_cancer");
		filter.addAction("com.pelvivo.fastwheel.gas_ok");
		filter.addAction("com.pelvivo.fastwheel.ACTION_DISCONNECTED");
		registerReceiver(receiver, filter);
	}

	void init() {
		tv_p = (TextView) findViewById(R.id.tv_leve_p);
		tv_caution = (TextView) findViewById(R.id.tv_leve_caution);
		image_chang = findViewById(R.id.image_leve_chage);
		re_Layout_back = (RelativeLayout) findViewById(R.id.device_leve_back);
		re_Layout_back.setOnClickListener(this);
		btn_left = (Button) findViewById(R.id.leve_left);
		btn_center = (Button) findViewById(R.id.gas_center);
		btn_right = (Button) findViewById(R.id.leve_right);

		// Scales the screen density by 1.2. For example, a density of 2.0 gives 2.4, so setPro(50)
		// makes the view 240 px wide and 120 px tall.
		density = getResources().getDisplayMetrics().density * 120f / 100;

		// Falls back to index 0 when the extra is absent. The get call below throws if the index
		// is outside swDevicesList.
		select_choice = getIntent().getIntExtra(MyBleService.CHOICE, 0);
		device = application.swDevicesList.get(select_choice);
		btn_left.setOnClickListener(this);
		btn_center.setOnClickListener(this);
		btn_right.setOnClickListener(this);
	}

	void setPro(int progress) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image_chang
				.getLayoutParams();
		// The width stays at 100 scaled units, and only the height follows progress.
		params.width = (int) (100f * density);
		params.height = (int) (progress * density);
		image_chang.setLayoutParams(params);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.device_leve_back:
			onBackPressed();
			break;
		case R.id.leve_left:
			// The left choice sets sandang to true, while the right choice sets it to false; these
			// flags record which of the two modes was last sent.
			device.setThirdMode2();
			device.sandang = true;
			onBackPressed();
			break;
		case R.id.gas_center:
			// Starting gas leaves sandang unchanged.
			device.sendGasStart();
			onBackPressed();
			break;
		case R.id.leve_right:
			device.setThirdMode3();
			device.sandang = false;
			onBackPressed();
			break;
		default:
			break;
		}
	}

	void showCantionDialog(String content) {

		final MyDialog myDialog = new MyDialog(DeviceThird2Activity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(content);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}

	/**
	 * Unlike showCantionDialog, pressing OK here also broadcasts DEVICEINFOSEXITT and finishes
	 * this screen before applying the slide transition.
	 */
	void showLeveSucess(String content) {

		final MyDialog myDialog = new MyDialog(DeviceThird2Activity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(content);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				Intent intent = new Intent(DeviceInfosActivity.DEVICEINFOSEXITT);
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
		// overridePendingTransition must come right after finish so the slide animation replaces
		// the default exit.
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreate, so the receiver does not outlive the
		// activity.
		unregisterReceiver(receiver);

	}

}
