/*
 * Singleton that decrypts SafeFile thumbnails one at a time on a single-thread executor and posts
 * each finished file to a Handler. startDecrypt records the file in safeFiles and queues a
 * DecryptTask keyed by its file id. The task decrypts the file's random key with the cached login
 * password, then decrypts the thumbnail into the account's temp thumb folder. setHandler must be
 * called before any task finishes, because update sends through mHandler. stopAllDecryptTask stops
 * queued tasks, shuts down the executor and clears the singleton, so the next getInstance builds a
 * new one.
 */
package com.dortarex.mixin.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.util.aes.AESFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDecryptManager {

	private static FileDecryptManager instance;
	private static final Object syncObj = new Object();
	private Handler mHandler;
	private List<SafeFile> safeFiles = Collections.synchronizedList(new ArrayList<SafeFile>());
	private List<DecryptTask> taskList = Collections.synchronizedList(new ArrayList<DecryptTask>());
	private AppContext ac = null;
	/**
	 * Read once at construction; setPasswd reloads it for the current login user.
	 */
	private String password = ""; // 密码
	private ExecutorService executorService;
 
	private FileDecryptManager(Context cxt) {
		ac = (AppContext)cxt.getApplicationContext();
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		// A single worker thread means tasks run one after another in the order they were
		// submitted.
		executorService = Executors.newFixedThreadPool(1);
	}
	
	public void setPasswd()
	{
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
	}

	public static FileDecryptManager getInstance(Context cxt) {
		if(instance==null){
			synchronized (syncObj) {
				instance = new FileDecryptManager(cxt);
			}
			return instance;
		}else{
			return instance;	
		}
	}
	
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}
	
	public void startDecrypt(SafeFile safeFile) {
		safeFiles.add(safeFile);
		// The task finds its SafeFile again by id when it runs, not by reference.
		DecryptTask detask = new DecryptTask(safeFile.getFileId());
		taskList.add(detask);
		executorService.submit(detask);
	}
	
	public void stopAllDecryptTask() {
		while(taskList.size() != 0){
			DecryptTask update = taskList.remove(0);
			update.stopTask();
		}
		executorService.shutdownNow();
		if(instance!=null){
			instance = null;
			System.gc();
		}
	}
	
	class DecryptTask implements Runnable {
		
		private boolean isWorking = false;
		private long fileId;

		public DecryptTask(long id) {
			isWorking = true;
			this.fileId = id;
		}

		public void stopTask() {
			isWorking = false;
		}

		/**
		 * The message keeps its default what value and carries the SafeFile in obj; it is handled
		 * on mHandler's thread.
		 */
		public void update(SafeFile safeFile) {
			Message msg = mHandler.obtainMessage();
			msg.obj = safeFile;
			msg.sendToTarget();
		}

		@Override
		public void run() {
			// If no entry has this id, position stays 0 and the first listed file is used.
			int position = 0;
			for(int i=0;i<safeFiles.size();i++){
				SafeFile s = safeFiles.get(i);
				if(this.fileId == s.getFileId()){
					position = i;
					break;
				}
			}
			SafeFile safeFile = safeFiles.get(position);
			safeFile.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_ING.value);
			// If stopTask ran before run starts, the loop is skipped and nothing is posted.
			while (isWorking) {
				if (safeFile.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_ING.value) {
					try {
						String privateKeyEnc = safeFile.getRandomKey();
						if (!TextUtils.isEmpty(privateKeyEnc)) {
							// 用登录密码解密文件的随机密钥
							String privateKey = AESFileUtils.decryptText(safeFile.getRandomKey(), password);
							String thumbnail_enc = safeFile.getThumbPath();
							// 解密缩略图文件
							String thumbnailPath = AppConfig.HOST + ac.getEchoAccountNo() + "/Safe/Temp/Thumb/" + FileUtils.getFileName(thumbnail_enc);
							File thumbnailFile = new File(thumbnailPath);
							// An existing non-empty decrypted thumbnail is reused instead of being
							// decrypted again.
							if (!thumbnailFile.exists() || thumbnailFile.length() == 0) {
								AESFileUtils.decryptFile(thumbnail_enc, thumbnailPath, privateKey);
							}
							// There is no break here; on the next pass the status is no longer
							// DESCRYPT_ING, so the else branch posts the file and cleans up.
							safeFile.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
							safeFile.setThumbPath(thumbnailPath);
							safeFile.setShowData(true);
						} else {
							// A file without a random key is marked failed and posted right away.
							safeFile.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
							update(safeFile);
							safeFiles.remove(safeFile);
							taskList.remove(this);
							isWorking = false;
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
						safeFile.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
						update(safeFile);
						safeFiles.remove(safeFile);
						taskList.remove(this);
						isWorking = false;
						break;
					}
				} else {
					update(safeFile);
					safeFiles.remove(safeFile);
					taskList.remove(this);
					isWorking = false;
					break;
				}
			}
		}
	}
	
}
