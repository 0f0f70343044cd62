/*
 * Shows live telemetry and setting controls for one Bluetooth wheel device, picked by the "choice"
 * intent extra as an index into the application's device list, and sends the user's choices back
 * to it. onCreate picks a layout from substrings of the device hardware version; init sizes the
 * views from the screen and init_view wires the mode selector. A broadcast receiver takes status
 * broadcasts, filters most of them by comparing their "choice" extra with this screen's index,
 * updates the gauges and stops resend loops once the device acknowledges a command. Commands go
 * out through Runnables on one main-thread Handler; each reposts itself every 200 or 300 ms until
 * a matching success broadcast removes it, and onPause and onDestroy remove the rest. onResume
 * starts either a reconnect with a 10-second timeout or a 500 ms poll of dynamic data.
 */
package com.pelvivo.device;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvivo.fastwheel.BaseActivity;
import com.pelvivo.fastwheel.MApplication;
import com.pelvivo.fastwheel.R;
import com.pelvivo.manager.SwDeviceNew;
import com.pelvivo.service.MyBleService;
import com.pelvivo.usermsg.FootGoogleMap2Activity;
import com.pelvivo.usermsg.FootMap2Activity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.BatteryView;
import com.pelvivo.view.MyDialog;
import com.pelvivo.view.RoundProgressView;
import com.pelvivo.view.SelectPicPopupWindow;
import com.kl.ble.DeviceListener;
import com.kl.ble.SWDevice;

@SuppressLint("NewApi")
public class DeviceInfosActivity extends BaseActivity implements View.OnClickListener{
	RelativeLayout re_back;
	RadioButton radio_cruise;
	RelativeLayout relate_all_two;
	RadioButton re_light,re_level,re_update,radio_control,radio_model,radio_speed,radio_gas,radio_third;
	CheckBox radio_help;
	TextView tv_battery,tv_speed,tv_allways,tv_nowways,tv_connectting_caution ;
	TextView tv_temperature;
	ImageView imageView;
	RoundProgressView progress_battery,progress_temperature;
	BatteryView progress_speedView;
	ProgressBar progressBar_connecting;
	/**
	 * When this action arrives, the receiver finishes the screen with the left-to-right slide
	 * animation. It carries no "choice" check, so it closes the screen for any device.
	 */
	public static String DEVICEINFOSEXITT = "com.pelvivo.deviceinfos.exit";
	/**
	 * When this action arrives, the receiver sends a stop-remote-control command at once and
	 * starts the 300 ms stop resend loop. It is not filtered by device index.
	 */
	public static String DEVICEINFOSControl = "com.pelvivo.deviceinfos.control";

	IntentFilter filter;
	private DeviceListener deviceListener;
	MApplication application;
	SwDeviceNew device;
	/**
	 * select_choice indexes application.swDevicesList and is compared with the "choice" extra of
	 * each filtered broadcast. blew_hight is the pixel height left under the speed dial; init
	 * computes it and it sizes the rows below.
	 */
	int select_choice=0,blew_hight=0;;
	Window window;
	MyDialog myDialog;
	boolean light_on=false;
	/**
	 * Set in init from the display metrics and used there to turn 60 dp and 10 dp into pixels.
	 */
	public static float density=0;
	TextView tv_title;
	RadioGroup radioGroup;
	RadioButton radio_top,radio_down;
	LinearLayout linearLayout_speed_title,linearLayout_all_distance,linearLayout_distance,linearLayout_four_button;
	RelativeLayout image_set,relayout_one,relayout_two,relayout_three;
	TextView tv_battery_caution,tv_temperature_caution;
	/**
	 * dialog is the connection-timeout dialog with retry and close buttons. dialog_fail is the
	 * "could not read info" dialog, which a successful dynamic read cancels.
	 */
	Dialog dialog,dialog_fail;
	/**
	 * failInfoRunnable shows the failure dialog only while this is false.
	 */
	boolean get_fail_flag=false;
	int aa=0,bb=0;
	Animation arrowAnimation;
	MySharedPreferences mySharedPreferences,allMySharedPreferences;
	/**
	 * Set once checkIsOADState has started the update screen, so later runs of that check do
	 * nothing.
	 */
	boolean b_oad=false;
	/**
	 * Any value other than 0 or 1 takes the cruise branch of the radio group listener.
	 */
	int modeType=0;//0 骑行模式 1速度模式 3定速巡航
	/**
	 * Set only by the remote-control button. A control success broadcast opens
	 * DeviceControlActivity only while this is true, and the flag is cleared when it does.
	 */
	boolean isContral=false;
	boolean is_control_stop=false;
	
	/**
	 * A full wake lock is created in onCreate, acquired in onResume and released in onPause. The
	 * screen therefore stays on only while this activity is in the foreground.
	 */
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;

