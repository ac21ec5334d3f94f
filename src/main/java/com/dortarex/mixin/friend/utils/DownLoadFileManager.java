/*
 * Downloads message attachments one at a time on a single-thread executor and reports each step to
 * a UI Handler. startDownLoadFile records the MessageBean in updateMessages and queues a
 * DownloadTask in downtaskList. The task finds its bean again by client message id, streams the
 * HTTP body into downDir and posts progress through update. On success it swaps the message
 * content from URL to local path and stores the status through MessageService by chat type.
 * Failures go through dealDownLoadFailed. setHandler must be called before any download, since
 * update posts to the static handler.
 */
package com.dortarex.mixin.friend.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.net.okgo.OkGo;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.Md5Util;
import com.dortarex.mixin.friend.db.FeedErrorBackDb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

public class DownLoadFileManager {
	private static DownLoadFileManager instance = null;
	/**
	 * Guards creation of the instance and also serializes each whole pass of a task's loop,
	 * network transfer included.
	 */
	private static final Object syncObj = new Object();
	public static Handler mDownloadMessageHandler;
	private ExecutorService executorService = null;
	private ArrayList<DownloadTask> downtaskList = new ArrayList<DownloadTask>();
	/**
	 * Beans of downloads in flight. Each is removed on finish or failure.
	 */
	private List<MessageBean> updateMessages = Collections.synchronizedList(new ArrayList<MessageBean>());
	private AppContext ac = null;
	private String password = "";
	private boolean pauseFlag = false;
	/**
	 * progress and currentProgress are manager fields, so every task writes the same values.
	 */
	private int progress = 0;
	private int currentProgress = 0;
	private String apkFileSize;
	/**
	 * Bytes written so far by the current task, formatted in MB with two decimals, e.g. 1572864
	 * bytes gives "1.50MB".
	 */
	private String tmpFileSize;
	private FeedErrorBackDb feedBackDb;

	private DownLoadFileManager() {
		ac = AppContext.getApplication();
		feedBackDb = new FeedErrorBackDb(ac);
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		// With one pool thread, queued tasks run strictly in submission order.
		executorService = Executors.newFixedThreadPool(1);
	}

	/**
	 * stopAllDownLoadTask clears instance, so the next call here builds a new manager with a fresh
	 * executor.
	 */
	public static DownLoadFileManager getInstance() {
		if (instance == null) {
			synchronized (syncObj) {
				instance = new DownLoadFileManager();
			}
		}
		return instance;
	}

	public void setHandler(Handler mHandler) {
		DownLoadFileManager.mDownloadMessageHandler = mHandler;
	}

	/**
	 * The message content holds the URL before the download and the local path after it.
	 * stopSpecialTask finds a task by its message's client id in downtaskList.
	 */
	public void startDownLoadFile(int type, MessageBean messageBean,
			String downDir, int nameGenerator,
			FileDownLoadInterface fileDownLoadInterface) {
		// The bean must be listed before the task is submitted, because run() looks it up in
		// updateMessages by client id.
		updateMessages.add(messageBean);
		String fileUrl = messageBean.getContent();
		DownloadTask downloadTask = new DownloadTask(type,
				messageBean.getClientMsgId(), fileUrl, downDir, nameGenerator,
				fileDownLoadInterface);
		synchronized (downtaskList) {
			downtaskList.add(downloadTask);
		}
		executorService.submit(downloadTask);
	}

	public boolean getStatus() {
		return !pauseFlag;
	}

	/**
	 * stop task
	 */
	public void stopSpecialTask(MessageBean messageBean) {
		// Only the first task with a matching id is stopped and dropped. Stopping only clears its
		// flag, so a running transfer ends at its next read check.
		int index = -1;
		synchronized (downtaskList) {
			if (downtaskList.size() > 0) {
				for (int i = 0; i < downtaskList.size(); i++) {
					if (downtaskList.get(i).updateMessageId
							.equals(messageBean.getClientMsgId())) {
						index = i;
						break;
					}
				}
				if (index >= 0) {
					DownloadTask task = downtaskList.get(index);
					task.stopTask();
					downtaskList.remove(index);
				}
			}
		}
	}

	/**
	 * stop DownLoadTask
	 */
	public void stopAllDownLoadTask() {
		synchronized (downtaskList) {
			while (downtaskList.size() != 0) {
				DownloadTask task = downtaskList.get(0);
				task.stopTask();
				downtaskList.remove(0);
			}
		}
		// shutdownNow interrupts the pool thread. After it, submit on this executor throws
		// RejectedExecutionException, so callers must get a new instance.
		executorService.shutdownNow();
		if (instance != null) {
			instance = null;
			System.gc();
		}
	}

	/**
	 * Both callbacks run on the download thread, not the thread that started the download.
	 */
	public interface FileDownLoadInterface {
		void onFileNotFound();

		void onNetError();
	}

	class DownloadTask implements Runnable {
		private String type;
		/**
		 * Volatile so that stopTask, called from another thread, is seen by the read loop.
		 */
		private volatile boolean isWorking = false;
		private boolean isComplement = false;
		private String updateMessageId;
		private String Url, downDir;
		private int nameGenerator, chattype;
		private FileDownLoadInterface fileDownLoadInterface;

