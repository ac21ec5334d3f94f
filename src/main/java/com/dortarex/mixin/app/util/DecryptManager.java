/*
 * Decrypts messages one at a time on a single worker thread, one task per message, and reports
 * each message's progress to a Handler set by the caller. The manager is a per-user singleton
 * whose instance holds that user's base password. The password decrypts each message's random key,
 * and the random key decrypts the content. Each task finds its bean in the shared list by client
 * message id, then loops, posting the bean to the handler, until its status leaves the in-progress
 * state. stopAllDecryptTask shuts the executor and clears the singleton, so the next getInstance
 * builds a new one.
 */
package com.dortarex.mixin.app.util;

import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.util.aes.AESFileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DecryptManager { 
    /**
     * Lock held while a new instance is assigned.
     */
    private static final Object syncObj = new Object();
	private static DecryptManager instance = null;
	private Handler mHandler;
	/**
	 * Kept static so getInstance can compare the stored user with the current login before any
	 * instance exists.
	 */
	private static AppContext ac = null;
	private ExecutorService executorService;
	private List<MessageBean> decryptBeans = Collections.synchronizedList(new ArrayList<MessageBean>());
	private List<DecryptTask> taskList = Collections.synchronizedList(new ArrayList<DecryptTask>());
	/**
	 * -1 means no instance has been built yet, which makes getInstance build one.
	 */
	private static long userId = -1;
	private String password = "";

	private DecryptManager(AppContext context) { 
		ac = context;
		userId = ac.getLoginUserId();
		this.password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		// Single thread, so tasks run one at a time in the order they are submitted.
		executorService = Executors.newFixedThreadPool(1);
	} 
    
    /**
     * Rebuilds when there is no instance, no context or stored user, or when the logged-in user
     * differs from the one the instance was built for.
     */
    public static DecryptManager getInstance(AppContext context) { 
        if (instance == null
        		 || ac == null
        		 || userId < 0
        		 || (ac != null && userId != context.getLoginUserId())) {  
        	synchronized (syncObj) {  
        		 instance = new DecryptManager(context); 
        	}
        } 
        return instance;  
    } 
    
    /**
     * Drops the reference only. Queued tasks and the executor are left as they are.
     */
    public static void initInstance(){  
        if (instance != null) { 
            instance = null;  
        } 
    }
    
    public void setHandler(Handler handler){
    	this.mHandler = handler;
    }
    
    /**
     * Removes every pending callback and message from the handler, so progress updates already
     * posted are not delivered.
     */
    public void Reset(){
    	if (mHandler != null) {
    		mHandler.removeCallbacksAndMessages(null);
		}
    }
    
    public void startDecrypt(MessageBean messageBean){
    	// The bean is added before the task is submitted, so run can find it by id.
    	decryptBeans.add(messageBean); 
    	DecryptTask task = new DecryptTask(messageBean.getClientMsgId());
    	taskList.add(task);
    	executorService.submit(task);
    }
    
    /**
     * Clears each task's loop flag, then shutdownNow interrupts running work. The executor then
     * takes no new tasks, which is why the instance is discarded.
     */
    public void stopAllDecryptTask(){
    	while (taskList.size() != 0) {
    		DecryptTask t = taskList.remove(0);
    		t.stopTask();
		}
    	executorService.shutdownNow();
    	taskList.clear();
    	decryptBeans.clear();
    	if (instance != null) {
    		instance = null;
        	System.gc();
		}
    }
    
    class DecryptTask implements Runnable{
    	/**
    	 * Loop flag. It is set on construction and cleared by stopTask or when the task ends.
    	 */
    	private boolean isWorking = false;
    	private String messageId;
    	
    	public DecryptTask(String  messageId){
    		this.isWorking = true;
    		this.messageId = messageId;
    	}
    	public void stopTask(){
    		this.isWorking = false;
    	}
    	
    	/**
    	 * Only sends anything when a handler is set. A failed bean is also passed on for deletion
    	 * of that one message, by its client id.
    	 */
    	public void update(MessageBean messageBean){
    		if (mHandler != null) { 
        		Message msg = mHandler.obtainMessage();
        		msg.obj = messageBean;
        		msg.sendToTarget();
        		if (messageBean.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_FAILED.value) {
        			Map<String, String> messages = new HashMap<String, String>();  
        			messages.put("messageId", messageBean.getClientMsgId()); 
        			UIHelper.gotoDeleteMessage(ac,messages,EnumType.DeleteType.ONE.value);
				}
			}
    	}
    	
		@Override
		public void run() {
			// Starts at 0, so if no bean matches the id the first bean in the list is used.
			int position = 0;
			for (int i = 0; i < decryptBeans.size(); i++) {
				MessageBean item = decryptBeans.get(i);
				String id = item.getClientMsgId();
				if (messageId.equals(id)) {
						position = i;
						break;
				}
			}
			final MessageBean decryptBean = decryptBeans.get(position);
			
			// Marking the bean in progress makes the first loop pass take the decryption branch.
			decryptBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_ING.value);
			
			String content = "";
			String displayTxt = "";
			String randomKey = "";
			
			// Each pass reports progress; once the status leaves DESCRYPT_ING the task finishes
			while (isWorking) {
				// The first pass reports the in-progress state. After decryption the next pass
				// reports the final status and takes the else branch.
				update(decryptBean);
				if (decryptBean.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_ING.value) {
					try {
						// An empty random key marks the bean failed and ends the task at once.
						if (TextUtils.isEmpty(decryptBean.getRandomKey())) {
							decryptBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
							isWorking = false;
							break;
							
						} 
						// Decryption has two steps: the base password unlocks the random key, and
						// the random key unlocks the content.
						randomKey = AESFileUtils.decryptText(decryptBean.getRandomKey(), password);
						final String messageType = decryptBean.getMessageType();
						content = decryptBean.getContent();
						if (EnumType.MessageType.TEXT.value.equals(messageType)) {
			            	displayTxt = AESFileUtils.decryptText(content,randomKey);
			            	decryptBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value); 
			            	// Text containing faces also gets a spannable built from the trimmed
			            	// text.
			            	if (FacesDataPageUtil.getInstace().isFaces(displayTxt)){
			            		SpannableString spannableString= FacesDataPageUtil.getInstace().getExpressionString(ac,displayTxt.trim());
			            		decryptBean.setSpannableString(spannableString);
			            	}
			            	
			            } else if (EnumType.MessageType.LINK.value.equals(messageType)){
			            	// Link content is JSON. Each known key is copied when present. A parse
			            	// failure marks only this bean failed, and the settings after this
			            	// branch still run.
			            	Map<String, String> map = null;
			            	displayTxt = AESFileUtils.decryptText(content, randomKey);
			            	try {
			                	map = JsonUtil.stringJson2Map(displayTxt);
			                	if(map.containsKey("title")){
			    					decryptBean.setLinkTitle(map.get("title")) ;
			                	}
			                	if(map.containsKey("content")){ 
			                		decryptBean.setLinkContent(map.get("content")) ;
			                	}
			                	if(map.containsKey("linkUrl")){
			    					decryptBean.setLinkUrl(map.get("linkUrl")) ;
			                	}
			                	if(map.containsKey("iconUrl")){
			    					decryptBean.setLinkImageURL(map.get("iconUrl")) ;
			                	}
			                	if(map.containsKey("urlContent")){
			                		decryptBean.setLinkDescription(map.get("urlContent")) ;
			                	} 
			                	decryptBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
							} catch (Exception e) {
								decryptBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
								e.printStackTrace();
							}finally{
								if (map != null) {
									map.clear();
								}
							} 
			            	
			            } else if(EnumType.MessageType.NOTIFY.value.equals(messageType)){
			            	displayTxt = AESFileUtils.decryptText(content, randomKey);
			            	decryptBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value);
			            	// Decrypted notify text longer than 1024 characters is stored as a gif
			            	// path as well.
			            	if (displayTxt.length() > 1024) {
			            		decryptBean.setGifPath(displayTxt);
			            	}
			            	
			            } else {
			            	// Any other type is treated as a file. It is decrypted to a path built
			            	// from the host, the account number, "/Descrypt/decrypt_" and the file
			            	// name, and the returned value becomes the display content.
			            	String middle = FileUtils.getFileName(content);
					    	String HttpFile = AppConfig.HOST + ac.getEchoAccountNo() + "/Descrypt/decrypt_" + middle;
					    	displayTxt = AESFileUtils.decryptFile(content,HttpFile,randomKey);
			            	decryptBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_OVER.value); 
			            }
						// Runs after every branch that did not throw, including a link whose JSON
						// failed to parse.
						decryptBean.setDecryptContent(displayTxt);
						decryptBean.setEncryptionType(EnumType.EncryptionType.NO_ENCRYPTION.value);
						decryptBean.setShowData(true);
					} catch (Exception e) {
						// The loop ends here, so the failure is reported at once rather than on a
						// later pass.
						e.printStackTrace();
						decryptBean.setDecryptStatus(EnumType.DecryptStatus.DESCRYPT_FAILED.value);
						update(decryptBean);
						decryptBeans.remove(decryptBean);
						isWorking = false;
						break;
					}
				} else {
					// The status is now finished or failed, so the task cleans up. Incoming,
					// unread messages are marked read only while the app is in the foreground.
					decryptBeans.remove(decryptBean);
					taskList.remove(this);
					isWorking = false;
					int readStatus = decryptBean.getReadStatus();
					if(ac.isFrontDeskForProgrom(ac.getPackageName()) && readStatus != EnumType.ReadStatus.HAS_READ_SUCCESS.value && decryptBean.isComing()){ 
						UIHelper.gotoReadMessage(ac,decryptBean);
					}
					break;
				}
			}
		} 
    } 
}