	/**
	 * 助力开关发送
	 */
	private Runnable powercarRunnable =new Runnable() {
		
		@Override
		public void run() {
			// Sends the checkbox state at the time of each run, not at the time of posting, so the
			// latest toggle is what gets resent. The ACTION_PowerCarSuccess branch removes this
			// loop only when the acknowledged value equals the checkbox.
			device.powerCar(radio_help.isChecked());
			// Reposting makes this a 200 ms resend loop that runs until it is removed.
			handler.postDelayed(this, 200);  
		}
		
	};
	/**
	 * 锁车发送
	 */
	private Runnable lockcarRunnable =new Runnable() {
		
		@Override
		public void run() {
			// Like the assist loop, this reads the checkbox on every run. ACTION_LockCarSuccess
			// ends it only when the acknowledged value matches, so a mismatched reply keeps the
			// loop sending.
			device.lockCar(radio_lock.isChecked());
			handler.postDelayed(this, 200);  
		}
		
	};
	RadioButton radio_wheel,radio_positioning;
	CheckBox radio_lock;
	/**
	 * Current arrow angle in degrees. toDegrees is kept between updates so that each new rotation
	 * starts where the previous one ended.
	 */
	float fromDegrees=0;
	float toDegrees=0;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The wake lock is only created here. Acquiring and releasing it follow the resume and
		// pause cycle.
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);  
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");  
		application=((MApplication)getApplication());
		select_choice=getIntent().getIntExtra("choice", 0);
		Log.e("tag", "select_choice:"+select_choice);
		// device must be read before updateContentView, because the layout choice reads
		// device.hVersion.
		device=application.swDevicesList.get(select_choice);
		allMySharedPreferences=MySharedPreferences.getInstance(this);
		
		// Views are inflated and bound before the receiver is registered, so broadcasts that
		// arrive early find the views already set.
		updateContentView();  
		regist();
		// Broadcasts SearchActivity.SEARCH_FINISH, so any receiver of that action learns that a
		// device page has opened.
		Intent intent2 = new Intent(
				SearchActivity.SEARCH_FINISH);
		sendBroadcast(intent2);
	}
	/**
	 * Chooses the layout by testing hVersion substrings in order, so the first match wins. For
	 * example, a version containing both "EVA" and "SHB" gets the eva layout. hVersion must be
	 * non-null here, or contains throws. This method also runs again on the OAD and
	 * version-changed broadcasts, which re-inflates the content and rebinds every view field.
	 */
	private void updateContentView() {
		System.out.println("==============================="+device.hVersion);
		if(device.hVersion.contains("SBU")||device.hVersion.contains("EVA")){
			setContentView(R.layout.activity_device_infos_eva);
		}else if(device.hVersion.contains("RING")){
			setContentView(R.layout.activity_device_infos_eva);
		}else if(device.hVersion.contains("SHB")){
			setContentView(R.layout.activity_device_infos_n1);
		}else if(device.hVersion.contains("IES0")){
			setContentView(R.layout.activity_device_infos_f0);
		}else if(device.hVersion.contains("IES6")){
			setContentView(R.layout.activity_device_infos_f6);
		}else{
			setContentView(R.layout.activity_device_infos);
		}
		init();
		
		init_view();
		
		
		// Only some layouts contain the assist and lock checkboxes, so both are null-checked. The
		// checked state is set before the listener is attached, so the initial sync does not send
		// a command.
		radio_help = (CheckBox) findViewById(R.id.radio_help);
		if(radio_help!=null){
			radio_help.setChecked(device.powerCar);
			radio_help.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					// device.zhuli records the requested state. Removing the callback before
					// posting keeps a single copy of the resend loop running. The dynamic-info
					// branch later sets the checkbox from device.zhuli, which fires this listener
					// again whenever the state changes.
					device.zhuli=check;
					handler.removeCallbacks(powercarRunnable);
					handler.post(powercarRunnable);
				}
			});
		}
		radio_lock = (CheckBox) findViewById(R.id.radio_lock);
		if(radio_lock!=null){
			radio_lock.setChecked(device.lockCar);
			radio_lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean check) {
					device.suoche=check;
					handler.removeCallbacks(lockcarRunnable);
					handler.post(lockcarRunnable);
				}
			});
		}
	}
	/**
	 * radio_cruise and radio_third act as read-only indicators. Their listeners undo any check
	 * change that disagrees with device.dingsu or device.sandang, so only the device state can
	 * move them.
	 */
	void init_view() {
		if(radio_cruise!=null){
			radio_cruise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked!=device.dingsu){
						radio_cruise.setChecked(device.dingsu);
					}
				}
			});
			radio_cruise.setChecked(device.dingsu);
		}
		if(radio_third!=null){
			radio_third.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked!=device.sandang){
						radio_third.setChecked(device.sandang);
					}		
				}
			});
		}
		// Two buttons serve three settings, and modeType, set in onClick, decides which preference
		// is saved and which loop starts. For example, with modeType 1 and radio_top checked,
		// saveModelChild(true) runs and checkSendSpeedModeRunnable sends RideSpeed_Child every 200
		// ms until SPEEDMODE_SUCCESS arrives. setChecked calls in onClick also fire this listener
		// when they change the selection.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				switch (checkId) {
				case R.id.radio_top:
					if(device.isConnected()){
						if(modeType==0){
							mySharedPreferences.saveModelComfort(true);
							handler.removeCallbacks(checkSendRideRunnable);
							handler.post(checkSendRideRunnable);
						}else if(modeType==1){
							mySharedPreferences.saveModelChild(true);
							handler.removeCallbacks(checkSendSpeedModeRunnable);
							handler.post(checkSendSpeedModeRunnable);
						}else{
							// device.dingsu is set before the loop starts, because
							// checkSendCruiseRunnable sends device.dingsu, not the saved
							// preference.
							device.dingsu=true;
							mySharedPreferences.saveModelOpen(true);
							handler.removeCallbacks(checkSendCruiseRunnable);
							handler.post(checkSendCruiseRunnable);
							
						}
					}else{
						// The OK button of this dialog also finishes the activity.
						showUnConnectDiage(getString(R.string.device_un_connect).toString());
					}
					break;
				case R.id.radio_down:
					if(device.isConnected()){
						if(modeType==0){
							mySharedPreferences.saveModelComfort(false);
							handler.removeCallbacks(checkSendRideRunnable);
							handler.post(checkSendRideRunnable);
						}else if(modeType==1){
							mySharedPreferences.saveModelChild(false);
							handler.removeCallbacks(checkSendSpeedModeRunnable);
							handler.post(checkSendSpeedModeRunnable);
						}else{
							device.dingsu=false;
							mySharedPreferences.saveModelOpen(false);
							handler.removeCallbacks(checkSendCruiseRunnable);
							handler.post(checkSendCruiseRunnable);
						}
					}else{
						showUnConnectDiage(getString(R.string.device_un_connect).toString());
					}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Binds the views and sizes the dial and the rows below it from the screen. For example, at
	 * width 1080, big_round is 864: the dial is 864x864, the arrow image 720x720, the ring stroke
	 * 90, and the speed text 403x144 pixels.
	 */
	void init(){
		radio_cruise = (RadioButton) findViewById(R.id.radio_cruise);
		relate_all_two= (RelativeLayout) findViewById(R.id.relate_all_two);
		radioGroup= (RadioGroup) findViewById(R.id.radio_group);
		radio_top= (RadioButton) findViewById(R.id.radio_top);
		radio_down= (RadioButton) findViewById(R.id.radio_down);
		tv_connectting_caution = (TextView) findViewById(R.id.tv_deviceinfos_connectting_caution);
		progressBar_connecting = (ProgressBar) findViewById(R.id.deviceinfos_refreshing);
		relayout_one = (RelativeLayout) findViewById(R.id.device_infos_relate_one);
		relayout_two = (RelativeLayout) findViewById(R.id.device_info_relate_two);
		relayout_three = (RelativeLayout) findViewById(R.id.device_info_relate_three);
		tv_battery_caution = (TextView) findViewById(R.id.tv_battery_caution);
		tv_temperature_caution = (TextView) findViewById(R.id.tv_temperature_caution);
		linearLayout_speed_title = (LinearLayout) findViewById(R.id.device_infos_speed_titie_linearlayout);
		linearLayout_all_distance = (LinearLayout) findViewById(R.id.device_infos_all_distance_linearlayout);
		linearLayout_distance = (LinearLayout) findViewById(R.id.device_infos_distance_linearlayout);
		linearLayout_four_button = (LinearLayout) findViewById(R.id.linearLayout_deviceinfo_button_four);
		image_set = (RelativeLayout) findViewById(R.id.deviceinfos_set);
		image_set.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.deviceinfos_title);
		tv_battery = (TextView) findViewById(R.id.tv_battery);
		tv_speed  = (TextView) findViewById(R.id.tv_speed);
		tv_allways = (TextView) findViewById(R.id.tv_allways);
		tv_nowways = (TextView) findViewById(R.id.tv_nowways);
		tv_temperature = (TextView) findViewById(R.id.tv_temperature);
		progress_speedView = (BatteryView) findViewById(R.id.deviceinfo_progress_speed);
		imageView = (ImageView) findViewById(R.id.deviceinfo_image_three);
		progress_battery = (RoundProgressView) findViewById(R.id.progress_battery);
		progress_temperature = (RoundProgressView) findViewById(R.id.progress_temperature);
		WindowManager windowManager=getWindowManager();
		density = getResources().getDisplayMetrics().density;
		int hight=MyStatics.height;
		int width = windowManager.getDefaultDisplay().getWidth();
		int big_round = width*4/5;
		
		// These params belong to freshly set content, so the values changed in place are used by
		// the first layout pass.
		ViewGroup.LayoutParams params = relayout_one.getLayoutParams();
		params.width=big_round;
		params.height=big_round;
		
		progress_speedView.setOuterStrokeRoundWidth(width/12);
		
		ViewGroup.LayoutParams params1 = imageView.getLayoutParams();
		params1.width=big_round*5/6;
		params1.height=big_round*5/6;
		
		ViewGroup.LayoutParams params2 = tv_speed.getLayoutParams();
		params2.width=big_round*7/15;
		params2.height=big_round/6;
		
		ViewGroup.LayoutParams params3 = linearLayout_speed_title.getLayoutParams();
		params3.height=big_round/10;
		
		ViewGroup.LayoutParams params4 = linearLayout_all_distance.getLayoutParams();
		params4.height=big_round/5;
		params4.width=big_round*3/12;
		
		ViewGroup.LayoutParams params5 = linearLayout_distance.getLayoutParams();
		params5.height=big_round/5;
		params5.width=big_round*3/12;
		
		// Height left under the dial after 60 dp and 10 dp margins. For example, height 1920 at
		// density 3 gives 1920-180-864-30 = 846. Each row then gets 423 px and each round gauge
		// 846*2/5 = 338 px, using integer division.
		blew_hight=(int) (hight-60*density-big_round-10*density);
		
		ViewGroup.LayoutParams params6 = relayout_two.getLayoutParams();
		params6.height=blew_hight/2;
		
		ViewGroup.LayoutParams params7 = progress_battery.getLayoutParams();
		params7.height=blew_hight*2/5;
		params7.width=blew_hight*2/5;
		
		ViewGroup.LayoutParams params8 = tv_battery.getLayoutParams();
		params8.height=blew_hight/8;
		
		ViewGroup.LayoutParams params_1 = tv_battery_caution.getLayoutParams();
		params_1 .height=blew_hight/10;
		
		ViewGroup.LayoutParams params9 = relayout_three.getLayoutParams();
		params9.height=blew_hight/2;
		
		ViewGroup.LayoutParams params10 = progress_temperature.getLayoutParams();
		params10.height=blew_hight*2/5;
		params10.width=blew_hight*2/5;
		
		ViewGroup.LayoutParams params11 = tv_temperature.getLayoutParams();
		params11.height=blew_hight/8;
		
		ViewGroup.LayoutParams params_2 = tv_temperature_caution.getLayoutParams();
		params_2 .height=blew_hight/10;
		
		ViewGroup.LayoutParams params_3 = linearLayout_four_button.getLayoutParams();
		params_3 .height=blew_hight/2;
		
		
		Intent intent = getIntent();
		select_choice=intent.getIntExtra("choice", 0);
		Log.e("tag", "select_choice:"+select_choice);
		device=application.swDevicesList.get(select_choice);
		// Per-device preferences keyed by the index. allMySharedPreferences is the unkeyed
		// instance that holds the value for all devices.
		mySharedPreferences=MySharedPreferences.getInstance(this,select_choice);
		tv_speed.setText(""+MyStatics.getTwo(0));
		tv_allways.setText(""+MyStatics.getOne(mySharedPreferences.getAllWays()));
		System.out.println("line448 get "+MyStatics.getOne(mySharedPreferences.getAllWays()));
		// An empty or null alias is replaced by the default string and stored back on the device,
		// so other screens read the same name.
		if(device.alias!=null&&!device.alias.equals("")){
			tv_title.setText(device.alias);
		}else{
			device.alias=getString(R.string.alias).toString();
			tv_title.setText(device.alias);
		}
		// Copies this device's saved total distance into the unkeyed store.
		allMySharedPreferences.saveAllWays(mySharedPreferences.getAllWays());
		System.out.println("lin459 save "+mySharedPreferences.getAllWays());
		tv_nowways.setText(""+MyStatics.getOne(mySharedPreferences.getNowWays()));
		re_back=(RelativeLayout)findViewById(R.id.deviceinfos_back);
		re_light=(RadioButton)findViewById(R.id.radio_light);
		re_level=(RadioButton)findViewById(R.id.radio_level);
		re_update=(RadioButton)findViewById(R.id.radio_update);
		radio_control=(RadioButton)findViewById(R.id.radio_control);
		radio_wheel=(RadioButton)findViewById(R.id.radio_wheel);
		radio_positioning = (RadioButton) findViewById(R.id.radio_positioning);
		radio_model= (RadioButton) findViewById(R.id.radio_model);
		radio_speed= (RadioButton) findViewById(R.id.radio_speed);
		radio_gas = (RadioButton) findViewById(R.id.radio_gas);
		radio_third = (RadioButton) findViewById(R.id.radio_third);
		
		Log.i("tag", "device.brightness:"+device.brightness);
		// A brightness of zero or less means the light is off, and the light button and light_on
		// follow that.
		if(device.brightness<=0){
			light_on=false;
			re_light.setChecked(false);
		}else{
			light_on=true;
			re_light.setChecked(true);
		}

		// Codes 1 to 16 each map to their own error_N string. Any other value, 0 included, shows
		// no dialog. showUnConnectDiage2 only dismisses, so the screen stays open.
		if(device.error==1){
			showUnConnectDiage2(getString(R.string.error_1).toString());
		}else if(device.error==2){
			showUnConnectDiage2(getString(R.string.error_2).toString());
		}else if(device.error==3){
			showUnConnectDiage2(getString(R.string.error_3).toString());
		}else if(device.error==4){
			showUnConnectDiage2(getString(R.string.error_4).toString());
		}else if(device.error==5){
			showUnConnectDiage2(getString(R.string.error_5).toString());
		}else if(device.error==6){
			showUnConnectDiage2(getString(R.string.error_6).toString());
		}else if(device.error==7){
			showUnConnectDiage2(getString(R.string.error_7).toString());
		}else if(device.error==8){
			showUnConnectDiage2(getString(R.string.error_8).toString());
		}else if(device.error==9){
			showUnConnectDiage2(getString(R.string.error_9).toString());
		}else if(device.error==10){
			showUnConnectDiage2(getString(R.string.error_10).toString());
		}else if(device.error==11){
			showUnConnectDiage2(getString(R.string.error_11).toString());
		}else if(device.error==12){
			showUnConnectDiage2(getString(R.string.error_12).toString());
		}else if(device.error==13){
			showUnConnectDiage2(getString(R.string.error_13).toString());
		}else if(device.error==14){
			showUnConnectDiage2(getString(R.string.error_14).toString());
		}else if(device.error==15){
			showUnConnectDiage2(getString(R.string.error_15).toString());
		}else if(device.error==16){
			showUnConnectDiage2(getString(R.string.error_16).toString());
		}
		
		re_back.setOnClickListener(this);
		re_light.setOnClickListener(this);
		re_level.setOnClickListener(this);
		re_update.setOnClickListener(this);
		radio_control.setOnClickListener(this);
		radio_wheel.setOnClickListener(this);
		radio_positioning.setOnClickListener(this);
		radio_gas.setOnClickListener(this);
	}
	/**
	 * Clears the readings after a lost connection, then runs the same dial animation as a dynamic
	 * read with speed 0. For example, a last speed_tenths of 150 gives lastProgress 50 and
	 * nowProgress 0, so to_times is 450/50 = 9 ms. The bar then steps down 50 times in about 450
	 * ms, and the arrow rotates back toward 0.
	 */
	void reset(){
		tv_speed.setText("");
		tv_allways.setText("");
		tv_nowways.setText("");
		tv_temperature.setText("");
		progress_speedView.updateBattery(0);
		progress_temperature.setProgress(0);
		progress_battery.setProgress(0);
		tv_battery.setText("");
		handler.removeCallbacks(checkspeedSmalltobigProgressRunnable);
		handler.removeCallbacks(checkspeedBigtoSmallProgressRunnable);
		last_speed_tenths = speed_tenths;
		speed=0;
		speed_new=0;
		lastProgress = (int) (last_speed_tenths / 3.0);
		speed_tenths = (int) (speed * 10);
		speed_new_tenths=(int) (speed_new*10);
		nowProgress = (int) (speed_tenths / 3.0);
		Log.e("tag", "nowProgress0:"+nowProgress+"lastProgress:"+lastProgress);
		updateArrow();
		if(speed_tenths>=0&&speed_tenths<=300){
			// The progress-inequality check keeps the division that follows from dividing by zero.
			if(last_speed_tenths != speed_tenths&&lastProgress!=nowProgress) {
				to_times = 450 / (Math.abs(lastProgress - nowProgress));
				if (nowProgress > lastProgress) {
					handler.post(checkspeedSmalltobigProgressRunnable);
				} else {
					handler.post(checkspeedBigtoSmallProgressRunnable);
				}
			} else {
				progress_speedView.updateBattery(nowProgress);
			}
		}
	}
	/**
	 * speed_tenths holds the bar speed in tenths, capped at 300. Progress is tenths/3, which gives
	 * a 0 to 100 range. speed_new_tenths drives the arrow.
	 */
	int speed_tenths = 0,last_speed_tenths = 0,speed_new_tenths;
	int lastProgress = 0,nowProgress = 0;
	/**
	 * The message of the most recent caution dialog opened by the launch helpers.
	 */
	String str="";
	/**
	 * Registered once in onCreate and unregistered in onDestroy. Re-inflating the layout does not
	 * register it again.
	 */
	void regist(){
		filter=new IntentFilter("com.pelvivo.fastwheel.ReadDynamicInfo");
		filter.addAction("com.pelvivo.fastwheel.ReadDeviceInfo");
		filter.addAction("broatcastall");
		filter.addAction(DEVICEINFOSEXITT);
		filter.addAction("com.pelvivo.fastwheel.ACTION_DISCONNECTED");
		filter.addAction("com.pelvivo.fastwheel.ACTION_CONNECTED");
		filter.addAction("com.pelvivo.fastwheel.BATTERY_SUCCESS");
		filter.addAction("com.pelvivo.fastwheel.get_c");
		filter.addAction("com.pelvivo.fastwheel.control.result");
		filter.addAction("com.pelvivo.fastwheel.RIDE_SUCCESS");
		filter.addAction("com.pelvivo.fastwheel.RIDE_SU");
		filter.addAction("com.pelvivo.fastwheel.SPEEDMODE_SUCCESS");
		filter.addAction(DEVICEINFOSControl);
		filter.addAction("com.pelvivo.fastwheel.control.stop.result");
		filter.addAction("com.pelvivo.fastwheel.ACTION_OAD_FOM");
		filter.addAction("com.pelvivo.fastwheel.ACTION_PowerCarSuccess");
		filter.addAction("com.pelvivo.fastwheel.ACTION_LockCarSuccess");
		filter.addAction("swdevice.hVewsion_changed");
		
		registerReceiver(receiver, filter);
		
	}

	/**
	 * Maps arrow tenths to degrees at 360 per 300 tenths, using integer arithmetic. For example,
	 * 15.0 gives 150 tenths and 180°. The 99.0 cap gives 990 tenths and 1188°, more than three
	 * turns.
	 */
	private void updateArrow() {
		fromDegrees = toDegrees;
		toDegrees = speed_new_tenths * 360 / 300;
		arrowRotate(fromDegrees, toDegrees);
	}

	/**
	 * Clearing the old animation first lets the new one start from fromDegrees. fillAfter keeps
	 * the arrow at the end angle, and the rotation pivots on the image centre.
	 */
	private void arrowRotate(float fromDegrees, float toDegrees) {
		imageView.clearAnimation();
		arrowAnimation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		arrowAnimation.setDuration(500);
		arrowAnimation.setInterpolator(new LinearInterpolator());
		arrowAnimation.setFillAfter(true);
		imageView.startAnimation(arrowAnimation);
	}

	/**
	 * An OAD broadcast re-inflates the screen only while this is true, that is, between onResume
	 * and onPause.
	 */
	boolean isOnresume;
	String action="";
	/**
	 * The "choice" extra of the latest broadcast, or -1 when absent. A broadcast without the extra
	 * never matches a valid index, so it is ignored by the filtered branches.
	 */
	int get_select=-1;
	BroadcastReceiver receiver=new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			action=intent.getAction();
			get_select=intent.getIntExtra("choice", -1);
			if(action.equals("com.pelvivo.fastwheel.ACTION_OAD_FOM")){
				if(isOnresume){
					updateContentView();
				}
			}else if(action.equals("com.pelvivo.fastwheel.ACTION_PowerCarSuccess")){
				// The loop stops only when the acknowledged value equals the current checkbox. If
				// the user toggled again in the meantime, sending continues.
				boolean value=intent.getBooleanExtra("value", false);
				if(value==radio_help.isChecked()){
					handler.removeCallbacks(powercarRunnable);
				}
			}else if(action.equals("com.pelvivo.fastwheel.ACTION_LockCarSuccess")){
				boolean value=intent.getBooleanExtra("value", false);
				if(value==radio_lock.isChecked()){
					handler.removeCallbacks(lockcarRunnable);
				}
			}else if(action.equals("com.pelvivo.fastwheel.ReadDynamicInfo")){
				Log.e("tag", "getselect:"+get_select +"  select_choice:" +select_choice);
				if(get_select==select_choice){
					// 0xA2 is the int 162, and the byte cast makes it -94 so that it compares
					// correctly with a byte field. When the state matches, startUpdate runs
					// instead of the telemetry update.
					if(device.programState==(byte) 0xA2){
						startUpdate();
						}else{
						Log.e("tag", "ReadDynamicInfo:"+device.speed+" 剩余电量:" +device.battery +" 温度："+device.coolingT+" 新里程："+device.newLegend);
						if(dialog_fail!=null){
							dialog_fail.cancel();
						}
						// Negative battery or temperature readings are skipped. A valid battery
						// reading also cancels the 6-second failure timer.
						if(device.battery>=0){
							tv_battery.setText(""+device.battery+"%");
							progress_battery.setProgress(device.battery);
							handler.removeCallbacks(failInfoRunnable);
						}
						if(device.coolingT>=0){
							// coolingT is divided by 10 with integer division, so 253 shows as
							// 25°C.
							progress_temperature.setProgress(device.coolingT/10);
							tv_temperature.setText(""+device.coolingT/10+"°C");
						}
						// Raw values above 20000 are taken as negative 16-bit numbers, and the
						// magnitude 65536 - raw is used. For example, 65436 becomes 100 before
						// getSpeedTwo converts it.
						if(device.speed>20000){
							speed=MyStatics.getSpeedTwo(65536-device.speed);
						}else{
							speed=MyStatics.getSpeedTwo(device.speed);
						}
						System.out.println(speed+"");
						// The text and the arrow use speed_new. Any value outside [0, 99) shows as
						// 99.0.
						if(0.0<=speed&&speed<99){
							speed_new=speed;
						}else{
							speed_new=99.0;
						}
						handler.removeCallbacks(checkspeedSmalltobigProgressRunnable);
						handler.removeCallbacks(checkspeedBigtoSmallProgressRunnable);
						last_speed_tenths = speed_tenths;
						// The cap applies only to the bar, after speed_new has been copied, so the
						// text can read above 30 while the bar stays at 100.
						if(speed>30){
							speed=30;
						}
						lastProgress = (int) (last_speed_tenths / 3.0);
						speed_tenths = (int) (speed * 10);
						speed_new_tenths=(int) (speed_new*10); 
						nowProgress = (int) (speed_tenths / 3.0);
						Log.e("tag", "nowProgress0:"+nowProgress+"lastProgress:"+lastProgress);
						updateArrow();
						if(speed_tenths>=0&&speed_tenths<=300){
							if(last_speed_tenths != speed_tenths&&lastProgress!=nowProgress) {
								// Spreads the bar animation over about 450 ms whatever the
								// distance. For example, going from 10 to 40 gives 15 ms per step
								// over 30 steps.
								to_times = 450 / (Math.abs(lastProgress - nowProgress));
								if (nowProgress > lastProgress) {
									handler.post(checkspeedSmalltobigProgressRunnable);
								} else {
									handler.post(checkspeedBigtoSmallProgressRunnable);
								}
							} else {
								progress_speedView.updateBattery(nowProgress);
							}
							progress_speedView.updateBattery(nowProgress);
							tv_speed.setText(speed_new+"");
						}
						// The checkboxes follow the device on every poll. setChecked fires their
						// listeners when the state changes, which restarts the matching resend
						// loop.
						if(device.zhuli) {
							radio_help.setChecked(true);

						}else{
							radio_help.setChecked(false);
						}
						if(device.suoche){
							radio_lock.setChecked(true);
						}else{
							radio_lock.setChecked(false);
						}
						System.out.println("=============================");
						tv_nowways.setText(""+MyStatics.getOne(device.newLegend));
						// The total distance saved is the stored total plus the distance of the
						// current trip. It is written per device and then copied to the unkeyed
						// store.
						mySharedPreferences.saveAllWays(device.totalLegend+device.newLegend);
						System.out.println("lin1205 save device.totalLegend: "+device.totalLegend +" device.newLegend:"+device.newLegend);
						tv_allways.setText(""+MyStatics.getOne(mySharedPreferences.getAllWays()));
						allMySharedPreferences.saveAllWays(mySharedPreferences.getAllWays());
						System.out.println("line1213 set and save "+mySharedPreferences.getAllWays());
						System.out.println("=============================");
					
					}
				}
			}else if(action.equals("com.pelvivo.fastwheel.ReadDeviceInfo")){
				Log.e("tag", "ReadDeviceInfo:getselect:"+get_select +"  select_choice:" +select_choice);
				if(get_select==select_choice){
					// The total is shown only when its one-decimal value lies strictly between 0
					// and 9999. Anything else, 0 included, shows "9999".
					if(0.0<MyStatics.getOne(device.totalLegend+device.newLegend)&&MyStatics.getOne(device.totalLegend+device.newLegend)<9999){
						tv_allways.setText(""+MyStatics.getOne(device.totalLegend+device.newLegend));
						System.out.println("line1226 get "+MyStatics.getOne(device.totalLegend+device.newLegend));
					}else{
						tv_allways.setText("9999");
					}
					if(device.battery>=0){
						progress_battery.setProgress(device.battery);
					}
					// Tenths from -500 to 1499 are shown as -50 to 149 °C. Values outside that
					// range only set the text to "150" and leave the gauge unchanged.
					if(device.coolingT>=-500&&device.coolingT<1500){
						progress_temperature.setProgress(device.coolingT/10);
						tv_temperature.setText(""+device.coolingT/10+"℃");
					}else{
						tv_temperature.setText("150");
					}
					tv_nowways.setText(""+MyStatics.getOne(device.newLegend));
					
					// Once the device info has been read, polling of dynamic data starts after 500
					// ms and the OAD state is checked after 3 s. Each is removed before it is
					// posted, so only one copy runs.
					handler.removeCallbacks(startReadDynamicRunnable);
					handler.postDelayed(startReadDynamicRunnable, 500);
					handler.removeCallbacks(checkIsOADState);
					handler.postDelayed(checkIsOADState, 3000);
				}
			}else if(action.equals("broatcastall")){
				finish();
			}else if(action.equals(DEVICEINFOSEXITT)){
				finish();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}else if(action.equals("com.pelvivo.fastwheel.ACTION_CONNECTED")){
				// Clears all connection UI and restores totalLegend from the saved total. It
				// cancels the disconnect and connect timeouts, then restarts the 6-second failure
				// timer, the poll and the OAD check.
				if(get_select==select_choice){
					handler.removeCallbacks(progress_dialog_runnable);
					stopProgressBar();
					if(dialog!=null){
						dialog.cancel();
					}
					if(myDialog!=null){
						myDialog.cancel();
					}
					tv_allways.setText(""+MyStatics.getOne(mySharedPreferences.getAllWays()));
					// The device's total is reloaded from storage, because dynamic reads save
					// totalLegend + newLegend.
					device.totalLegend = mySharedPreferences.getAllWays();
					System.out.println("line1265 get "+MyStatics.getOne(mySharedPreferences.getAllWays()));
					handler.removeCallbacks(checkiISConnectRunnable);
					handler.removeCallbacks(checkConnectRunnable);
					handler.removeCallbacks(checkIsOADState);
					handler.removeCallbacks(failInfoRunnable);
					handler.postDelayed(failInfoRunnable, 6000);
					
					handler.removeCallbacks(startReadDynamicRunnable);
					handler.postDelayed(startReadDynamicRunnable, 500);
					handler.postDelayed(checkIsOADState, 3000);
				}
			}else if(action.equals("com.pelvivo.fastwheel.BATTERY_SUCCESS")){
				if(get_select==select_choice){
					handler.removeCallbacks(checkSendBrightnessRunnable);
				}
			}else if (action.equals("com.pelvivo.fastwheel.RIDE_SUCCESS")) {
				if(get_select==select_choice){
					handler.removeCallbacks(checkSendRideRunnable);
				}
			}else if (action.equals("com.pelvivo.fastwheel.SPEEDMODE_SUCCESS")) {
				if(get_select==select_choice){
					handler.removeCallbacks(checkSendSpeedModeRunnable);
				}
			}else if (action.equals("com.pelvivo.fastwheel.RIDE_SU")) {
				if(get_select==select_choice){
					handler.removeCallbacks(checkSendCruiseRunnable);
				}
			}else if(action.equals("com.pelvivo.fastwheel.ACTION_DISCONNECTED")){
				if(get_select==select_choice){
					reconnect();
					// Unless ACTION_CONNECTED removes it within 5 s, checkiISConnectRunnable
					// resets the gauges and shows the not-connected dialog.
					handler.postDelayed(checkiISConnectRunnable, 5000);
				}
			}else if(action.equals("com.pelvivo.fastwheel.get_c")){
				if(get_select==select_choice){
					showOADFailDiage(getString(R.string.device_oad_fail_reset).toString());
				}
			}else if(action.equals("com.pelvivo.fastwheel.control.result")){
				if(get_select==select_choice){
					
					// Any control result stops the start-control resend loop. The control screen
					// opens only for status 1 while a user request is pending.
					handler.removeCallbacks(checkSendControlRunnable);
					int result_flag=intent.getIntExtra("controlstatus", 0);
					Log.i("tag", "控制"+result_flag);
					if(result_flag==1&&isContral){
						isContral = false;
						handler.removeCallbacks(checkSendStopControlRunnable);
						Intent intent1=new Intent(DeviceInfosActivity.this,DeviceControlActivity.class);
						intent1.putExtra(MyBleService.CHOICE, select_choice);
						startActivity(intent1);
					}
				}
			}else if (action.equals(DEVICEINFOSControl)) 
			{
				is_control_stop = true;
				Log.i("tag", "stop control statrt");
				// The stop command is sent once at once and then every 300 ms until
				// control.stop.result arrives for this device.
				device.stopRemoteControl(); 
				handler.removeCallbacks(checkSendStopControlRunnable);
				handler.postDelayed(checkSendStopControlRunnable, 300);
			}
			else if (action.equals("com.pelvivo.fastwheel.control.stop.result")) {
				if(get_select==select_choice){
					is_control_stop=false;
					Log.i("tag", "stop control sucess");
					handler.removeCallbacks(checkSendStopControlRunnable);
				}
			}else if(action.equals("swdevice.hVewsion_changed")){
				// Re-inflates the screen for the new hardware version, then reruns the resume
				// setup so that polling and timers restart against the new views.
				updateContentView();  
				initOnResume();
			}
		}
	};
	
	/**
	 * 骑行模式发送
	 */
	Runnable checkSendRideRunnable =new Runnable() {
		@Override
		public void run() {
			// Reads the preference on every run, so the latest selection is resent. RIDE_SUCCESS
			// for this device ends the loop.
			if(mySharedPreferences.getModelComfort()){
				device.setRideMode(SWDevice.RideMode.RideMode_Comfot);
			}else{
				device.setRideMode(SWDevice.RideMode.RideMode_Sport);
			}
			handler.postDelayed(this, 200);  
		}
		
	};
	
	/**
	 * Posted 5 s after a disconnect, and removed by ACTION_CONNECTED, onPause and onDestroy.
	 */
	Runnable checkiISConnectRunnable = new Runnable() {
		@Override
		public void run() {
			reset();
			showNotConnectDiage(getString(R.string.device_no_connect).toString());
		}
	};
	/**
	 * Milliseconds between single progress steps of the bar animation, set to 450 divided by the
	 * step count.
	 */
	int to_times=0;
	/**
	 * Moves lastProgress up by one per run and draws it, then reposts until it reaches
	 * nowProgress. The receiver removes and reposts the loop whenever a new reading changes the
	 * target.
	 */
	Runnable checkspeedSmalltobigProgressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(nowProgress > lastProgress){
				lastProgress++;
				if(lastProgress >= nowProgress){
					Log.e("tag", "nowProgress1:"+nowProgress+"lastProgress:"+lastProgress);
					lastProgress = nowProgress;
					progress_speedView.updateBattery(lastProgress);
				}else{
					Log.e("tag", "nowProgress2:"+nowProgress+"lastProgress:"+lastProgress);
					progress_speedView.updateBattery(lastProgress);
					handler.postDelayed(this, to_times);
				}
			}
		}
	};
	
	/**
	 * Mirror of the rising loop. It counts lastProgress down one step per run, and the equality
	 * clamp stops it exactly at nowProgress.
	 */
	Runnable checkspeedBigtoSmallProgressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if(nowProgress < lastProgress){
				lastProgress--;
				if(lastProgress <= nowProgress){
					lastProgress = nowProgress;
					Log.e("tag", "nowProgress3:"+nowProgress+"lastProgress:"+lastProgress);
					progress_speedView.updateBattery(lastProgress);
				}else{
					Log.e("tag", "nowProgress4:"+nowProgress+"lastProgress:"+lastProgress);
					progress_speedView.updateBattery(lastProgress);
					handler.postDelayed(this, to_times);
				}
			}
		}
	}; 
	/**
	 * speed is the value capped at 30 for the bar; speed_new is the value capped at 99.0 for the
	 * text and the arrow.
	 */
	double speed=0;
	double speed_new=0;
	/**
	 * Created with the activity on the main thread, so every Runnable posted here may touch views.
	 * Message 3 is the only one handled, and it shows the info-failure dialog.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 3:
					showGetInfoFail();
					break;
				default:
					break;
			}
		};
	};
	/**
	 * Posted 6 s after resume or connect. The first valid battery reading removes it; otherwise it
	 * shows the failure dialog through message 3.
	 */
	Runnable failInfoRunnable=new Runnable() {
		
		@Override
		public void run() {
			if(!get_fail_flag){
				handler.sendEmptyMessage(3);
			}
		}
	};
	/**
	 * Asks for device info once a second while connected and hVersion is null or empty. It stops
	 * reposting as soon as the version is known or the device disconnects.
	 */
	Runnable readDeviceInfoRunnable=new Runnable() {
		
		@Override
		public void run() {
			if(device.isConnected()){
				
				if(device.hVersion==null||device.hVersion.equals("")){
					device.readDeviceInfo();
					handler.postDelayed(readDeviceInfoRunnable, 1000);
				}
			}
		}
	};
	/**
	 * If the device reports the 0xA2 program state, this opens the update screen only once,
	 * guarded by b_oad.
	 */
	Runnable checkIsOADState = new Runnable() {
		@Override
		  public void run() {
			if(device.programState==(byte) 0xA2&&!b_oad){
				b_oad=true;
				startUpdate();
			}
		}
	};
	String dialog_sString="";
	/**
	 * Appends one dot every 200 ms up to six dots and then starts again at one, so the connecting
	 * caption cycles from one dot to six.
	 */
	Runnable progress_dialog_runnable = new Runnable() {
		
		@Override  
		public void run() {
			if(dialog_sString.length()<6){
				dialog_sString=dialog_sString+".";
			}else{
				dialog_sString=".";
			}
			tv_connectting_caution.setText(getString(R.string.device_connecting).toString()+dialog_sString);
			handler.postDelayed(progress_dialog_runnable, 200);
		}
	};
	/**
	 * Posted 10 s after a reconnect request. ACTION_CONNECTED and stopProgressBar remove it;
	 * otherwise it hides the spinner and offers a retry.
	 */
	Runnable checkConnectRunnable = new Runnable() {
		
		@Override
		public void run() {
			stopProgressBar();
			showDeviceTextDialog();
		}
	};
	/**
	 * 亮度发送
	 */
	Runnable checkSendBrightnessRunnable =new Runnable() {
		
		@Override
		public void run() {
			// Sends the last slider value every 200 ms. The BATTERY_SUCCESS branch removes the
			// loop.
			device.setBrightness(brightness_progress);
			handler.postDelayed(this, 200);  
		}
		
	};
	/**
	 * 进入控制模式
	 */
	Runnable checkSendControlRunnable =new Runnable() {
		
		@Override
		public void run() {
			// Start-control resend loop. A control.result broadcast for this device removes it.
			device.startRemoteControl();
			handler.postDelayed(this, 200);  
		}
		
	};
	/**
	 * 停止控制模式
	 */
	Runnable checkSendStopControlRunnable =new Runnable() {
		
		@Override
		public void run() {
			// Resent every 300 ms until control.stop.result arrives for this device.
			device.stopRemoteControl();
			handler.postDelayed(this, 300);  
		}
		
	};
	/**
	 * 速度模式发送
	 */
	Runnable checkSendSpeedModeRunnable =new Runnable() {
		@Override
		public void run() {
			// Reads the stored child or adult choice on each run. SPEEDMODE_SUCCESS ends the loop.
			if(mySharedPreferences.getModelChild()){
				device.setRideSpeedMode(SWDevice.RideSpeedMode.RideSpeed_Child);
			}else{
				device.setRideSpeedMode(SWDevice.RideSpeedMode.RideSpeed_Adult);
			}
			handler.postDelayed(this, 200);
		}
		
	};
	/**
	 * Runs every 500 ms whether or not the device is connected, but asks for dynamic data only
	 * while it is connected. Only onPause and onDestroy stop it.
	 */
	Runnable startReadDynamicRunnable = new Runnable() {

		@Override
		public void run() {
			if(device.isConnected()){
				if(device.getBluetoothDevice()!=null){
					Log.e("tag", "\u7487\u8bf2\u5f47\u9354\u3126\ufffd\u4f79\u669f\u934a\ufffd;;;;device\u6d93\u5d84\u8d1f\u7ecc\ufffd");
				}
				device.readDynamicInfo();
				Log.e("tag", "\u7487\u8bf2\u5f47\u9354\u3126\ufffd\u4f79\u669f\u934a\ufffd");
			}
			handler.postDelayed(startReadDynamicRunnable, 500);
		}
	};
	Runnable stopReadDynamicRunnable=new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(startReadDynamicRunnable);
		}
	};
	/**
	 * Last brightness chosen on the slider, or 0 after the light is turned off. The brightness
	 * loop resends this value.
	 */
	int brightness_progress=0;
	
	Runnable checkSendCruiseRunnable =new Runnable() {
		
		@Override
		public void run() {
			if(device.dingsu){
				device.setCruiseMode(SWDevice.RideCruise.RideMode_Open);
			}else{
				device.setCruiseMode(SWDevice.RideCruise.RideMode_Close);
			}
			// Each run also resyncs the indicator, because its listener accepts only
			// device.dingsu.
			radio_cruise.setChecked(device.dingsu);
			handler.postDelayed(this, 200);  
		}
		
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.deviceinfos_back:
			onBackPressed();
			break;
		case R.id.deviceinfos_set:
			if (!device.isConnected()) {
				showUnConnectDiage(getString(R.string.device_un_connect)
						.toString());
			} else {
				startDetailActivity();
			}
			break;
		case R.id.radio_light:
			// While the brightness popup is showing, a tap only closes it. Turning the light off
			// sends 0 but keeps the saved brightness. Turning it on sends the saved value and
			// opens the slider, and the button stays unchecked when that value is 0.
			if (light_on) {
				if (menuWindow != null && menuWindow.isShowing()) {
					menuWindow.dismiss();
				} else {
					light_on = light_on ? false : true;
					re_light.setChecked(light_on);
					device.setBrightness(0);
					brightness_progress = 0;
				}
			} else {
				if (menuWindow != null && menuWindow.isShowing()) {
					menuWindow.dismiss();
				} else {
					light_on = light_on ? false : true;
					if (mySharedPreferences.getBrightnessValue() > 0) {
						re_light.setChecked(light_on);
					} else {
						re_light.setChecked(false);
					}
					device.setBrightness(mySharedPreferences.getBrightnessValue());
					showPopupWindow();
				}
			}
			break;
		case R.id.radio_level:
			startDeviceLeve();
			break;
		case R.id.radio_update:
			startUpdate();
			break;
		case R.id.radio_control:
			if (!device.isConnected()) {
				showUnConnectDiage(getString(R.string.device_un_connect)
						.toString());
			} else {
				// Marks a user request, sends start once at once, and resends every 200 ms until
				// control.result arrives.
				isContral = true;
				handler.removeCallbacks(checkSendControlRunnable);
				device.startRemoteControl();
				handler.postDelayed(checkSendControlRunnable, 200);
			}
			break;
		case R.id.radio_model:
			// Opens the shared two-option panel for ride mode and preselects the stored choice. If
			// the selection changes, the group listener sends it.
			modeType = 0;
			relate_all_two.setVisibility(View.VISIBLE);
			radio_top.setText(getString(R.string.comfort));
			radio_down.setText(getString(R.string.motion));
			
			if (mySharedPreferences.getModelComfort()) {
				radio_top.setChecked(true);
			} else {
				radio_down.setChecked(true);
			}
			break;
		case R.id.radio_speed:
			modeType = 1;
			relate_all_two.setVisibility(View.VISIBLE);
			radio_top.setText(getString(R.string.children));
			radio_down.setText(getString(R.string.adult));
			if (mySharedPreferences.getModelChild()) {
				radio_top.setChecked(true);
			} else {
				radio_down.setChecked(true);
			}
			break;
		case R.id.radio_wheel:
			if (!device.isConnected()) {
				showUnConnectDiage(getString(R.string.device_un_connect)
						.toString());
			} else {
				startColorActivity();
			}
			break;
		case R.id.radio_positioning:
			toFoot();
			break;
		case R.id.radio_help:
			if (!device.isConnected()) {
				showUnConnectDiage(getString(R.string.device_un_connect)
						.toString());
			} else {
				device.powerCar(true);
			}
			break;
		case R.id.radio_lock:
			if (!device.isConnected()) {
				showUnConnectDiage(getString(R.string.device_un_connect)
						.toString());
			} else {
				device.lockCar(true);
			}
			break;
		case R.id.radio_looking:
			if (!device.isConnected()) {
				showUnConnectDiage(getString(R.string.device_un_connect)
						.toString());
			} else {
				device.findCar();
			}
			break;
		case R.id.radio_gas:
			startDeviceGas();
			break;
		// Tapping the panel background hides it, and modeType keeps its last value.
		case R.id.relate_all_two:
			relate_all_two.setVisibility(View.GONE);
			break;
		case R.id.radio_sensor:
			Intent intent = new Intent(this, SensorActivity.class);
			intent.putExtra("choice", select_choice);
			startActivity(intent);
			break;
		case R.id.radio_cruise:
			modeType = 3;
			relate_all_two.setVisibility(View.VISIBLE);
			radio_top.setText(getString(R.string.open));
			radio_down.setText(getString(R.string.close));
			if (mySharedPreferences.getModelOpen()) {
				radio_top.setChecked(true);
			} else {
				radio_down.setChecked(true);
			}
			break;
		case R.id.radio_third:
			startDeviceThird();
			break;
		default:
			break;
		}
	}

	void startDetailActivity() {
		Intent intent = new Intent(this,DetailActivity.class);
		intent.putExtra(MyBleService.CHOICE, select_choice);
		startActivity(intent);
	}

	SelectPicPopupWindow menuWindow;

	/**
	 * 显示popupwindow
	 */
	private void showPopupWindow() {
		// 实例化SelectPicPopupWindow
		menuWindow = new SelectPicPopupWindow(this, mySharedPreferences.getBrightnessValue(), seekBarChangeListener);
		// 显示窗口
		View view=findViewById(R.id.radio_light);
		// location[1] is the top of the light button on screen. The y offset is that value minus
		// the popup height, used with Gravity.BOTTOM.
		int [] location = new int[2];
		view.getLocationOnScreen(location);
		menuWindow.showAtLocation(view,
				Gravity.BOTTOM, 0, location[1]-menuWindow.getHeight()); // 设置layout在PopupWindow中显示的位置
	}

	boolean seekbar_flag;
	/**
	 * Each slider change sends the value at once, updates the light button and saves the value.
	 * Releasing the slider sends again and starts the 200 ms brightness resend loop.
	 */
	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

			Log.e("tag", "stop seekbar");
			device.setBrightness(brightness_progress);
			handler.removeCallbacks(checkSendBrightnessRunnable);
			handler.postDelayed(checkSendBrightnessRunnable, 200);
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			brightness_progress = progress;
			device.setBrightness(progress);
			if (progress == 0) {
				re_light.setChecked(false);
				light_on = false;
			} else {
				re_light.setChecked(true);
				light_on = true;
			}
			mySharedPreferences.saveBrightnessValue(progress);
		}
	};

	/**
	 * Chooses the map screen by locale. A Chinese locale opens FootMap2Activity. Other locales
	 * need Google Play services for FootGoogleMap2Activity; without them a caution dialog is
	 * shown.
	 */
	void toFoot() {
		if (MyStatics.isChinese(this)) {
			Intent intent = new Intent(this, FootMap2Activity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
		} else {
			if (MyStatics.checkGooglePlayServicesAvailable(this)) {
				Intent intent = new Intent(this, FootGoogleMap2Activity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
			} else {
				showOADFailDiage(getString(R.string.no_google_service)
						.toString());
			}
		}
	}

	void startColorActivity() {
		Intent intent = new Intent(this, DeviceColorActivity.class);
		intent.putExtra(MyBleService.CHOICE, select_choice);
		startActivity(intent);
	}

	void startDeviceControl() {
		Intent intent = new Intent(this, DeviceControlActivity.class);
		intent.putExtra(MyBleService.CHOICE, select_choice);
		startActivity(intent);
	}

	void startDeviceLeve() {
		if (device.isConnected()) {
			Intent intent = new Intent(this, DeviceLeveActivity.class);
			intent.putExtra("choice", select_choice);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
		} else {
			str = getString(R.string.device_leve_not_connected).toString();
			showOADFailDiage(str);
		}
	}

	void startDeviceGas() {
		if (device.isConnected()) {
			Intent intent = new Intent(this, DeviceGasActivity.class);
			intent.putExtra("choice", select_choice);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
		} else {
			str = getString(R.string.device_gas_not_connected).toString();
			showOADFailDiage(str);
		}
	}

	/**
	 * Unlike the other launch helpers, this one does nothing when the device is disconnected.
	 */
	void startDeviceThird() {
		if (device.isConnected()) {
			Intent intent = new Intent(this, DeviceThird2Activity.class);
			intent.putExtra("choice", select_choice);
			startActivity(intent);
			overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
		}
	}

	/**
	 * Allows one launch of the update screen per resume. This stops the repeated 0xA2 reports from
	 * the 500 ms poll from stacking update screens. initOnResume sets it back to true.
	 */
	private boolean updateFlag = true;

	void startUpdate() {
		if (updateFlag) {
			if (device.isConnected()) {
				Intent intent = new Intent(this, DeviceFwUpdateActivity.class);
				intent.putExtra("choice", select_choice);
				startActivity(intent);
				overridePendingTransition(R.anim.enter_right, R.anim.exit_left);
				updateFlag = false;
			} else {
				str = getString(R.string.oad_not_connected).toString();
				showOADFailDiage(str);
			}
		}
	}

	/**
	 * Shows the spinner and starts the dot animation. The callers post checkConnectRunnable as the
	 * 10-second timeout.
	 */
	void showProgressBar() {

		tv_connectting_caution.setVisibility(View.VISIBLE);
		progressBar_connecting.setVisibility(View.VISIBLE);
		handler.post(progress_dialog_runnable);
	}

	/**
	 * Also removes the connect timeout, so hiding the spinner cancels the retry dialog.
	 */
	void stopProgressBar() {
		handler.removeCallbacks(progress_dialog_runnable);
		tv_connectting_caution.setVisibility(View.GONE);
		progressBar_connecting.setVisibility(View.GONE);
		handler.removeCallbacks(checkConnectRunnable);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnresume = true;
		initOnResume();
		wakeLock.acquire();
	}

	/**
	 * When disconnected, asks for a reconnect, shows the spinner and arms the 10 s timeout. When
	 * connected with a known hVersion, polling starts at once; otherwise device info is read after
	 * 1 s. In both connected cases the OAD check runs at 3 s and the failure timer at 6 s.
	 */
	private void initOnResume() {
		updateFlag = true;
		if(radio_third!=null){
			radio_third.setChecked(device.sandang);
		}
		if(device!=null){
			tv_title.setText(device.alias);
		}
		if (device!=null&&!device.isConnected()) {
			reconnect();
			showProgressBar();
			handler.postDelayed(checkConnectRunnable, 10000);
		}else{
			Log.i("tag", "device.programState:"+device.programState);
			if(device.hVersion!=null&&!device.hVersion.equals("")){
				handler.post(startReadDynamicRunnable);
				handler.postDelayed(checkIsOADState, 3000);
			}else{
				handler.postDelayed(readDeviceInfoRunnable, 1000);
				handler.postDelayed(checkIsOADState, 3000);
			}
			handler.postDelayed(failInfoRunnable, 6000);
		}
	}
	/**
	 * A dialog that cannot be cancelled. The left button starts another reconnect cycle with a 10
	 * s timeout, and the right button only closes it.
	 */
	private void showDeviceTextDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_text,
				null);
		dialog = new Dialog(this, R.style.MyDialog);
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.show();
		Button btn_left = (Button) view.findViewById(R.id.left_button);
		Button btn_right = (Button) view.findViewById(R.id.right_button);
		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				reconnect();
				showProgressBar();
				handler.postDelayed(checkConnectRunnable, 10000);
			}
		});
		btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Replaces any earlier failure dialog, so only one is shown. The next successful dynamic read
	 * cancels it.
	 */
	void showGetInfoFail() {
		if (dialog_fail != null) {
			dialog_fail.cancel();
		}
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_get_info_fail, null);
		dialog_fail = new Dialog(this, R.style.MyDialog);
		dialog_fail.setContentView(view);
		dialog_fail.show();
		Button btn_ok = (Button) view.findViewById(R.id.button_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog_fail.dismiss();
			}
		});
	}

	/**
	 * Caution dialog whose OK only dismisses. It cancels any earlier myDialog first, and the three
	 * helpers below do the same, so only one caution dialog is shown at a time.
	 */
	void showOADFailDiage(String str) {
		if (myDialog != null) {
			myDialog.cancel();
		}
		myDialog = new MyDialog(DeviceInfosActivity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(str);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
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
	 * OK also finishes the activity, so a disconnected action sends the user back.
	 */
	void showUnConnectDiage(String str) {
		if (myDialog != null) {
			myDialog.cancel();
		}
		myDialog = new MyDialog(DeviceInfosActivity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(str);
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

	/**
	 * OK dismisses and plays the slide animation, but the activity stays open.
	 */
	void showUnConnectDiage2(String str) {
		if (myDialog != null) {
			myDialog.cancel();
		}
		myDialog = new MyDialog(DeviceInfosActivity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(str);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
			}
		});
		myDialog.show();
	}

	/**
	 * OK retries the reconnect only if the device is still disconnected.
	 */
	void showNotConnectDiage(String str) {
		if (myDialog != null) {
			myDialog.cancel();
		}
		myDialog = new MyDialog(DeviceInfosActivity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(str);
		myDialog.setLeftButtonText(getText(R.string.ok).toString());
		myDialog.setCancelable(false);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				if (device!=null&&!device.isConnected()) {
					reconnect();
					showProgressBar();
					handler.postDelayed(checkConnectRunnable, 10000);
				}
			}
		});
		myDialog.show();
	}

	/**
	 * Asks the BLE service, through a broadcast, to reconnect the device at this index.
	 */
	void reconnect() {
		Intent intent = new Intent("com.pelvivo.fastwheel.reconnect");
		intent.putExtra(MyBleService.CHOICE, select_choice);
		sendBroadcast(intent);
	}

	/**
	 * Broadcasts to the service action with CHOICE set to 2 and the device index under "select".
	 * onPause and onDestroy send it.
	 */
	void disReconnect() {
		Intent intent = new Intent("com.pelvivo.fastwheel.bleservice");
		intent.putExtra(MyBleService.CHOICE, 2);
		intent.putExtra("select", select_choice);
		sendBroadcast(intent);
	}

	/**
	 * Stops every command resend loop, the poll and the dial animation, so nothing is sent to the
	 * device while the screen is hidden. The wake lock release pairs with the acquire in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
		isOnresume = false;
		stopProgressBar();
		disReconnect();
		handler.removeCallbacks(checkiISConnectRunnable);
		handler.removeCallbacks(startReadDynamicRunnable);
		handler.removeCallbacks(checkSendBrightnessRunnable);
		handler.removeCallbacks(checkSendStopControlRunnable);
		handler.removeCallbacks(checkSendControlRunnable);
		handler.removeCallbacks(checkSendRideRunnable);
		handler.removeCallbacks(checkSendSpeedModeRunnable);
		handler.removeCallbacks(checkSendCruiseRunnable);
		handler.removeCallbacks(checkspeedSmalltobigProgressRunnable);
		handler.removeCallbacks(checkspeedBigtoSmallProgressRunnable);
		handler.removeCallbacks(readDeviceInfoRunnable);
		handler.removeCallbacks(lockcarRunnable);
		handler.removeCallbacks(powercarRunnable);
	}

	/**
	 * finish and the right-slide transition follow the default back handling, so the exit
	 * animation is consistent.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.enter_left, R.anim.exit_right);
	}

	/**
	 * Cancels the dialogs and timers and unregisters the receiver that onCreate registered.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (myDialog != null) {
			myDialog.cancel();
		}
		if (dialog_fail != null) {
			dialog_fail.cancel();
		}
		if (dialog != null) {
			dialog.cancel();
		}
		stopProgressBar();
		disReconnect();
		handler.removeCallbacks(failInfoRunnable);
		handler.removeCallbacks(checkIsOADState);
		handler.removeCallbacks(checkiISConnectRunnable);
		handler.removeCallbacks(checkSendBrightnessRunnable);
		handler.removeCallbacks(startReadDynamicRunnable);
		handler.removeCallbacks(checkSendStopControlRunnable);
		handler.removeCallbacks(checkSendControlRunnable);
		unregisterReceiver(receiver);
	}
}
