/*
 * Settings page for a guest lock that uses gesture passwords, built through AndroidAnnotations:
 * views are injected, initView runs after injection, and clicks are routed to onClick. Each time
 * the screen resumes it reads the guest open flag from GuestDb, then shows or hides the password
 * rows and sets the toggle. Changing the toggle opens the verification screen if a super password
 * exists, or the setting screen if not, and finishes this activity. The two rows open the same
 * pair of screens to change the super or the visit password. bFirst skips that navigation once,
 * when the screen was opened as "first" and the lock is already open.
 */
package com.dortarex.mixin.app.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.GuestDb;
import com.dortarex.mixin.app.function.lockscreen.LockPatter_setting_activity;
import com.dortarex.mixin.app.function.lockscreen.LockPatter_verification_activity;
import com.dortarex.mixin.app.ui.base.BaseActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 锁屏设置主页
 */
@EActivity(R.layout.setting_lockscreen)
public class GuestLockScreen extends BaseActivity {

	@ViewById(R.id.seperatorLineAfterDisguisess)
    TextView textLine;// 分隔线
	
	@ViewById(R.id.guset_passwd_modify)
	FrameLayout guestpasswdF1;
	
	@ViewById(R.id.guset_passwd_visit)
	FrameLayout visitpasswdF1;
	
	@ViewById(R.id.fl_setting_lock_screen_btn)
	ToggleButton stateswitch;

	/**
	 * Reloaded from GuestDb in onResume and inside the toggle listener, never cached across
	 * changes.
	 */
	private boolean openFlag;
	
	private long userId;

	private AppContext ac;

	GuestDb guestDb;
	
	String gesturePwd_super = "";
	
	String gesturePwd_visit = "";
	
	/**
	 * Taken from the "first" extra and cleared after the first toggle change, so the skip happens
	 * at most once per instance.
	 */
	boolean bFirst = false;
	
	/**
	 * Passed on to every password screen this activity starts.
	 */
	String markName;

	@AfterViews
	void initView() {
		
		// Created here and not in a field initializer because initView runs after injection, when
		// the activity is ready.
		guestDb = new GuestDb(this);
		ac = (AppContext) getApplication();
		userId = ac.getLoginUserId();
		Intent intent = getIntent();
		bFirst = intent.getBooleanExtra("first", false);
		boolean bAgain = intent.getBooleanExtra("again", false);
		if (bAgain) 
		{
			// The "again" extra switches the app's foreground flag off.
			ac.setForeGround(false);
		}
		AppManager.getAppManager().addActivity(this);
		if(getIntent().hasExtra("markName")) {
			Bundle b = getIntent().getExtras();
			markName = b.getString("markName");
		}
		
		stateswitch.setOnCheckedChangeListener(new   
                CompoundButton.OnCheckedChangeListener()  
        {  

                       @Override  
                       public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {  
                    	   // Extras shared by both directions: loginFlag "onoff" and the super
                    	   // guest type.
                    	   Intent intent = new Intent();
     					intent.putExtra("loginFlag", "onoff");
     					intent.putExtra("guest_type",
     							EnumType.GuestType.GUEST_SUPER.value);
                          if(isChecked){  
                        	  gesturePwd_super = guestDb.getGuestSuperPWd(userId);
                        	  openFlag = guestDb.getGuestOpenFlag(userId);
                        	  // 首次进入且已开启时，不跳转
                        	  if (!bFirst || !openFlag) 
                        	  { 
                        		  // If a super password exists it must be verified first, with
                        		  // openflag "on"; with no password the user goes to the setting
                        		  // screen instead.
                        		  if (!TextUtils.isEmpty(gesturePwd_super)) 
                        		  {
         							  intent.putExtra("openflag", "on");
         							  intent.setClass(GuestLockScreen.this,
         										LockPatter_verification_activity.class);
                        		  } 
                        		  else
                        		  {
                        			  intent.setClass(GuestLockScreen.this,
         										LockPatter_setting_activity.class);
                        		  }
                        		  intent.putExtra("markName", markName);
                        		  // NEW_TASK with CLEAR_TOP starts the password screen and clears
                        		  // any activities above an existing instance of it.
                        		  intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
       										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
         							startActivity(intent);
         							// This screen closes right after starting the next one.
         							finish();
							}
                        	  bFirst = false;
       						    
                          }  
                          else{  
                        	  gesturePwd_super = guestDb.getGuestSuperPWd(userId);
                        	  openFlag = guestDb.getGuestOpenFlag(userId);
                        	  // Same rule as the checked branch, but passes openflag "off" to the
                        	  // verification screen.
                        	  if (!bFirst || !openFlag) 
       						  {
                        		  if (!TextUtils.isEmpty(gesturePwd_super)) 
         						  {
         							  intent.putExtra("openflag", "off");
         							  intent.setClass(GuestLockScreen.this,
         										LockPatter_verification_activity.class);
         						  } 
         						  else
         						  {
         							intent.setClass(GuestLockScreen.this,
  										LockPatter_setting_activity.class);
         						  }
         						 intent.putExtra("markName", markName);
         						 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
         							startActivity(intent);
         							finish();
							  }
                        	  bFirst = false;
       						    
                          }  
                      }  
              });  
	}

	@Click({ R.id.btn_back_btn, R.id.guset_passwd_modify,R.id.guset_passwd_visit})
	void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			finish();
			break;
		case R.id.guset_passwd_modify:
			
			// Changing the super password: with one stored, verification opens with loginFlag
			// "modify"; with none, the setting screen opens directly.
			String pwd_supper = guestDb.getGuestSuperPWd(userId);
			Intent intent_supper;
			if (!TextUtils.isEmpty(pwd_supper)) 
			{
				intent_supper = new Intent(this,
						LockPatter_verification_activity.class);
				intent_supper.putExtra("loginFlag", "modify");
			} 
			else
			{
				intent_supper = new Intent(this,
						LockPatter_setting_activity.class);
			}
			intent_supper.putExtra("markName", markName);
			intent_supper.putExtra("guest_type",
					EnumType.GuestType.GUEST_SUPER.value);
			startActivity(intent_supper);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finish();
			break;
		case R.id.guset_passwd_visit:
			
			// Same routing as the super row but reads the visit password, and guest_type tells the
			// target screen which password is meant.
			String pwd_visit = guestDb.getGuestVisitPWd(userId);
			Intent intent_visit;
			if (!TextUtils.isEmpty(pwd_visit)) 
			{
				intent_visit = new Intent(this,
						LockPatter_verification_activity.class);
				intent_visit.putExtra("loginFlag", "modify");
			}
			else
			{
				intent_visit = new Intent(this,
						LockPatter_setting_activity.class);
			}
			intent_visit.putExtra("markName", markName);
			intent_visit.putExtra("guest_type",
					EnumType.GuestType.GUEST_VISIT.value);
			startActivity(intent_visit);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so the rows and the toggle match the stored flag after returning
		// from any password screen.
		openFlag = guestDb.getGuestOpenFlag(userId);
		if (!openFlag) {
			guestpasswdF1.setVisibility(View.GONE);
			visitpasswdF1.setVisibility(View.GONE);
			textLine.setVisibility(View.GONE);
			// setChecked calls the listener when the state changes, which is why bFirst exists.
			stateswitch.setChecked(false);
		} else {
			guestpasswdF1.setVisibility(View.VISIBLE);
			visitpasswdF1.setVisibility(View.VISIBLE);
			textLine.setVisibility(View.VISIBLE);
			stateswitch.setChecked(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
