/*
 * Hosts the app's three-tab main screen and the app-wide housekeeping around it. onCreate copies
 * stored user data into MyStatics, starts a background version check, builds the Home, device and
 * user tabs, and registers a receiver for exit, update and screen-off broadcasts that stays
 * registered until onDestroy. The custom tab buttons drive tabHost through onClick, which also
 * repaints the highlight and sets flag; onResume reads flag to decide whether to jump back to
 * Home. The back key does not finish the activity but sends the user to the home screen, while the
 * exit broadcast stops the Bluetooth service and ends the process.
 */
package com.pelvivo.fastwheel;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelvivo.device.DeviceActivity;
import com.pelvivo.device.DeviceFwUpdateActivity;
import com.pelvivo.home.VideoActivity;
import com.pelvivo.manager.SKNotificationManager;
import com.pelvivo.service.DownloadService;
import com.pelvivo.service.MyBleService;
import com.pelvivo.usermsg.UserMessageActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;
import com.pelvivo.view.MyDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TabActivity implements View.OnClickListener{
	private String tag="MainActivity";
	/**
	 * Action strings handled by MyBroadcastReceiver; senders must use these exact values, since
	 * onReceive compares them with equals.
	 */
	public static String EXIT="com.pelvivo.fastwheel.EXIT";
	public static String UPDATEMAN="com.pelvivo.fastwheel.update";
	
	private MApplication application;
	
	//当前tab页内容
	private LinearLayout btn_video,btn_device,btn_user;
	private ImageView videoImageView,deviceImageView,userImageView;
	private TextView videoTextView,deviceTextView,userTextView;
	private Button btn_upload;//上传按钮
	public TabHost tabHost;
	
	MySharedPreferences preferences;
	
	/**
	 * True while the Home tab is the chosen one; onResume resets to Home only when it is set, and
	 * backRun clears it so coming back from the launcher keeps whatever tab was showing.
	 */
	boolean flag=true;
	public int fragMentChoice=1;
	
	MyBleService myBleService;
	
	Intent intent;
	
	/**
	 * Action sent to other components from backRun and from the EXIT branch of the receiver.
	 */
	public static final String BROATCASTALL="broatcastall";
	
	MyBroadcastReceiver receiver;//广播
	
	MySharedPreferences mPreferences;//用户信息的表  

	private List<MySharedPreferences> list_preferences = new ArrayList<MySharedPreferences>();//共享变量的表
	
	/**
	 * Created on the main thread, so runnables posted here run on the UI thread.
	 */
	Handler handler=new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView and only does anything on devices for which hasSmartBar
		// returns true.
		hide(getWindow().getDecorView());
		setContentView(R.layout.activity_main);
		myBleService=MyBleService.getInstance();
		// Returns at once; the check runs on its own thread and may show the update dialog later.
		checkUpdate();
		
		mPreferences = MySharedPreferences.getInstance(MainActivity.this);
		
		final LinearLayout mainLayout=(LinearLayout)findViewById(R.id.main_window);
		// Caches the stored user id, alias and head image details in static fields so other
		// screens can read them without going back to preferences.
		MyStatics.userId = mPreferences.getUserId();
		MyStatics.Alais = mPreferences.getAlais();
		MyStatics.headImageNetUrl = mPreferences.getUserImageUrl();
		MyStatics.headImageName = mPreferences.getHeadImageName();
		// canUse records whether the device supports Bluetooth Low Energy; it is reset on every
		// create, so it always matches the current device.
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			MyStatics.canUse=false;
		}else {
			MyStatics.canUse=true;
		}

		// During onCreate the layout has not been measured yet and getHeight would return 0, so
		// the height of main_window is read 1000 ms later, after the first layout pass.
		handler.postDelayed(new Runnable() 
		{
			public void run() 
			{
				MyStatics.height=mainLayout.getHeight();
			}
		}, 1000);
	
		application=(MApplication) getApplication();
		
		btn_video=(LinearLayout)findViewById(R.id.btn_video);
		btn_device=(LinearLayout)findViewById(R.id.btn_device);
		btn_user=(LinearLayout)findViewById(R.id.btn_user);
		
		btn_video.setOnClickListener(this);
		btn_device.setOnClickListener(this);
		btn_user.setOnClickListener(this);
		
		videoImageView=(ImageView)findViewById(R.id.videoview);
		videoTextView=(TextView)findViewById(R.id.videotxt);
		
		deviceImageView=(ImageView)findViewById(R.id.devicevideo);
		deviceTextView=(TextView)findViewById(R.id.devicetxt);
		
		userImageView=(ImageView)findViewById(R.id.userview);
		userTextView=(TextView)findViewById(R.id.usertxt);
		
		btn_upload=(Button)findViewById(R.id.btn_upload);

		btn_upload.setOnClickListener(this);
		
		// Notifications are cleared both when the screen is created and when it is destroyed.
		SKNotificationManager.cancelAll();
		
		// Tabs are added in the order Home, device, user, so index 0 is Home; onClick, onResume
		// and the receiver switch tabs by these exact tag strings.
		tabHost=getTabHost();
		Intent intent= new Intent().setClass(this, VideoActivity.class);
		TabHost.TabSpec spec=tabHost.newTabSpec("Home").setIndicator("Home").setContent(intent);
		tabHost.addTab(spec);
		
		intent=new Intent().setClass(this, DeviceActivity.class);
		spec=tabHost.newTabSpec("device").setIndicator("device").setContent(intent);
		tabHost.addTab(spec);
		
		intent=new Intent().setClass(this, UserMessageActivity.class);
		spec=tabHost.newTabSpec("user").setIndicator("user").setContent(intent);
		tabHost.addTab(spec);
		tabHost.setCurrentTab(0);
		
		// The receiver registered here is unregistered in onDestroy, so the two calls must stay
		// paired.
		IntentFilter filter=new IntentFilter();
		filter.addAction(EXIT);
		filter.addAction(UPDATEMAN);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		receiver=new MyBroadcastReceiver();
		this.registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		Log.e(tag, "hehe onResume flag:"+flag);
		// showFlag is false while super.onResume and the tab reset run and becomes true only after
		// them.
		MyStatics.showFlag =false;
		super.onResume();
		if(flag){
			tabHost.setCurrentTabByTag("Home");
			btn_upload.setVisibility(View.VISIBLE);
			videoTextView.setTextColor(getResources().getColor(R.color.item_blue));
			deviceTextView.setTextColor(getResources().getColor(R.color.item_white));
			userTextView.setTextColor(getResources().getColor(R.color.item_white));

			videoImageView.setImageResource(R.drawable.icon_video_press);
			deviceImageView.setImageResource(R.drawable.icon_device_nomal);
			userImageView.setImageResource(R.drawable.icon_my_nomal);
		}
		MyStatics.showFlag =true;
		// The analytics resume and pause calls are both gated on the same switch, so they always
		// stay paired.
		if(MyStatics.UMENG_SDK_OPEN){
			MobclickAgent.onResume(this);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(MyStatics.UMENG_SDK_OPEN){
			MobclickAgent.onPause(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		SKNotificationManager.cancelAll();
		super.onDestroy();
		unregisterReceiver(receiver);
	}
	
	
	void broadcastAll(){
		Intent intent = new Intent(BROATCASTALL);
		sendBroadcast(intent);
	}
	
	
	/**
	 * Handles the back key: notifies listeners, clears flag and opens the launcher, which moves
	 * this task to the background without finishing MainActivity, so its tabs and receiver stay
	 * alive.
	 */
	void backRun(){
		  // While DeviceFwUpdateActivity.isOAD is true, the BROATCASTALL broadcast is skipped.
		  if(!DeviceFwUpdateActivity.isOAD){
			  broadcastAll();
		  }
		  flag = false;
		  Intent homeIntent = new Intent(Intent.ACTION_MAIN);       
		  homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		  homeIntent.addCategory(Intent.CATEGORY_HOME);
		  startActivity(homeIntent);
	}
	@SuppressLint("ShowToast")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	  boolean returnValue = false;
	  // Only the ACTION_DOWN of the back key is consumed; every other event, including the back
	  // key's ACTION_UP, goes to the default dispatch.
	  if (event.getAction() == KeyEvent.ACTION_DOWN
			    && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
		  backRun();
		  returnValue = true;
	  }
	  else {
	   returnValue = super.dispatchKeyEvent(event);
	  }
	  return returnValue;

	}
	
	private void stopBleService(){
		Intent intent=new Intent(this, MyBleService.class);
		stopService(intent);
	}

	@SuppressLint("Override")
	@Override
	public void onClick(View v) {
		// Each case keeps the same rule: switch the tab, set flag to true only for Home, show the
		// upload button only on Home, and paint the chosen tab blue with its pressed icon while
		// the other two get white text and normal icons.
		switch (v.getId()) {
		case R.id.btn_video:
			tabHost.setCurrentTabByTag("Home");
			flag = true;
			btn_upload.setVisibility(View.VISIBLE);
			videoTextView.setTextColor(getResources().getColor(R.color.item_blue));
			deviceTextView.setTextColor(getResources().getColor(R.color.item_white));
			userTextView.setTextColor(getResources().getColor(R.color.item_white));

			videoImageView.setImageResource(R.drawable.icon_video_press);
			deviceImageView.setImageResource(R.drawable.icon_device_nomal);
			userImageView.setImageResource(R.drawable.icon_my_nomal);
			break;
		case R.id.btn_device:
			tabHost.setCurrentTabByTag("device");
			flag = false;
			btn_upload.setVisibility(View.INVISIBLE);
			videoTextView.setTextColor(getResources().getColor(R.color.item_white));
			deviceTextView.setTextColor(getResources().getColor(R.color.item_blue));
			userTextView.setTextColor(getResources().getColor(R.color.item_white));

			videoImageView.setImageResource(R.drawable.icon_video_nomal);
			deviceImageView.setImageResource(R.drawable.icon_device_press);
			userImageView.setImageResource(R.drawable.icon_my_nomal);
			break;
		case R.id.btn_user:
			tabHost.setCurrentTabByTag("user");
			flag = false;
			btn_upload.setVisibility(View.INVISIBLE);
			videoTextView.setTextColor(getResources().getColor(R.color.item_white));
			deviceTextView.setTextColor(getResources().getColor(R.color.item_white));
			userTextView.setTextColor(getResources().getColor(R.color.item_blue));

			videoImageView.setImageResource(R.drawable.icon_video_nomal);
			deviceImageView.setImageResource(R.drawable.icon_device_nomal);
			userImageView.setImageResource(R.drawable.icon_my_press);
			break;
		}
		Log.i("tag", "fragMentChoice:"+fragMentChoice);
	}
	
	/**
	 * The dialog cannot be cancelled by back or an outside touch, so its single button is the only
	 * way to close it.
	 */
	private void showCanUseDialog(String msg){
		final MyDialog myDialog=new MyDialog(MainActivity.this);
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(msg);
		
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
	public static final int FLAG_HOMEKEY_DISPATCHED =0x80000000;
	/**
	 * Calls setSystemUiVisibility with SYSTEM_UI_FLAG_HIDE_NAVIGATION through reflection, so the
	 * method and the constant are looked up at run time instead of being compiled against.
	 */
	public static void hide(View decorView) {
        //如果当前手机有虚拟按键就隐藏
        if(hasSmartBar()){
            try {
                Method method = View.class.getMethod("setSystemUiVisibility", int.class);
                Field field = View.class.getField("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
                Object res = null;
                try {
                    // Static field, so it is read with a null instance; if the read fails, res
                    // stays null.
                    res = field.get(null);
                } catch (Exception e) {
                }
                // With res null, invoking a method that takes an int throws, and the outer catch
                // prints it, leaving the navigation bar visible.
                method.invoke(decorView,res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Prefers a static Build.hasSmartBar method when the build provides one; otherwise it falls
	 * back to the lower-cased build fingerprint, and any other device yields false.
	 */
	public static boolean hasSmartBar() 
    {
        
        String s = Build.FINGERPRINT.toLowerCase();     
        Log.i("tag",s);
        
        boolean b = false;
        
        try 
        {
            Method method = Class.forName("android.os.Build").getMethod("hasSmartBar");
            return ((Boolean)method.invoke(null)).booleanValue();
        }
        catch (Exception e) {} //不存在 hasSmartBar()，再判断一下

        //魅族
        if (s.contains("meizu") || s.contains("flyme"))//有些厂商是英文 Flyme有些厂商是拼音meizu 用contains过滤
        {
            // contains() matches either spelling anywhere in the fingerprint, whatever the vendor
            // prefix.
            return true;
        }

        if (Build.DEVICE.equals("mx") || Build.DEVICE.equals("m9"))
        {
            return false;
        }
           
        return b;
    }
	
	
	////////////////升级文件///////////////
	public String inputStream2String(InputStream is) throws IOException 
	{ 
		 // Reads in 4096-byte chunks until read returns -1, decoding each chunk with the platform
		 // default charset; the caller closes the stream.
		 StringBuffer out = new StringBuffer();
		 byte[] buffer = new byte[4096];
		 int n=-1; 
		 while((n=is.read(buffer))!=-1)
		 {
			 out.append(new String(buffer, 0, n)); 
		 } 
		 return out.toString();
	}
	
	private void checkUpdate(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A Looper is prepared so this worker thread can create and show the update dialog
				// and run its callbacks.
				Looper.prepare();
				HttpURLConnection conn=null;
				URL url=null;
			    InputStream is=null;
				String downloadurl="http://updates.example:8800/beibaoshi/appinfo/edition.txt";
				try {
					url = new URL(downloadurl);
					conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					is = conn.getInputStream();
					String str = inputStream2String(is);
					// The file must hold a single integer; surrounding whitespace is trimmed, so
					// "12\n" parses to 12, while any other text throws NumberFormatException and
					// ends the check.
					int i=Integer.valueOf(str.trim());
					Log.e("", "download str:"+str);
					int cou = MyStatics.getAppVersionCode(MainActivity.this);
					// The installed version code is saved on every check whose remote file parses,
					// whether or not an update is offered.
					mPreferences.saveNowCode(cou);
					Log.e("tag", "i:"+i+" code:"+cou);
					// Example: remote 12 and installed 12 returns here with no dialog, while
					// remote 12 and installed 11 falls through to showUpdateDialog.
					if(i<=cou){
						return ;
					}
					
				} catch (MalformedURLException e) {   //网址不好使
					Log.e("", "hehe 11111111111");
					return ;
				}catch (IOException e) {//网址打不开
					Log.e("", "hehe 33333333333");
					return ;
				}catch (NumberFormatException e) {//版本文件不是数字
					return ;
				}finally {
					// Runs on every path, including the early returns, so the stream and
					// connection are always released.
					try {
						if(is!=null) is.close();
					} catch (IOException e) {
					}
					if(conn!=null) conn.disconnect();
				}
				showUpdateDialog();
				// Blocks this thread to serve the dialog until the dismiss listener quits the
				// looper.
				Looper.loop();
			}
		}).start();
		
	}
	/**
	 * Must be called on a thread with a prepared Looper, such as the checker thread in
	 * checkUpdate.
	 */
	public void showUpdateDialog() {//提示对话框
		final MyDialog myDialog = new MyDialog(MainActivity.this);
		myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The dismiss callback runs on the thread that created the dialog, so myLooper is
				// the checker thread's looper, and quitting it lets Looper.loop return and the
				// thread end; both buttons dismiss, so either choice ends it.
				Looper.myLooper().quit();//对话框关闭后结束检查更新线程
			}
		});
		myDialog.setTitle(R.string.caution);
		myDialog.setContent(R.string.soft_update_info);
		myDialog.setLeftButtonText(R.string.cancel);
		myDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});

		myDialog.setRightButtonText(R.string.soft_update_updatebtn);
		myDialog.getRighrButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
				String downloadurl="http://updates.example:8800/beibaoshi/appinfo/app.apk";
				// The APK address is stored in preferences before DownloadService is started.
				MySharedPreferences.getInstance(MainActivity.this).saveAPKUrl(downloadurl);
				Intent intent = new Intent(MainActivity.this, DownloadService.class);//启动下载服务，下载APK
				startService(intent);
			}
		});
		myDialog.show();

	}
	class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Screen-off is registered but nothing is done for it.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {

			} else if (action.equals(UPDATEMAN)) {
				Log.i("tag", "update:updater");
				// Only switches to the Home tab; the tab highlight, the upload button and flag are
				// not updated here.
				tabHost.setCurrentTabByTag("Home");
			}  else if (action.equals(EXIT)) {
				// Notifies listeners and stops the Bluetooth service before finishing; System.exit
				// then ends the whole process.
				Intent intent1 = new Intent(BROATCASTALL);
				sendBroadcast(intent1);
				stopBleService();
				finish();
				System.exit(0);
			}else if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
				// The reason extra is compared against SYSTEM_HOME_KEY and SYSTEM_RECENT_APPS
				// declared below.
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (reason != null) {
		            if (reason.equals(SYSTEM_HOME_KEY)) {
		                Log.e(tag, "hehe home  key\u6fb6\u52ed\u608a\u9410\ufffd");
		            } else if (reason.equals(SYSTEM_RECENT_APPS)) {
		            	
		            }
		        }
			}
		}
	}
	final String SYSTEM_REASON = "reason";
	final String SYSTEM_HOME_KEY = "homekey";
	final String SYSTEM_RECENT_APPS = "recentapps";
	int num = -1;
	boolean fist = true;
	boolean have_key_falg = false;

}
