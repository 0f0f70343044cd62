/*
 * Shows a two-option radio screen for one device, picked from the application's device list by the
 * index passed in the launch intent. Choosing an option while that device reports connected and
 * the mode is 4 stores the choice in preferences and queues a check task on the shared handler.
 * Choosing one while the device is not connected shows a caution dialog whose button closes the
 * screen. The same handler runs the dotted progress ticker and the failure dialog for message 3.
 * onPause removes the pending tasks and broadcasts a command to the BLE service for this device
 * index.
 */
package com.pelvivo.device;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvivo.fastwheel.BaseActivity;
import com.pelvivo.fastwheel.MApplication;
import com.pelvivo.fastwheel.R;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.view.MyDialog;

public class DeviceThirdActivity extends BaseActivity implements
		View.OnClickListener {

	RelativeLayout re_Layout_back;
	Button btn_center;

	MApplication application;
	SwDeviceNew device;

	TextView tv_caution;
	View image_chang;
	float one_d;
	float density;
	/**
	 * Index into the application's device list; it stays 0 until init reads the launch intent.
	 */
	int select_choice = 0;

	RadioGroup radioGroup;
	RadioButton radio_top, radio_down;
	int modeType = 0;
	Dialog dialog, dialog_fail;
	IntentFilter filter;
	boolean isContral = false;
	boolean is_control_stop = false;
	int i = 0;
	boolean isOnresume;

	Runnable checkConnectRunnable = new Runnable() {

		@Override
		public void run() {
			// Works as a timeout: it removes itself and the self-reposting dot ticker so that
			// neither keeps running.
			stopProgressBar();

		}
	};

	Runnable checkThirdRunnable = new Runnable() {

		@Override
		public void run() {

		}
	};

	MySharedPreferences mySharedPreferences, allMySharedPreferences;
	double speed = 0, speed_new = 0;
	MyDialog myDialog = null;
	/**
	 * Created with the activity, so it runs on the main thread. Message code 3 opens the failure
	 * dialog, and every other code is ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				showGetInfoFail();
				break;
			}
		};
	};

	String action = "";
	int get_select = -1;

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			action = intent.getAction();
			// A missing extra gives -1, which can never equal a list index, so such broadcasts are
			// not treated as being for this device.
			get_select = intent.getIntExtra("choice", -1);

			if (action.equals("com.pelvivo.fastwheel.RIDE_SU")) {
				if (get_select != select_choice) {

				} else {
					// The pending check is dropped only when the broadcast names the same device
					// index as this screen.
					handler.removeCallbacks(checkThirdRunnable);

				}

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_there);
		application = (MApplication) getApplication();
		// init must run first: init_view attaches its listener to the radioGroup that init looks
		// up. init in turn needs application, which is assigned just above, for the device lookup.
		init();
		init_view();
		allMySharedPreferences = MySharedPreferences.getInstance(this);
		device = application.swDevicesList.get(select_choice);

	}

	void init_view() {

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_top:
					if (device.isConnected()) {
						if (modeType == 4) {
							mySharedPreferences.saveThirdOpen(true);
							// Removing the task before posting it keeps at most one copy of the
							// check queued when the user toggles quickly.
							handler.removeCallbacks(checkThirdRunnable);
							handler.post(checkThirdRunnable);
						}

					} else {
						showUnConnectDiage(getString(R.string.device_un_connect)
								.toString());
					}

					break;
				case R.id.radio_down:
					if (device.isConnected()) {

						if (modeType == 4) {
							mySharedPreferences.saveThirdOpen(false);
							handler.removeCallbacks(checkThirdRunnable);
							handler.post(checkThirdRunnable);
						}
					} else {
						showUnConnectDiage(getString(R.string.device_un_connect)
								.toString());
					}
					break;

				default:
					break;
				}
			}
		});

	}

	void init() {
		tv_caution = (TextView) findViewById(R.id.tv_leve_caution);
		re_Layout_back = (RelativeLayout) findViewById(R.id.device_leve_back);
		re_Layout_back.setOnClickListener(this);

		// Scales the display density by 1.2, for example 2.0 becomes 2.4.
		density = getResources().getDisplayMetrics().density * 120f / 100;
		// With no extra, the index falls back to 0, the first device in the list.
		select_choice = getIntent().getIntExtra(MyBleService.CHOICE, 0);

		radioGroup = (RadioGroup) findViewById(R.id.radio_group);
		device = application.swDevicesList.get(select_choice);

		radio_top = (RadioButton) findViewById(R.id.radio_top);
		radio_down = (RadioButton) findViewById(R.id.radio_down);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.device_leve_back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	void showCantionDialog(String content) {
		final MyDialog myDialog = new MyDialog(DeviceThirdActivity.this);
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

	void showUnConnectDiage(String content) {

		// Cancels an earlier dialog so repeated picks while disconnected do not stack dialogs. The
		// OK listener reads this field, so it always acts on the newest dialog.
		if (myDialog != null) {
			myDialog.cancel();
		}

		myDialog = new MyDialog(DeviceThirdActivity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(content);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				myDialog.dismiss();
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();

	}

	void showLeveSucess(String content) {
		final MyDialog myDialog = new MyDialog(DeviceThirdActivity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(content);
		myDialog.setLeftButtonText(getText(R.string.ok));
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				// Sends the exit action defined by DeviceInfosActivity before closing, then slides
				// this screen out to the right.
				Intent intent = new Intent(DeviceInfosActivity.DEVICEINFOSEXITT);
				sendBroadcast(intent);
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);

			}
		});
		myDialog.show();
	}

	void showGetInfoFail() {
		// Same one-at-a-time rule as the disconnect dialog: any previous failure dialog is
		// cancelled first.
		if (dialog_fail != null) {
			dialog_fail.cancel();
		}
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_get_info_fail, null);

		dialog_fail = new Dialog(this, R.style.MyDialog);
		dialog_fail.setContentView(view);
		// The button lookup can follow show() because it searches the view inflated above, not the
		// window.
		dialog_fail.show();

		Button btn_ok = (Button) view.findViewById(R.id.button_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog_fail.dismiss();

			}
		});

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Called after finish so that leaving the screen uses the left/right slide animation.
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	void disReconnect() {
		// Sends code 2 under the CHOICE key, with this screen's device index as "select", so the
		// service knows which device the command is for.
		Intent intent = new Intent("com.pelvivo.fastwheel.bleservice");
		intent.putExtra(MyBleService.CHOICE, 2);
		intent.putExtra("select", select_choice);
		sendBroadcast(intent);
	}

	void stopProgressBar() {
		// Both tasks must be removed here because the ticker reposts itself and would otherwise
		// run indefinitely.
		handler.removeCallbacks(progress_dialog_runnable);
		handler.removeCallbacks(checkConnectRunnable);
	}

	String dialog_sString = "";
	Runnable progress_dialog_runnable = new Runnable() {
		@Override
		public void run() {
			// Grows the string one dot per tick up to six dots and then restarts at one: ""
			// becomes ".", then "..", up to "......", then back to ".".
			if (dialog_sString.length() < 6) {
				dialog_sString = dialog_sString + ".";
			} else {
				dialog_sString = ".";
			}

			handler.postDelayed(progress_dialog_runnable, 200);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops the ticker, tells the service about this device and drops any
		// queued check, so no task runs against a paused screen.
		isOnresume = false;
		stopProgressBar();
		disReconnect();
		handler.removeCallbacks(checkThirdRunnable);
	}

}