		public DownloadTask(int type, String messageId, String Url,
				String downDir, int nameGenerator,
				FileDownLoadInterface fileDownLoadInterface) {
			this.chattype = type;
			isWorking = true;
			updateMessageId = messageId;
			this.Url = Url;
			this.downDir = downDir;
			this.nameGenerator = nameGenerator;
			this.fileDownLoadInterface = fileDownLoadInterface;
		}

		public void stopTask() {
			isWorking = false;
		}

		/**
		 * A successful download takes two passes. The first writes the file and sets UNREAD. The
		 * second sees UNREAD, sets progress to 100, stores the result and removes the task.
		 */
		public void run() {
			int position = 0;
			synchronized (updateMessages) {
				for (int i = 0; i < updateMessages.size(); i++) {
					MessageBean message = updateMessages.get(i);
					if (updateMessageId.equals(message.getClientMsgId())) {
						position = i;
						break;
					}
				}
			}

			MessageBean sendMessageBean = updateMessages.get(position);
			while (isWorking) {// ensure func thread safe
				synchronized (syncObj) {
					// With no network the task fails at once: status FAILURE, database updated,
					// task dropped, and no request is sent.
					if (!NetworkHelper.isNetConnected(ac)) {
						sendMessageBean
								.setSendStatus(EnumType.SendStatus.FAILURE.value);
						dealDownLoadFailed(sendMessageBean, chattype);
						// remove task
						synchronized (downtaskList) {
							downtaskList.remove(this);
						}
						isWorking = false;
						continue;
					}
					// Any status other than UNREAD means the file is not yet here. UNREAD is set
					// only after a full write.
					if (!sendMessageBean.getSendStatus().equals(
							EnumType.SendStatus.UNREAD.value)) {// download file
																// not
																// complete
						String httpUrl = Url;
						try {
							// This is a blocking request with the Host header taken from Urls. Any
							// exception it throws lands in the outer catch, which marks the
							// message failed and calls onNetError.
							Response response = OkGo
									.get(httpUrl)
									.headers("Host",
											Urls.getInstance().getIP(false))
									.execute();

							int statusCode = response.code();
							// A 404 only notifies onFileNotFound and leaves the status untouched.
							// Other codes mark the message FAILURE and post it. Both cases log the
							// code to feedBackDb, then the finally removes the bean and task and
							// closes the body.
							if (statusCode != HttpURLConnection.HTTP_OK) {
								try {
									if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {//file not found
										if (fileDownLoadInterface != null)
											fileDownLoadInterface.onFileNotFound();
									} else {//other error
										sendMessageBean
												.setSendStatus(EnumType.SendStatus.FAILURE.value);
										update(sendMessageBean);
									}
									feedBackDb.saveErrorData(ac.getLoginUserId(), statusCode + "", UIConfig.DOWNLOAD_FILE_EXCEPTION_MESSAGE);
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									updateMessages.remove(sendMessageBean);
									synchronized (downtaskList) {
										downtaskList.remove(this);
									}
									isWorking = false;
									response.body().close();
								}
								continue;
							}
							InputStream inputStream = response.body().byteStream();
							// contentLength is -1 when the server gives no length.
							long contenLlen = response.body().contentLength();

							int count = 0;
							OutputStream fos = null;
							String name = "";

							// sign rule setting
							if (1 == nameGenerator) {// original name generating
														// rule
								name = FileUtils.getFileName(Url);
							} else if (2 == nameGenerator) {// MD5 name
															// generating rule
								name = Md5Util.generate(Url);
							} else if (3 == nameGenerator) {// hashCode
															// generating rule
								name = String.valueOf(Url.hashCode());
							}

							File folder = new File(downDir);
							if (!folder.exists()) {
								folder.mkdirs();
							}

							// No separator is added, so downDir must end with one. Example: "/dl/"
							// plus "a.jpg?x=1" becomes "/dl/a.jpg-x=1". Only the last '?' is
							// replaced.
							String path = downDir + name;
							int index = path.lastIndexOf("?");
							if (index > 0) {
								String strFore = path.substring(0, index);
								String strBefo = path.substring(index + 1, path.length());
								path = strFore + "-" + strBefo;
							}
							final File file = new File(path);
							// This throw is outside the inner try, so the outer catch handles it:
							// the message is marked failed and onNetError is called.
							if (!isInsideFolder(file, folder)) {
								inputStream.close();
								throw new IOException("file name outside download folder: " + name);
							}

							try {
								try {
									fos = new FileOutputStream(file);
									byte[] buf = new byte[4096];

									String tmp = "0.00";
									DecimalFormat df = new DecimalFormat(tmp);

									int len;
									// Reading stops at end of stream or as soon as isWorking is
									// cleared.
									while ((len = inputStream.read(buf)) > -1
											&& isWorking) {
										fos.write(buf, 0, len);
										count += len;
										tmpFileSize = df.format((float) count
												/ 1024 / 1024).toString()
												+ "MB";
										// Example: 524288 of 1048576 bytes gives 50. An unknown
										// length (-1) gives 0.
										progress = contenLlen > 0 ? (int) (((float) count / (float) contenLlen) * 100) : 0;// procedure
																										// update

										Log.d("captain", "count:" + count
												+ ",contentLen:" + contenLlen
												+ ",DownloadProgress:"
												+ progress + "%");
										// currentProgress takes the first value seen, then moves
										// up only when progress is exactly one higher. Example: 3
										// sets it to 3, 4 sets it to 4, and a jump to 7 leaves it
										// at 4.
										if (progress == currentProgress + 1
												|| currentProgress == 0) {
											if (currentProgress == 0) {
												currentProgress = progress;
											} else {
												currentProgress = currentProgress + 1;
											}
										}
										// An update is posted for every read, not only when the
										// percentage changes.
										sendMessageBean
												.setSendProgress(progress);
										update(sendMessageBean);
									}

									// A stop during the transfer throws into the catch below,
									// which deletes the partial file and marks the message failed.
									if (!isWorking) {
										throw new IOException("download stopped");
									}
									fos.flush();
									sendMessageBean
											.setSendStatus(EnumType.SendStatus.UNREAD.value);
									sendMessageBean.setContent(path);
									{
										// A chattype other than PERSON or GROUP stores nothing in
										// the database.
										if (chattype == EnumType.CHATTYPE.PERSON.value) {
											MessageService
													.getMessageService(ac).updateMessageStatusAndContent(
															sendMessageBean);
										} else if (chattype == EnumType.CHATTYPE.GROUP.value) {
											MessageService
													.getMessageService(ac).updateGroupMessageStatusAndContent(
															sendMessageBean);
										}
									}
								} catch (Exception e) {
									// Clearing isWorking ends the outer loop after this pass.
									isWorking = false;
									e.printStackTrace();
									if (file.exists())
										file.delete();
									dealDownLoadFailed(sendMessageBean, chattype);
								} finally {
									try {
										if (fos != null)
											fos.close();
									} catch (IOException e) {
										isWorking = false;
										e.printStackTrace();
										dealDownLoadFailed(sendMessageBean, chattype);
									}
								}
								inputStream.close();
							} catch (Exception e) {
								isWorking = false;
								e.printStackTrace();
								dealDownLoadFailed(sendMessageBean, chattype);
								if (fileDownLoadInterface != null)
									fileDownLoadInterface.onNetError();
							}
						} catch (Exception e) {
							isWorking = false;
							e.printStackTrace();
							dealDownLoadFailed(sendMessageBean, chattype);
							if (fileDownLoadInterface != null)
								fileDownLoadInterface.onNetError();
						}
						// a finished download is completed on the next pass
						continue;
					} else {
						// Finishing pass: the bean is posted at 100 percent and persisted, then
						// the shared removal below drops the bean and the task.
						sendMessageBean
								.setSendStatus(EnumType.SendStatus.UNREAD.value);
						sendMessageBean.setSendProgress(100);
						update(sendMessageBean);
						{
							if (chattype == EnumType.CHATTYPE.PERSON.value) {
								MessageService.getMessageService(ac).updateMessageStatusAndContent(sendMessageBean);
							} else if (chattype == EnumType.CHATTYPE.GROUP.value) {
								MessageService.getMessageService(ac).updateGroupMessageStatusAndContent(sendMessageBean);
							}
						}
					}
					// remove task
					updateMessages.remove(sendMessageBean);
					synchronized (downtaskList) {
						downtaskList.remove(this);
					}
					isWorking = false;
				}// synchronized
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator makes "/a/dl" reject
	 * "/a/dl2/x", which plain prefix matching would accept.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Writes FAILURE to the database by client id, resets the bean's progress to 0, posts it and
	 * removes it from updateMessages. It does not touch downtaskList.
	 */
	public void dealDownLoadFailed(MessageBean sendMessageBean, int chattype) {
		if (chattype == EnumType.CHATTYPE.PERSON.value) {
			MessageService.getMessageService(ac).updateMessageStatus(
					sendMessageBean.getClientMsgId(),
					EnumType.SendStatus.FAILURE.value);// update
		} else if (chattype == EnumType.CHATTYPE.GROUP.value) {
			MessageService.getMessageService(ac).updateGroupMessageStatus(
					sendMessageBean.getClientMsgId(),
					EnumType.SendStatus.FAILURE.value);// update
		}
		sendMessageBean.setSendProgress(0);
		sendMessageBean.setSendStatus(EnumType.SendStatus.FAILURE.value);
		update(sendMessageBean);
		updateMessages.remove(sendMessageBean);
	}

	/**
	 * The bean travels to the handler's thread through its message queue. mDownloadMessageHandler
	 * must be set first, or obtainMessage is called on null.
	 */
	public void update(MessageBean updateBean) {
		Message msg = mDownloadMessageHandler.obtainMessage();
		msg.obj = updateBean;
		msg.sendToTarget();
	}
}
