/*
 * Lets the user draw a lock pattern twice to set the super or the visitor guest password, chosen
 * by the "guest_type" intent extra. onCreate loads the guest flag, both stored guest passwords and
 * the login password. LockPatterView then calls onPatterChange for each finished drawing, which
 * counts the drawings and compares the first with the latest. When GuestDb's random-key flag is
 * set, each drawing is first AES-encrypted with a random key that is itself stored encrypted under
 * the login password. A matching pair updates or creates the guest record, and startGuest then
 * opens GuestLockScreen_ in a cleared task.
 */
package com.dortarex.mixin.app.function.lockscreen;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.GuestDb;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.setting.GuestLockScreen_;
import com.dortarex.mixin.app.util.GenerateRandomUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;

public class LockPatter_setting_activity extends BaseActivity implements
		LockPatterView.OnPatterChangeLister {

	private LockPatterView lock;
	private TextView lockeatter_text;

	private AppContext ac;

	private Button btn_loginPwd;

	private ImageView imageViewTop;

	private boolean openFlag;
	/**
	 * Compared against EnumType.GuestType values; a value matching neither only counts drawings
	 * and stores nothing.
	 */
	int guestType = 0;

	String guestPwd_super = "";
	String guestPwd_visit = "";

	/**
	 * Static, so shared by all instances and replaced on each onCreate.
	 */
	static GuestDb guestDb;
	static long userId;
	
	/**
	 * AES key that encryRandomKey and decryRandomKey use for the per-user random key.
	 */
	private static String loginPwd;

	/**
	 * Number of drawings in the current attempt; set back to 0 when a drawing equals the other
	 * guest type's password.
	 */
	private int iCnt = 0;

	private String passwd_first = "";
	private String passwd_second = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.lockpatter_activity);

		lockeatter_text = (TextView) findViewById(R.id.text1);
		imageViewTop = (ImageView) findViewById(R.id.img_view_top);
		
		
		lockeatter_text.setVisibility(View.VISIBLE);
		imageViewTop.setVisibility(View.GONE);

		ac = ((AppContext) getApplication());

		btn_loginPwd = (Button) findViewById(R.id.btn_loginpwd);
		btn_loginPwd.setVisibility(View.GONE);
		

		lock = (LockPatterView) findViewById(R.id.lock);
		lock.SetOnPatterChangeLister(this);
		
		guestType = this.getIntent().getIntExtra("guest_type", 0);
		
		guestDb = new GuestDb(this);
		userId = ac.getLoginUserId();

		openFlag = guestDb.getGuestOpenFlag(userId);
		guestPwd_super = guestDb.getGuestSuperPWd(userId);
		guestPwd_visit = guestDb.getGuestVisitPWd(userId);
		
		loginPwd = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		
		
		AppManager.getAppManager().addActivity(this);
		
	}

	@Override
	public void onPatterChange(String passwd) {

		if (!TextUtils.isEmpty(passwd)) {

			long userId_tmp = ac.getLoginUserId();

			// With the flag set, passwd becomes ciphertext under the user's decrypted random key,
			// so every later equals check and save works on that ciphertext.
			if (guestDb.getRandomKeyFlag(userId_tmp))
			{
				String randomKey = decryRandomKey(userId_tmp);
				
				String encryPWd = encryUnLockPwd(passwd, randomKey);
				
				passwd = encryPWd;
			}
			
			

			
			
			iCnt++;

			// Only the first drawing fills passwd_first, and each later one overwrites
			// passwd_second: drawing A, then B, shows passwd_different, and a third drawing A
			// (iCnt 3) then matches.
			if (iCnt == 1)
			{
				this.passwd_first = passwd;
			}
			else if (iCnt >=2 )
			{
				this.passwd_second = passwd;
			}

			
			if (guestType == EnumType.GuestType.GUEST_SUPER.value)
			{
				//superpwd
				if (passwd.equals(guestPwd_visit))
				{
					// Restarts counting so the next drawing becomes passwd_first again.
					this.iCnt = 0;
					
					this.lockeatter_text
					    .setText(getString(R.string.passwd_superorvisit_same));
					
					return;
				}
				
				if ( iCnt >= 2)
				{
					if (passwd_first.equals(passwd_second)) {
						// An existing record keeps its stored visit password and only has the
						// super password replaced. A new record gets a fresh 16-character random
						// key.
						if (guestDb.getGuestExist(userId)) {
							
							
							
							guestDb.updateGuestPWd(userId, "on", passwd, guestDb.getGuestVisitPWd(userId));


						} else {

							
						
							//----create random key
							String randomKey_First = GenerateRandomUtils.generateRandomCharAndNumber(16);
							
							
							//----encry lock pwd with random key
							String encryPwd = encryUnLockPwd(passwd, randomKey_First);
							
							//----encry random key with login pwd
							String encryRandomKey = encryRandomKey(randomKey_First);
							
							//----save guest
							guestDb.saveGuest(userId, "on", encryPwd, guestDb.getGuestVisitPWd(userId), encryRandomKey);
							

						}

						startGuest();
						this.finish();
					} else {
						this.lockeatter_text
								.setText(getString(R.string.passwd_different));
					}

				}else if (iCnt == 1) {

					// //第一次输入完成，请再次绘制
					this.lockeatter_text
							.setText(getString(R.string.please_drawa_again));
				}
			}
			else if (guestType == EnumType.GuestType.GUEST_VISIT.value)
			{

				// Mirrors the super branch, rejecting a visitor pattern equal to the stored super
				// password.
				if (passwd.equals(guestPwd_super))
				{
					this.iCnt = 0;
					this.lockeatter_text
					    .setText(getString(R.string.passwd_visitorsuper_same));
					
					return;
				}
				
				//visitor pwd
				if (iCnt >= 2) {
					if (passwd_first.equals(passwd_second)) {
						// Keeps the stored super password and replaces only the visit password.
						if (guestDb.getGuestExist(userId)) {

							guestDb.updateGuestPWd(userId, "on", guestDb.getGuestSuperPWd(userId), passwd);


						} else {

							//----create random key
							String randomKey_First = GenerateRandomUtils.generateRandomCharAndNumber(16);
							

							//----encry lock pwd with random key
							String encryPwd = encryUnLockPwd(passwd, randomKey_First);
							
							//----encry random key with login pwd
							String encryRandomKey = encryRandomKey(randomKey_First);
							
							//----save guest
							guestDb.saveGuest(userId, "on", guestDb.getGuestSuperPWd(userId), encryPwd, encryRandomKey);

						}
						
						startGuest();
					} else {
						this.lockeatter_text
								.setText(getString(R.string.passwd_different));
					}

				}else if (iCnt == 1) {

					// //第一次输入完成，请再次绘制
					this.lockeatter_text
							.setText(getString(R.string.please_drawa_again));
				}
			
			}
				
		} else {
			// An empty pattern string shows the point_limit prompt and leaves iCnt unchanged.
			this.lockeatter_text.setText(getString(R.string.point_limit));
		}
	}

	@Override
	public void onPatterStart(boolean isStart) {

	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		return super.getSharedPreferences(name, mode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Resets only the prompt; iCnt and passwd_first survive a pause.
		this.lockeatter_text.setText(getString(R.string.please_drawa));
	}

	// 该方法用来阻止触发系统按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the guest lock screen instead of the previous screen, and returning true
		// consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			startGuest();
			this.finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Returns null when AESFileUtils throws; the stack trace is only printed.
	 */
	public String encryUnLockPwd(String inputPWd, String randomKey)
	{
		String encryUnLockPwd = null;
		
		try 
		{
			encryUnLockPwd = AESFileUtils.encryptText(inputPWd, randomKey);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return encryUnLockPwd;
	}
	
	/**
	 * Reads this user's stored encrypted random key and decrypts it with loginPwd, giving null on
	 * any exception.
	 */
	public String decryRandomKey(long userId_tmp)
	{
		String decryRandomKey = null;
		
		try 
		{
			String encryRandomKey = guestDb.getGuestRandomKey(userId_tmp);
			
			decryRandomKey = AESFileUtils.decryptText(encryRandomKey, loginPwd);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return decryRandomKey;
	}


	/**
	 * Encrypts a new random key under loginPwd so that decryRandomKey can recover it later;
	 * returns null on failure.
	 */
	public String encryRandomKey(String randomKey)
	{
		String encryRandomKey = null;
		
		try 
		{
			encryRandomKey = AESFileUtils.encryptText(randomKey, loginPwd);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return encryRandomKey;
	}
	
	public void startGuest()
	{
		Intent intent = new Intent(this, GuestLockScreen_.class);
		intent.putExtra("first", true);
		// CLEAR_TASK with NEW_TASK removes the current task's activities, so GuestLockScreen_
		// becomes its root.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		
		
		super.onDestroy();
	}

}
