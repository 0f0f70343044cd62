/*
 * Shows one device's sensor settings (sensitivity, hardness and zero offset), lets the user change
 * them, switch automatic sensitivity and hardness on or off, and start a calibration. onCreate
 * picks the device from the application's device list by the "choice" extra, registers the
 * receiver, fills the views from the device's cached fields and starts a sensor read. Commands go
 * out through runnables on the shared handler that repost themselves until the receiver cancels
 * them on the matching result broadcast. The receiver also writes confirmed values back into the
 * device object and refreshes the views; onDestroy stops all loops and unregisters the receiver.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvivo.fastwheel.BaseActivity;
import com.pelvivo.fastwheel.MApplication;
import com.pelvivo.fastwheel.R;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.SwitchButton;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.MyImageView;

public class SensorActivity extends BaseActivity {

	Toast toast;
	/**
	 * Index into the application's swDevicesList, taken from the "choice" extra with default 0; it
	 * also selects the preferences instance.
	 */
	int select_choice = 0;
	MySharedPreferences mySharedPreferences;
	MApplication application;
	/**
	 * The same object held in the application's list, so values this activity writes into it stay
	 * there after the activity closes.
	 */
	SwDeviceNew editDevice;
	TextView tv_sensitivity, tv_hardness, tv_zero;
	SeekBar seekbar_sensitivity, seekbar_hardness, seekbar_zero;

	SwitchButton switch_autoSensitivity, switch_autoHardness;

	ImageButton btn_select_pic;
	MyImageView image;

	/**
	 * Created while the activity is being constructed, so it posts to the main thread, where the
	 * receiver also runs; the loops and the receiver never run at the same time.
	 */
	Handler handler = new Handler();

	/**
	 * One listener serves all three seekbars and tells them apart by identity.
	 */
	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		public void onStopTrackingTouch(SeekBar seekBar) {

			// On release the final position is sent again; the setters restart their loop, so the
			// last position wins even if an earlier loop is still repeating.
			if (seekBar == seekbar_hardness) {
				setHardness();
			} else if (seekBar == seekbar_sensitivity) {
				tv_sensitivity.setText(seekbar_sensitivity.getProgress() + "");
				setSensitivity();
			} else if (seekBar == seekbar_zero) {
				setZero();
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// Progress set from code, as in the refresh after a sensor read, arrives with fromUser
			// false, so nothing is sent back to the device.
			if (fromUser) {
				// 带user为true是用户拖动改变的

				if (seekBar == seekbar_hardness) {
					tv_hardness.setText(seekbar_hardness.getProgress() + "");
					setHardness();
				} else if (seekBar == seekbar_sensitivity) {
					tv_sensitivity.setText(seekbar_sensitivity.getProgress()
							+ "");
					setSensitivity();
				} else if (seekBar == seekbar_zero) {
					// Zero progress carries an offset of 50 and is shown in tenths: progress 73
					// shows (73-50)/10 = "2.3", and progress 38 shows "-1.2".
					tv_zero.setText(String.format("%.1f", (seekbar_zero
							.getProgress() - 50) / 10.0f));
					setZero();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor);
		application = (MApplication) getApplication();
		select_choice = getIntent().getIntExtra("choice", 0);
		mySharedPreferences = MySharedPreferences.getInstance(SensorActivity.this, select_choice);
		// The extra must be a valid index into swDevicesList, because get throws for any other
		// value.
		editDevice = application.swDevicesList.get(select_choice);

		// The receiver and the views must exist before readSensor starts, because the reply
		// broadcast updates these views.
		regist();
		setUpViews();
		readSensor();
	}

	private void regist() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelvivo.fastwheel.ACTION_AutoSensitivitySuccess");
		filter.addAction("com.pelvivo.fastwheel.AutoHardnessSuccess");
		filter.addAction("com.pelvivo.fastwheel.AutoZeroSuccess");
		filter.addAction("com.pelvivo.fastwheel.SetSensitivitySuccess");
		filter.addAction("com.pelvivo.fastwheel.SetHardnessSuccess");
		filter.addAction("com.pelvivo.fastwheel.SetZeroSuccess");
		filter.addAction("com.pelvivo.fastwheel.ACTION_ReadSensorValueSuccess");
		filter.addAction("com.pelvivo.fastwheel.ACTION_AutoZeroFailed");
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);
	}

	private void setUpViews() {
		relative_sensitivity = (RelativeLayout) findViewById(R.id.relative_sensitivity);
		relative_hardness = (RelativeLayout) findViewById(R.id.relative_hardness);
		
		tv_sensitivity = (TextView) findViewById(R.id.tv_sensitivity);
		tv_hardness = (TextView) findViewById(R.id.tv_hardness);
		tv_zero = (TextView) findViewById(R.id.tv_zero);
		// These are the cached values. They are replaced when the read reply arrives.
		tv_sensitivity.setText("" + editDevice.sensor_sensitivity);
		tv_hardness.setText("" + editDevice.sensor_hardness);
		tv_zero.setText(String.format("%.1f", editDevice.sensor_zero / 10.0f));

		switch_autoSensitivity = (SwitchButton) findViewById(R.id.switch_autoSensitivity);
		switch_autoHardness = (SwitchButton) findViewById(R.id.switch_autoHardness);
		
		switch_autoHardness.setChecked(editDevice.autoHardness);
		switch_autoSensitivity.setChecked(editDevice.autoSensitivity);
		// A manual row is hidden while the device adjusts that setting by itself.
		if (editDevice.autoHardness) {
			relative_hardness.setVisibility(View.GONE);
		} else {
			relative_hardness.setVisibility(View.VISIBLE);
		}
		if (editDevice.autoSensitivity) {
			relative_sensitivity.setVisibility(View.GONE);
		} else {
			relative_sensitivity.setVisibility(View.VISIBLE);
		}
		switch_autoSensitivity
				.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(SwitchButton switchButton,
							boolean isChecked) {
						// The command loop starts first and the row is hidden. When auto is turned
						// off, the row comes back and the sensor is read again so the slider shows
						// the device's current manual value. The receiver sets visibility again
						// once the device confirms.
						sendAutoSensitivity();
						relative_sensitivity.setVisibility(View.GONE);
						if (!isChecked) {
							relative_sensitivity.setVisibility(View.VISIBLE);
							readSensor2();
						}
					}
				});
		switch_autoHardness
				.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(SwitchButton switchButton,
							boolean isChecked) {
						sendAutoHardness();
						relative_hardness.setVisibility(View.GONE);
						if (!isChecked) {
							relative_hardness.setVisibility(View.VISIBLE);
							readSensor2();
						}
					}
				});
		seekbar_sensitivity = (SeekBar) findViewById(R.id.seekbar_sensitivity);
		seekbar_hardness = (SeekBar) findViewById(R.id.seekbar_hardness);
		seekbar_zero = (SeekBar) findViewById(R.id.seekbar_zero);
		
		seekbar_sensitivity.setProgress(editDevice.sensor_sensitivity);
		seekbar_hardness.setProgress(editDevice.sensor_hardness);
		// This is the inverse of the display offset: a sensor_zero of -12 gives progress 38.
		seekbar_zero.setProgress(editDevice.sensor_zero + 50);
		
		// The listeners are attached after the initial positions are set.
		seekbar_sensitivity.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbar_hardness.setOnSeekBarChangeListener(seekBarChangeListener);
		seekbar_zero.setOnSeekBarChangeListener(seekBarChangeListener);
	}

	private void setSensitivity() {
		// Removing before posting keeps only one copy of the loop queued. Without it, each drag
		// step would add another loop and multiply the traffic. post runs the first attempt at
		// once.
		handler.removeCallbacks(runnableSetSensitivity);
		handler.post(runnableSetSensitivity);
	}
	
	private void setHardness() {
		handler.removeCallbacks(runnableSetHardness);
		handler.post(runnableSetHardness);
	}
	
	private void setZero() {
		handler.removeCallbacks(runnableSetZero);
		handler.post(runnableSetZero);
	}

	// Each command runnable re-sends every 150 ms until the matching success broadcast cancels it
	Runnable runnableSetZero = new Runnable() {

		public void run() {
			int value = seekbar_zero.getProgress();
			Log.e("", " value:" + value);
			// The device receives progress minus 50, the same offset the SetZeroSuccess branch
			// compares against.
			editDevice.setZero(value - 50);
			handler.postDelayed(this, 150);
		}
	};

	Runnable runnableSetHardness = new Runnable() {

		public void run() {
			int value = seekbar_hardness.getProgress();
			Log.e("", " value:" + value);
			editDevice.setHardness(value);
			handler.postDelayed(this, 150);
		}
	};

	Runnable runnableSetSensitivity = new Runnable() {

		public void run() {
			int value = seekbar_sensitivity.getProgress();
			Log.e("", " value:" + value);
			editDevice.setSensitivity(value);
			handler.postDelayed(this, 150);
		}
	};

	public void backAction(View v) {
		finish();
	}

	private void sendAutoSensitivity() {
		handler.removeCallbacks(runnableAutoSensitivity);
		handler.post(runnableAutoSensitivity);
	}

	Runnable runnableAutoSensitivity = new Runnable() {

		public void run() {
			// The switch is read on every attempt, so a flip during the retries sends the newer
			// state.
			editDevice.sendAutoSensitivity(switch_autoSensitivity.isChecked());
			handler.postDelayed(this, 150);
		}
	};
	
	Runnable runnableAutoHardness = new Runnable() {

		public void run() {
			editDevice.sendAutoHardness(switch_autoHardness.isChecked());
			handler.postDelayed(this, 150);
		}
	};
	
	protected void sendAutoHardness() {
		handler.removeCallbacks(runnableAutoHardness);
		handler.post(runnableAutoHardness);
	}
	
	Runnable runnableAutoZero = new Runnable() {

		public void run() {
			// The calibration request with true repeats until a success or failure broadcast with
			// a true value cancels it.
			editDevice.sendAutoZero(true);
			handler.postDelayed(this, 150);
		}
	};
	
	Runnable runnableReadSensor2 = new Runnable() {

		public void run() {
			editDevice.readSensor_2();
			handler.postDelayed(this, 150);
		}
	};
	
	Runnable runnableReadSensor = new Runnable() {

		public void run() {
			editDevice.readSensor();
			handler.postDelayed(this, 150);
		}
	};

	protected void sendAutoZero() {
		handler.removeCallbacks(runnableAutoZero);
		handler.post(runnableAutoZero);
	}

	protected void readSensor2() {
		handler.removeCallbacks(runnableReadSensor2);
		// Unlike the setters, the read waits 150 ms before its first attempt. Both read loops stop
		// on the same reply broadcast.
		handler.postDelayed(runnableReadSensor2, 150);
	}
	
	protected void readSensor() {
		handler.removeCallbacks(runnableReadSensor);
		handler.postDelayed(runnableReadSensor, 150);
	}

	MyDialog failedialog, successdialog;

	RelativeLayout relative_sensitivity;

	RelativeLayout relative_hardness;

	/**
	 * Asks for confirmation first. Only the right button starts the calibration loop; the left one
	 * just closes the dialog.
	 */
	public void sendAutoZeroAction(View v) {
		final MyDialog dialog = new MyDialog(SensorActivity.this);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.caution);
		dialog.setContent(R.string.sure_to_jiaozhun);
		dialog.setLeftButtonText(R.string.cancel);// 第一个按钮的文字
		dialog.setRightButtonText(R.string.ok);
		dialog.setCancelable(false);
		dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.getRighrButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				sendAutoZero();
			}
		});
		dialog.show();
	}

	private void showAutoZeroFailed() {
		// Built once on first failure and reused after that.
		if (failedialog == null) {
			failedialog = new MyDialog(SensorActivity.this);
			failedialog.setCancelable(false);
			failedialog.setTitle(R.string.caution);
			failedialog.setContent("\u8bf7\u4e0b\u8f66\u540e\u64cd\u4f5c\uff01");
			failedialog.setLeftButtonText(R.string.ok);// 第一个按钮的文字
			failedialog.setCancelable(false);
			failedialog.getLeftButton().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							failedialog.dismiss();
						}
					});
		}
		failedialog.show();
	}
	
	private void showAutoZeroSuccess() {
		// A failure dialog still showing from an earlier attempt is closed before success is
		// shown.
		if (failedialog != null && failedialog.isShowing()) {
			failedialog.dismiss();
		}
		if (successdialog == null) {
			successdialog = new MyDialog(SensorActivity.this);
			successdialog.setCancelable(false);
			successdialog.setTitle(R.string.caution);
			successdialog.setContent("\u59ff\u6001\u4f20\u611f\u5668\u6821\u6b63\u5b8c\u6210");
			successdialog.setLeftButtonText(R.string.ok);// 第一个按钮的文字
			successdialog.setCancelable(false);
			successdialog.getLeftButton().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							successdialog.dismiss();
						}
					});
		}
		successdialog.show();
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.pelvivo.fastwheel.ACTION_AutoSensitivitySuccess")) {

				handler.removeCallbacks(runnableAutoSensitivity);
				// The mode is stored in the device object only after the device confirms it, and
				// it takes the switch's current state.
				editDevice.autoSensitivity = switch_autoSensitivity.isChecked();
				if (editDevice.autoSensitivity) {
					relative_sensitivity.setVisibility(View.GONE);
				} else {
					relative_sensitivity.setVisibility(View.VISIBLE);
				}
			} else if (action.equals("com.pelvivo.fastwheel.AutoHardnessSuccess")) {
				handler.removeCallbacks(runnableAutoHardness);
				editDevice.autoHardness = switch_autoHardness.isChecked();
				if (editDevice.autoHardness) {
					relative_hardness.setVisibility(View.GONE);
				} else {
					relative_hardness.setVisibility(View.VISIBLE);
				}
			} else if (action.equals("com.pelvivo.fastwheel.AutoZeroSuccess")) {
				// Only a true "value" extra counts. A missing extra defaults to false and is
				// ignored, so the loop keeps running.
				boolean value = intent.getBooleanExtra("value", false);
				if (value) {
					// Sends false once directly, then stops the repeating true request.
					editDevice.sendAutoZero(false);
					handler.removeCallbacks(runnableAutoZero);
					showAutoZeroSuccess();
				}
			} else if(action.equals("com.pelvivo.fastwheel.ACTION_AutoZeroFailed")){
				boolean value = intent.getBooleanExtra("value", false);
				if (value) {
					showAutoZeroFailed();
					handler.removeCallbacks(runnableAutoZero);
				}
			} else if (action.equals("com.pelvivo.fastwheel.SetSensitivitySuccess")) {
				int value=intent.getIntExtra("value", 0);
				// The loop stops only when the echoed value matches the slider now. If the user
				// moved to 40 while the device confirmed 35, the loop keeps sending 40 until 40 is
				// echoed.
				if (value==seekbar_sensitivity.getProgress()) {
					handler.removeCallbacks(runnableSetSensitivity);
				}
				// The cached value takes the slider position whether or not the echo matched.
				editDevice.sensor_sensitivity=seekbar_sensitivity.getProgress();
			} else if (action.equals("com.pelvivo.fastwheel.SetHardnessSuccess")) {
				int value=intent.getIntExtra("value", 0);
				if (value==seekbar_hardness.getProgress()) {
					handler.removeCallbacks(runnableSetHardness);
				}
				editDevice.sensor_hardness=seekbar_hardness.getProgress();
			} else if (action.equals("com.pelvivo.fastwheel.SetZeroSuccess")) {
				int value=intent.getIntExtra("value", 0);
				// Compared in device units: progress 73 stops the loop only on an echo of 23.
				if (value==seekbar_zero.getProgress()-50) {
					handler.removeCallbacks(runnableSetZero);
				}
				editDevice.sensor_zero=seekbar_zero.getProgress()-50;
			} else if (action.equals("com.pelvivo.fastwheel.ACTION_ReadSensorValueSuccess")) {
				// The reply ends both read loops. The views are then redrawn from the device
				// object's fields.
				handler.removeCallbacks(runnableReadSensor2);
				handler.removeCallbacks(runnableReadSensor);
				tv_sensitivity.setText("" + editDevice.sensor_sensitivity);
				tv_hardness.setText("" + editDevice.sensor_hardness);
				tv_zero.setText(String.format("%.1f", editDevice.sensor_zero / 10.0f));
				
				// Progress set here reports fromUser false, so the listener sends nothing back.
				seekbar_sensitivity.setProgress(editDevice.sensor_sensitivity);
				seekbar_hardness.setProgress(editDevice.sensor_hardness);
				seekbar_zero.setProgress(editDevice.sensor_zero + 50);
				
				switch_autoHardness.setChecked(editDevice.autoHardness);
				switch_autoSensitivity.setChecked(editDevice.autoSensitivity);
				if (editDevice.autoHardness) {
					relative_hardness.setVisibility(View.GONE);
				} else {
					relative_hardness.setVisibility(View.VISIBLE);
				}
				if (editDevice.autoSensitivity) {
					relative_sensitivity.setVisibility(View.GONE);
				} else {
					relative_sensitivity.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each runnable reposts itself, so one left queued would keep calling the device after the
		// screen is gone. All eight are removed here.
		handler.removeCallbacks(runnableAutoHardness);
		handler.removeCallbacks(runnableAutoSensitivity);
		handler.removeCallbacks(runnableSetHardness);
		handler.removeCallbacks(runnableSetSensitivity);
		handler.removeCallbacks(runnableSetZero);
		handler.removeCallbacks(runnableAutoZero);
		handler.removeCallbacks(runnableReadSensor2);
		handler.removeCallbacks(runnableReadSensor);

		unregisterReceiver(receiver);
	}

	private void showToast(String content) {

		// Cancels the previous toast so messages replace each other instead of queuing.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(SensorActivity.this, content, Toast.LENGTH_SHORT);
		toast.show();
	}
}
