/*
 * Shows a splash screen whose logo animation drives startup. onCreate picks a Chinese or English
 * logo, sizes the top view and attaches the animation with this activity as its listener. When the
 * animation ends, onAnimationEnd runs a one-time database step, stores the screen density, opens
 * the next screen and finishes.
 */
package com.pelvivo.fastwheel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelvivo.database.DBRecord;
import com.pelvivo.entity.UserAccountInfo;
import com.pelvivo.userlogin.LoginActivity;
import com.pelvivo.util.MySharedPreferences;
import com.pelvivo.util.MyStatics;

import java.util.ArrayList;

public class WelcomeActivity extends Activity implements Animation.AnimationListener{
	ImageView imageView,my;
	MySharedPreferences mySharedPreferences;
	View top_view;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mySharedPreferences = MySharedPreferences.getInstance(WelcomeActivity.this);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Resources res = getResources();
		// A default Configuration is applied before setContentView, so the layout is inflated
		// against these defaults rather than the current ones.
		Configuration config = new Configuration();
		config.setToDefaults();  
		res.updateConfiguration(config,res.getDisplayMetrics());
		setContentView(R.layout.activity_welcome);
		imageView=(ImageView)findViewById(R.id.image_welcome);
		top_view=findViewById(R.id.welcome_view);
		my=(ImageView)findViewById(R.id.my);
		if(MyStatics.isChinese(WelcomeActivity.this))
		my.setImageResource(R.drawable.bg_welcome_logo);
		else {
			my.setImageResource(R.drawable.bg_welcome_logo_en);
		}
		WindowManager wm= this.getWindowManager();
	  	int hight=wm.getDefaultDisplay().getHeight();		
	  	ViewGroup.LayoutParams layoutParams=top_view.getLayoutParams();
	  	// The params object is changed in place before the first layout pass; for example, a
	  	// 1920-pixel-tall display gives a 480-pixel top view.
	  	layoutParams.height=hight/4;
	  	Animation animation=AnimationUtils.loadAnimation(this, R.anim.logo);
	  	animation.setFillEnabled(true);
	  	// Fill-after holds the logo in its final animated state until the next screen appears.
	  	animation.setFillAfter(true);
	  	imageView.setAnimation(animation);
	  	animation.setAnimationListener(this);
	}
	@Override
	public void onAnimationEnd(Animation animation) {
		
		// The flag is saved right after insertZiDuan, so this block runs once per install and
		// blanks the image path and username of every stored account.
		if(!mySharedPreferences.getHasUserInfoInsertZiduan()){
			DBRecord dbRecord=new DBRecord(this);
			dbRecord.open();
			dbRecord.insertZiDuan();
			mySharedPreferences.saveHasUserInfoInsertZiduan(true);
			ArrayList<UserAccountInfo> list= dbRecord.getAllUserAccountInfo();
			if(list !=null &&list.size()>0){
				for(UserAccountInfo userAccountInfo:list){
					userAccountInfo.setUserImagePath("");
					userAccountInfo.setUsername("");
					dbRecord.updateUserAccountInfo(userAccountInfo);
				}
			}
			dbRecord.close();
		}
	
		Intent intent = null;

		// Routing order: intro pages on first use, login when no positive user id is saved,
		// otherwise the main screen.
		if (mySharedPreferences.getIsFirstUse()) {
			mySharedPreferences.saveIsFirstUse(false);
			intent = new Intent(WelcomeActivity.this, WelcomeInfosFragmentActivity.class);
		} else if (!(mySharedPreferences.getUserId() > 0)) {
			intent = new Intent(WelcomeActivity.this, LoginActivity.class);
		} else {
			intent = new Intent(WelcomeActivity.this, MainActivity.class);
		}
	  	float k = this.getResources().getDisplayMetrics().density;
		mySharedPreferences.saveK(k);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back never returns to it.
		finish();
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
	@Override
	public void onAnimationStart(Animation animation) {
		
	}
	
	
}
