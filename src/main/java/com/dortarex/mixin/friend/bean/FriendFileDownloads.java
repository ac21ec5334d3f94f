/*
 * Runs a per-group queue of friend-circle file downloads with a single current-download slot
 * (mCurrDownloadFile plus mCurrDownload). Instances are cached in a static map by group id. Item
 * views call onClickBtn and onDeleteBtn, and downLoadProcess moves files through the NOT, WAIT,
 * PAUSE, RUNNING and OVER states. startDownload drives one DownloadFile whose callbacks save
 * progress to FriendCircleFileDb and call startNextDownload to pick the next WAIT file. Two
 * screens get notifications through paired listeners. A finished file is filed as a SafeFile, and
 * a decrypted temporary copy yields its thumbnail and media sizes before it is deleted.
 */
package com.dortarex.mixin.friend.bean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.CreateThumbnail;
import com.dortarex.mixin.clound.Util.DownloadFile;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.UpDownloadManager;
import com.dortarex.mixin.clound.Util.VoiceUtils;
import com.dortarex.mixin.friend.db.FriendCircleFileDb;
import com.dortarex.mixin.friend.db.FriendFileTmpDb;
import com.dortarex.mixin.friend.db.FriendGroupDB;
import com.dortarex.mixin.friend.view.ItemViewFriendCircleDownload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the item view's download and delete callbacks. Instances exist one per group id and are
 * created only through getInstance, because the constructor is private.
 */
public class FriendFileDownloads implements ItemViewFriendCircleDownload.OnFileDownLoadListener,
		ItemViewFriendCircleDownload.OnFileDeleteListener {
	/**
	 * Callbacks for the "my downloads" screen: onChanged follows list or state changes, and
	 * onDownLoadSucc follows a completed setLocalPath.
	 */
	public interface DownloadFileListener {
		void onDownLoadSucc(FriendCircleFile file);

		void onChanged();

		void onDeleteFile(FriendCircleFile file);

		void onDeleteDownLoadFile(FriendCircleFile file);
	}

	public interface DownloadFileListener_downPage {
		void onDownLoadSucc(FriendCircleFile file);

		void onChanged();

		void onDeleteFile(FriendCircleFile file);

	}

	/**
	 * onReturn receives result codes such as "SUCCESS", "FILENOTFOUND", "NETWORKNOTWELL" or the
	 * server's error code. onWatch opens a finished file, and onListener3G asks the user before a
	 * download starts while the application's get3GFlag is false.
	 */
	public interface DownLoadProcessDealListener {
		public void onReturn(String result);

		void onWatch(FriendCircleFile file);

		void onListener3G(FriendCircleFile file);

		void onShowTitleCnt();
	}

	public interface DownLoadProcessDealListener_downPage {
		public void onReturn(String result);

		void onListener3G(FriendCircleFile file);
	}

	/**
	 * Registry keyed by group id; an entry is replaced, never removed, when a different user id
	 * asks for the same group.
	 */
	static Map<Long, FriendFileDownloads> instances = new LinkedHashMap<Long, FriendFileDownloads>();

	private Context mContext;

	private long userId = 0;// 用户ID（唯一）

	private FriendCircleFileDb db = null;

	private FriendFileTmpDb tmpdb = null;

	/**
	 * Set once the mobile-network dialog has been shown, so later connectivity broadcasts do not
	 * show it again until the dialog answer with what 0 clears it.
	 */
	private boolean netFlag = false;

	public DownloadFileListener listener;

	public DownLoadProcessDealListener listener_deal;

	public DownloadFileListener_downPage listener_downPage;

	public DownLoadProcessDealListener_downPage listener_deal_downPage;

	public List<FriendCircleFile> allFiles = new ArratUniqList<FriendCircleFile>();

	/**
	 * The download queue in insertion order; startAll and startNextDownload scan it front to back,
	 * and downLoadProcess adds a file only when indexOf does not find it.
	 */
	public List<FriendCircleFile> downloadFiles = new ArratUniqList<FriendCircleFile>();

	Object obj = new Object();

	/**
	 * 当前下载文件
	 */
	FriendCircleFile mCurrDownloadFile;
	/**
	 * Set together with mCurrDownloadFile in startDownload and cleared together by pauseAll and
	 * cancelAll, while startNextDownload clears only the file.
	 */
	DownloadFile mCurrDownload;
	private long group_id;
	/**
	 * Static because the static descryFile reads group keys through it; each new instance
	 * overwrites it with one bound to its own context.
	 */
	public static FriendGroupDB groupDB;
	private String password;

	/**
	 * Registers the connectivity receiver on the given context at once, so that context must
	 * accept receiver registration; the login password read here is later used to re-encrypt
	 * per-file keys.
	 */
	private FriendFileDownloads(Context context) {
		mContext = context;
		registerBroadcase(networkmReceiver);
		groupDB = new FriendGroupDB(context);
		password = PersonalService.getPersonalService(
				AppContext.getApplication()).getLoginBasePassword(
				AppContext.getApplication().getLoginUserId());
	}

	/**
	 * 获得全部下载文件管理器
	 */
	public static FriendFileDownloads getInstance(Context context,
			final long userid, final long groupid, FriendCircleFileDb db) {

		// A cached instance is reused only for the same user, keeping its queue and listeners; its
		// original context and db stay in use, and the context and db arguments are then ignored.
		FriendFileDownloads instance = instances.get(groupid);
		if (instance == null || instance.userId != userid) {
			if (instance != null) {
				try {
					// The receiver belongs to the old instance's context, so it has to be
					// unregistered there and not on the new context.
					instance.mContext.unregisterReceiver(instance.networkmReceiver);
				} catch (IllegalArgumentException e) {
					// The old screen was destroyed, which already dropped its receiver.
				}
			}
			instance = new FriendFileDownloads(context);
			instance.group_id = groupid;
			instance.userId = userid;
			instance.db = db;
			instances.put(groupid, instance);
		}
		return instance;
	}

	/**
	 * 下载列表中的删除按钮
	 */
	@Override
	public void onDeleteBtn(int position, final FriendCircleFile file, int type) {
		// A delete from the download list is always a local delete; position and type are not
		// used.
		deleteFile(file, EnumType.DELETETFORMAT.LOCAL.value);
	}

	/**
	 * LOCAL resets the file on this device synchronously; SERVER works on a pool thread, so its
	 * listener calls arrive off the calling thread. Any other type value does nothing.
	 */
	public void deleteFile(final FriendCircleFile file, final int type) {
		if (type == EnumType.DELETETFORMAT.LOCAL.value) {// 删除本地文件
			delPerFile_Local(file);
			if (listener_downPage != null) {// 全部下载
				listener_downPage.onDeleteFile(file);
			}
		} else if (type == EnumType.DELETETFORMAT.SERVER.value) {// 删除远程服务器上文件

			ThreadPoolManager.setThreadToCachePool(new Runnable() {

				@Override
				public void run() {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("fileID", file.getFileID());
					try {
						// Only the group's creator or the file's creator may delete it from the
						// server; for anyone else no request is sent and no listener is told.
						FriendCircleGroup group = groupDB
								.getFriendCircleGroup(userId, group_id);
						if (group.getCreateUserID() == userId
								|| file.getCreateUserID() == userId) {
							// With the SERVER type this only pauses the file if it is downloading
							// and marks isDelete, so its pause callback clears the slot without
							// saving progress; the record itself is not reset.
							pauseCurrentFile(file, type);
							Result result = BusinessClient.getBusinessClient()
									.deleteFriendFile(
											AppContext.getApplication(), params);
							// Local cleanup and list refreshes happen only on the success code,
							// but both deal listeners receive the server's code either way.
							if (result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
								file.isDelete = false;
								// Restarts the queue when the slot is empty or held by the deleted
								// file.
								if (mCurrDownloadFile == null
										|| mCurrDownloadFile == file) {
									startNextDownload(null);
								}
								db.deleteFile(userId, group_id,
										file.getFileID());
								delPerFile_Ser(file);

								if (listener != null) {// 我下载的
									listener.onChanged();
								}
								if (listener_downPage != null) {// 全部下载
									listener_downPage.onChanged();
								}
							}
							if (listener_deal != null) {// 我下载的
								listener_deal.onReturn(result.getErrorCode());
							}
							if (listener_deal_downPage != null) {// 全部下载
								listener_deal_downPage.onReturn(result
										.getErrorCode());
							}
						}
					} catch (AppException e) {
						// A failed request is reported to both deal listeners as a network
						// problem.
						if (listener_deal != null) {// 我下载的
							listener_deal.onReturn("NETWORKNOTWELL");
						}
						if (listener_deal_downPage != null) {// 全部下载
							listener_deal_downPage
									.onReturn("NETWORKNOTWELL");
						}
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * 下载列表中的状态按钮
	 */
	@Override
	public void onClickBtn(final FriendCircleFile file) {
		// OVER opens the file, RUNNING goes to downLoadProcess (which pauses it), and any other
		// state proceeds only when get3GFlag is true; otherwise both deal listeners are asked to
		// confirm.
		if (file.getDownLoadState() == EnumType.FileControlStatus.OVER.value) {// 下载完毕--查看
			if (listener_deal != null) {// 我下载的
				listener_deal.onWatch(file);
			}
		} else {// 下载相关
			if (file.getDownLoadState() == EnumType.FileControlStatus.RUNNING.value) {
				downLoadProcess(file);
			} else {
				if (AppContext.getApplication().get3GFlag()) {
					downLoadProcess(file);
				} else {
					if (listener_deal != null) {// 我下载的
						listener_deal.onListener3G(file);
					}
					if (listener_deal_downPage != null) {// 全部下载
						listener_deal_downPage.onListener3G(file);
					}
				}
			}
		}
	}

	/**
	 * 下载控制
	 */
	public void downLoadProcess(final FriendCircleFile file) {
		// Queues the file if absent; with an empty slot any unfinished file starts at once. With a
		// busy slot each click steps the file: NOT becomes WAIT (saved), WAIT becomes PAUSE
		// (memory only), PAUSE takes over the slot, RUNNING hands the slot to the next waiting
		// file. Example: A runs, B is NOT; clicking B makes it WAIT, and A's completion then
		// starts B.
		if (listener_deal != null) {// 我下载的
			listener_deal.onShowTitleCnt();
		}
		if (downloadFiles.indexOf(file) < 0) {
			downloadFiles.add(file);
			if (listener != null) {// 我下载的
				listener.onChanged();
			}
			if (listener_downPage != null) {// 全部下载
				listener_downPage.onChanged();
			}
		}
		if (mCurrDownloadFile == null) {// 当前没有正在下载的文件
			// A null state is treated as NOT; the switch below would throw NullPointerException on
			// a null enum.
			if (file.state == null) {
				file.state = EnumType.FileControlStatus.NOT;
			}
			if (file.state != EnumType.FileControlStatus.OVER) {
				file.setState(EnumType.FileControlStatus.RUNNING);
				startDownload(file);
			}
		} else {
			if (file.state == null) {
				file.state = EnumType.FileControlStatus.NOT;
			}
			switch (file.state) {
			case NOT:
				if (listener_downPage != null) {// 全部下载
					listener_downPage.onChanged();
				}
				file.setState(EnumType.FileControlStatus.WAIT);
				db.updateControlState(userId, file.getFileID(),
						EnumType.FileControlStatus.WAIT.value, group_id);
				break;
			case PAUSE:
				if (listener_downPage != null) {// 全部下载
					listener_downPage.onChanged();
				}
				// Pauses whatever is running and gives the slot to the clicked file.
				mCurrDownloadFile.setState(EnumType.FileControlStatus.PAUSE);
				mCurrDownload.pause();
				startDownload(file);
				file.setState(EnumType.FileControlStatus.RUNNING);
				break;
			case WAIT:
				if (listener_downPage != null) {// 全部下载
					listener_downPage.onChanged();
				}
				file.setState(EnumType.FileControlStatus.PAUSE);
				break;
			case RUNNING:
				if (listener_downPage != null) {// 全部下载
					listener_downPage.onChanged();
				}
				// Pauses the running download and starts the first WAIT file other than it; if
				// none waits, startNextDownload leaves the slot empty.
				mCurrDownloadFile.setState(EnumType.FileControlStatus.PAUSE);
				mCurrDownload.pause();
				startNextDownload(mCurrDownloadFile);
				break;
			case OVER:
				if (listener_downPage != null) {// 全部下载
					listener_downPage.onChanged();
				}
				db.getFriendCircleFile_special(userId,
						file.getGroupID(), file.getFileID());
				if (listener_deal != null) {// 我下载的
					listener_deal.onWatch(file);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 开始下载（真正的控制）
	 */
	public void startDownload(final FriendCircleFile file) {
		// Takes the slot before anything else, so every callback below can check whether this file
		// still owns it.
		mCurrDownloadFile = file;
		file.setState(EnumType.FileControlStatus.RUNNING);
		final long fileId = file.getFileID();
		String downloadPath = file.getDownloadPath();
		// A DownloadFile already registered under the file id string is reused and simply
		// restarted; callbacks are attached only when one is created here.
		mCurrDownload = UpDownloadManager.getDownload("" + fileId);
		if (null == mCurrDownload) {
			mCurrDownload = new DownloadFile(downloadPath, "" + fileId,
					FileUtils.getFileName(file.getFileName()), savePath,
					new DownloadFile.IDownloadFile() {

						@Override
						public void setProgress(int progress, String byteSize) {
							if (progress % 2 == 0) {
								file.setPercentAndRefresh(progress);
								file.setPercentAndRefresh(progress);
								// At 100 the registry entry is dropped; saving the final path and
								// advancing the queue is left to setLocalPath.
								if (progress >= 100) {// 下载完成
									file.setState(EnumType.FileControlStatus.OVER);
									UpDownloadManager.removeDownloadl(""
											+ fileId);
									if (listener_deal != null) {// 我下载的
										listener_deal.onReturn("SUCCESS");
									}
								}
							}
						}

						@Override
						public void getErrorInfo(String error_info) {

							// Stops the transfer only if this file still holds the slot, so a late
							// error from a replaced file cannot stop a newer download.
							if (mCurrDownloadFile == file && mCurrDownload != null) {
								mCurrDownload.pause();
							}
							file.setState(EnumType.FileControlStatus.PAUSE);
							// A file missing on the server is removed from the db and from both
							// pages; any other error keeps the record as PAUSE with its current
							// path and percent so it can resume.
							if (error_info.equals(UIConfig.CLOUD_DOWNLOAD_FILE_NOT_EXISTS)) {// 服务器上的文件已不存在
								mContext.getResources()
										.getString(
												R.string.friend_file_group_has_del_downf);
								if (listener_deal != null) {// 我下载的
									listener_deal
											.onReturn("FILENOTFOUND");
								}
								if (listener_deal_downPage != null) {// 全部下载
									listener_deal_downPage
											.onReturn("FILENOTFOUND");
								}
								if (listener != null) {// 我下载的
									listener.onDeleteFile(file);
								}
								if (listener_downPage != null) {// 全部下载
									listener_downPage.onDeleteFile(file);
								}
								db.deleteFile(userId, group_id, fileId);
							} else {
								if (listener_deal != null) {// 我下载的
									listener_deal
											.onReturn("NETWORKNOTWELLF");
								}
								if (listener_deal_downPage != null) {// 全部下载
									listener_deal_downPage
											.onReturn("NETWORKNOTWELL");
								}
								db.updateDownloadData(userId, fileId,
										EnumType.FileControlStatus.PAUSE.value,
										group_id, file.getFilePath(),
										file.getPercent());
							}

							if (listener != null) {// 我下载的
								listener.onChanged();
							}
							if (listener_downPage != null) {// 全部下载
								listener_downPage.onChanged();
							}

							// An error in the current file never stops the queue; the next waiting
							// file starts.
							if (mCurrDownloadFile == file) {
								startNextDownload(null);
							}
						}

						@Override
						public void setLocalPath(String filePath, long size) {
							// Persists OVER with the final path and 100 before the queue moves on;
							// filing into the safe store runs on a pool thread.
							file.setPercentAndRefresh(100);
							file.setFilePath(filePath);
							file.setState(EnumType.FileControlStatus.OVER);
							db.updateDownloadData(userId, fileId,
									EnumType.FileControlStatus.OVER.value,
									group_id, filePath, 100);
							ThreadPoolManager
									.setThreadToCachePool(new Runnable() {

										@Override
										public void run() {
											saveSafeFile2Safe(file);
										}
									});
							// Only the slot's owner advances the queue.
							if (mCurrDownloadFile == file) {
								startNextDownload(null);
							}
							if (listener != null) {// 我下载的
								listener.onChanged();
							}
							if (listener != null) {// 我下载的
								listener.onDownLoadSucc(file);
							}
							if (listener_downPage != null) {// 全部下载
								listener_downPage.onChanged();
							}
							if (listener_downPage != null) {// 全部下载
								listener_downPage.onDownLoadSucc(file);
							}
						}

						@Override
						public void pauseOrStop(String code, double byteSize,
								String localFileUrl) {

							// pauseCurrentFile sets isDelete. It makes this pause clear the
							// current slot, if it still holds this file, without saving progress,
							// because the record is being reset or removed.
							if (file.isDelete) {
								// Clears the marker so a later ordinary pause of this file saves
								// its progress again.
								file.isDelete = false;
								if (mCurrDownloadFile == file) {
									mCurrDownloadFile = null;
								}
							} else {
								// Bytes done over total size as a whole percent, e.g. 2,500,000 of
								// 10,000,000 bytes gives 25. A zero file size makes the double
								// division infinite, and the int cast turns that into
								// Integer.MAX_VALUE.
								int percent = (int) ((100 * byteSize) / (file
										.getFileSize()));
								file.setState(EnumType.FileControlStatus.PAUSE);
								file.setFilePath(localFileUrl);
								file.setPercentAndRefresh(percent);
								if (mCurrDownloadFile == file) {
									startNextDownload(null);
								}

								db.updateDownloadData(userId, fileId,
										EnumType.FileControlStatus.PAUSE.value,
										group_id, localFileUrl, percent);
								
								// cancelAll sets this flag; after the pause is saved the record is
								// reset to NOT with an empty path and 0, so the cancel overrides
								// the progress just written.
								if (file.isCancelAll) {
									file.isCancelAll = false;
									file.setPercentAndRefresh(0);
									file.setState(EnumType.FileControlStatus.NOT);
									db.updateDownloadData(userId,
											file.getFileID(),
											EnumType.FileControlStatus.NOT.value,
											group_id, "", 0);
								}
								if (listener != null) {// 我下载的
									listener.onChanged();
								}
								if (listener_downPage != null) {// 全部下载
									listener_downPage.onChanged();
								}
							}
						}
					});
			mCurrDownload.setCurrent(true);
			UpDownloadManager.setDownload("" + fileId, mCurrDownload);
		}
		mCurrDownload.start();
	}

	/**
	 * 下一个文件（在等待的条件下开始）
	 * 
	 * @param currentFile 要跳过的文件，可为null
	 */
	public void startNextDownload(FriendCircleFile currentFile) {
		// Empties the slot first, so it stays empty when no file waits. Only the first WAIT file
		// in queue order starts; files are skipped by fileID, not by reference.
		mCurrDownloadFile = null;
		for (FriendCircleFile file : downloadFiles) {
			if (file == null) {
				continue;
			}
			if (currentFile != null && currentFile.fileID == file.fileID)
				continue;
			if (file.state == EnumType.FileControlStatus.WAIT) {
				startDownload(file);
				break;
			}
		}
	}

	/**
	 * 全部下载
	 */
	public void startAll() {
		for (int i = 0; i < downloadFiles.size(); i++) {
			FriendCircleFile file = downloadFiles.get(i);
			// Example: queue [A OVER, B PAUSE, C NOT] with nothing running starts B and marks C
			// WAIT, so C starts when B finishes.
			if (file.getDownLoadState() != EnumType.FileControlStatus.OVER.value) {
				// A download starts here with the first unfinished entry when nothing runs.
				// Every other unfinished file is marked WAIT in memory only.
				if (mCurrDownloadFile == null) {
					startDownload(file);
				} else if (mCurrDownloadFile != file) {
					file.setState(EnumType.FileControlStatus.WAIT);
				}
			}
		}
		if (listener != null) {// 我下载的
			listener.onChanged();
		}
		if (listener_downPage != null) {// 全部下载
			listener_downPage.onChanged();
		}
	}

	/**
	 * 全部暂停
	 */
	public void pauseAll() {
		// The slot is cleared before pausing, so the pause callback no longer matches the slot and
		// starts no other file; every unfinished entry is then saved as PAUSE, so nothing is left
		// WAIT.
		if (mCurrDownloadFile != null && mCurrDownload != null) {
			mCurrDownloadFile.setState(EnumType.FileControlStatus.PAUSE);
			mCurrDownloadFile = null;
			mCurrDownload.pause();
			mCurrDownload = null;
		}
		for (FriendCircleFile file : downloadFiles) {
			if (file.getDownLoadState() != EnumType.FileControlStatus.OVER.value) {
				file.setState(EnumType.FileControlStatus.PAUSE);
				db.updateControlState(userId, file.getFileID(),
						EnumType.FileControlStatus.PAUSE.value, group_id);
			}
		}
		if (listener != null) {// 我下载的
			listener.onChanged();
		}
		if (listener_downPage != null) {// 全部下载
			listener_downPage.onChanged();
		}
	}

	/**
	 * 全部取消
	 */
	public void cancelAll(List<FriendCircleFile> deleteList) {
		// isCancelAll makes the current download's pause callback reset its record after saving
		// progress. Each file in deleteList must have a non-null path, because new File(null)
		// throws NullPointerException.
		if (mCurrDownloadFile != null && mCurrDownload != null) {
			mCurrDownloadFile.isCancelAll = true;
			db.updateDownloadData(userId, mCurrDownloadFile.getFileID(),
					EnumType.FileControlStatus.NOT.value, group_id, "", 0);
			mCurrDownloadFile.setPercentAndRefresh(0);
			mCurrDownloadFile.setState(EnumType.FileControlStatus.NOT);
			mCurrDownloadFile = null;
			mCurrDownload.pause();
			mCurrDownload = null;
		}
		for (FriendCircleFile file : deleteList) {
			file.setPercentAndRefresh(0);
			file.setState(EnumType.FileControlStatus.NOT);
			File file_ = new File(file.getFilePath());
			if (file_.exists())
				file_.delete();
			// Every listed file is reset to NOT with no path and 0 in the db, and its partial
			// local file is deleted.
			db.updateDownloadData(userId, file.getFileID(),
					EnumType.FileControlStatus.NOT.value, group_id, "", 0);
			if (listener_downPage != null) {// 全部下载
				listener_downPage.onDeleteFile(file);
			}
		}
		if (listener != null) {// 我下载的
			listener.onChanged();
		}

	}

	/**
	 * 从服务器上删除（取消）单个文件
	 * 
	 * @param file
	 */
	public void delPerFile_Ser(FriendCircleFile file) {

		// Removes only the db row and tells both pages; the queue list and any local file are
		// untouched. A null file is ignored.
		if (file != null) {
			db.deleteFile(userId, group_id, file.getFileID());
			if (listener != null) {// 我下载的
				listener.onDeleteFile(file);
			}
			if (listener_downPage != null) {// 全部下载
				listener_downPage.onDeleteFile(file);
			}
		}
	}

	/**
	 * 从本地上删除（删除）单个文件
	 * 
	 * @param file
	 */
	public void delPerFile_Local(FriendCircleFile file) {
		if (file != null) {
			if (mCurrDownloadFile != null) {// 有文件在下载
				mCurrDownloadFile.setPercentAndRefresh(0);
			}
			// The LOCAL type also resets the stored record to NOT with an empty path and 0.
			pauseCurrentFile(file, EnumType.DELETETFORMAT.LOCAL.value);
			file.setState(EnumType.FileControlStatus.NOT);
			db.updateControlState(userId, file.getFileID(),
					EnumType.FileControlStatus.NOT.value, group_id);
			if (mCurrDownloadFile == file) {
				startNextDownload(null);
			}
		}
	}

	/**
	 * isDelete is set only when the file owns the slot, marking its coming pause callback so no
	 * progress is saved. LOCAL also resets the record, while SERVER leaves it for the caller to
	 * delete.
	 */
	public void pauseCurrentFile(FriendCircleFile file, int type) {
		if (mCurrDownloadFile == file && mCurrDownload != null) {
			file.isDelete = true;
			mCurrDownload.pause();
		}
		if (type == EnumType.DELETETFORMAT.LOCAL.value) {
			file.setPercentAndRefresh(0);
			file.setState(EnumType.FileControlStatus.NOT);
			db.updateDownloadData(userId, file.getFileID(),
					EnumType.FileControlStatus.NOT.value, group_id, "", 0);
		}
		if (listener_downPage != null) {// 全部下载
			listener_downPage.onChanged();
		}
		if (listener != null) {// 我下载的
			listener.onChanged();
		}
	}

	/**
	 * 当下载条目的checkbox按钮点击时调用
	 */
	public void updateItemCheckBox(FriendCircleFile file) {
		// Copies the item's isChecked flag into its checkbox state.
		file.setCheckBoxChecked(file.isChecked);
	}

	/**
	 * 当用户选择全选按钮时调用
	 */
	public void selectAllCheckBox() {
		for (FriendCircleFile file : downloadFiles) {
			file.setCheckBoxChecked(true);
		}
	}

	/**
	 * 当用户选择取消全选按钮时调用
	 */
	public void cancelAllCheckBox() {
		for (FriendCircleFile file : downloadFiles) {
			file.setCheckBoxChecked(false);
		}
	}

	/**
	 * 当用户选择管理按钮时调用
	 */
	public void showAllCheckBox() {
		for (FriendCircleFile file : downloadFiles) {
			file.setCheckBoxShow(true);
		}
	}

	/**
	 * 当用户选择完成按钮时调用
	 */
	public void hideAllCheckBox() {
		for (FriendCircleFile file : downloadFiles) {
			file.setCheckBoxShow(false);
		}
	}

	/**
	 * Listens for CONNECTIVITY_ACTION on mContext; it must be unregistered on that same context.
	 */
	public void registerBroadcase(BroadcastReceiver receiver) {
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(receiver, mIntentFilter);
	}

	public BroadcastReceiver networkmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// With a network up, Wi-Fi not connected and mobile connected, the first such
			// broadcast shows the dialog if the queue is non-empty. Answer what 1 pauses
			// everything, and what 0 clears netFlag so the dialog can show again.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				if (NetworkHelper.isNetConnected(context
						.getApplicationContext())) {
					ConnectivityManager mConnectivity = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo wifiInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// getNetworkInfo can return null for a network type the device lacks; the
					// resulting null state counts as not connected.
					NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
					if (NetworkInfo.State.CONNECTED != wifi) {
						NetworkInfo mobileInfo = mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
						NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
						if (NetworkInfo.State.CONNECTED == mobile) {
							if (!netFlag) {
								netFlag = true;
								if (downloadFiles.size() > 0) {
									String msg = mContext.getResources()
											.getString(R.string.download_network_3G);
									UIHelper.showDialog(
											mContext,
											mContext.getResources().getString(
													R.string.dialog_title),
											msg,
											2,
											new Handler() {
												@Override
												public void dispatchMessage(
														Message msg) {
													if (msg.what == 1) {
														pauseAll();
													} else if (msg.what == 0) {
														netFlag = false;
													}
												}
											});
								}
							}
						}
					}

				}
			}
		}
	};
	/**
	 * 文件保存路径
	 */
	String savePath = AppConfig.HOST
			+ AppContext.getApplication().getEchoAccountNo()
			+ "/GroupFile/SrcFile/";

	/**
	 * Decrypts the stored group key with the app key, then the file's key with that group key,
	 * then the downloaded file into outFilePath. Returns the file key, or null when the downloaded
	 * file is missing or any step throws, because the exception is only printed. It needs groupDB,
	 * so an instance must exist first.
	 */
	public static String descryFile(FriendCircleFile file, String outFilePath,
			long userId) throws Exception {
		String randomKey = null;
		String outFileUrl = file.getFilePath();
		File outFile = new File(outFileUrl);
		if (outFile.exists()) {
			String srcKey;
			try {
				srcKey = AESFileUtils.decryptText(
						(groupDB.getGroupPubKey(file.getGroupID(), userId)),
						AppConfig.APP_ENCRYPTO_KEY);
				String Key = AESFileUtils.decryptText(file.getKey(), srcKey);
				AESFileUtils.decryptFile(file.getFilePath(), outFilePath, Key);
				randomKey = Key;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return randomKey;
	}

	/**
	 * Runs on a pool thread after setLocalPath. It records the downloaded file in the safe store,
	 * pointing its large path at the download, with id one above the current maximum, then builds
	 * the thumbnail on another thread.
	 */
	public void saveSafeFile2Safe(final FriendCircleFile tmpFile) {
		try {
			String outFileUrl = savePath;
			File outFileUrlFile = new File(outFileUrl);
			if (!outFileUrlFile.exists()) {
				outFileUrlFile.mkdirs();
			}

			SafeFile file = new SafeFile();
			file.setName(tmpFile.getFileName());
			file.setSize(tmpFile.getFileSize());
			file.setLargePath(tmpFile.getFilePath());
			file.setFileType(tmpFile.getFileType());
			file.setTimeLength(tmpFile.getFileTime());
			file.setFolderId(EnumType.FolderType.FRIEND.value);
			file.setFolderName(mContext.getResources().getString(
					R.string.friend_circle_file_download_safe));
			file.setIsActive(EnumType.IsActive.ACTIVE.value);
			file.setUserId(AppContext.getApplication().getLoginUserId());
			file.setFileWidth(tmpFile.getWidth());
			file.setFileHeight(tmpFile.getHeight());
			file.setEncrytorType(EnumType.EncrytorType.ALL.value);
			file.setCreateTime(System.currentTimeMillis());
			file.setFromType(EnumType.SafeFileFromType.FriendCircle.value);
			file.setFromName(EnumType.SafeFromWhere.FriendCircle.value);
			int fileId = SafeService.getSafeService(AppContext.getApplication())
					.getMaxFileId() + 1;
			file.setFileId(fileId);
			SafeService.getSafeService(AppContext.getApplication()).saveSafeFile(file);
			toolItemThumbSafe(fileId, tmpFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Keeps only the last name component and places it under savePath, e.g. "a/b/photo.jpg"
	 * becomes savePath plus "photo.jpg". It returns null for a null name, an IOException, or a
	 * canonical path outside savePath; the appended separator stops a sibling folder whose name
	 * begins with the base name from matching.
	 */
	private String resolveOutputPath(String fileName) {
		if (fileName == null) {
			return null;
		}
		File base = new File(savePath);
		File target = new File(base, new File(fileName).getName());
		try {
			String basePath = base.getCanonicalPath() + File.separator;
			if (target.getCanonicalPath().startsWith(basePath)) {
				return target.getPath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void toolItemThumbSafe(final int safeFileId,
			final FriendCircleFile tmpFile) {
		ThreadPoolManager.setThreadToCachePool(new Runnable() {
			@Override
			public void run() {
				// The resolved path only validates the name; the decrypted copy goes into the app
				// cache directory under that name.
				String resolvedUrl = resolveOutputPath(tmpFile.getFileName());
				String outFileUrl = resolvedUrl == null ? null : new File(
						mContext.getCacheDir(), new File(resolvedUrl).getName())
						.getPath();
				String thumbFile = "";
				String encryRandomkey = "";
				long width = 0;
				long height = 0;
				long time = 0;
				try {
					// Throwing here still runs the finally block, so the safe entry is updated
					// with an empty thumbnail and key and zero sizes.
					if (outFileUrl == null) {
						throw new IOException("Invalid file name");
					}
					String thumbFileUrl = AppConfig.HOST
							+ AppContext.getApplication().getEchoAccountNo()
							+ "/GroupFile/ThumbFile/";
					File thumbFileUrlFile = new File(thumbFileUrl);
					if (!thumbFileUrlFile.exists()) {
						thumbFileUrlFile.mkdirs();
					}
					String randomKey = descryFile(tmpFile, outFileUrl, userId);

					new SafeFile();
					String encryptedKey = AESFileUtils.encryptText(randomKey,
							password);
					encryRandomkey = encryptedKey;
					// Pictures other than .gif get an image thumbnail and dimensions. Voice, video
					// or .3gp files get a duration, and only video or .3gp also get a video
					// thumbnail; other types keep zeros.
					if (tmpFile.getFileType() == EnumType.SafeFileType.PICTURE.value
							&& !tmpFile.getFileName().toLowerCase().trim()
									.endsWith(".gif")) {
						thumbFile = CreateThumbnail
								.getPicImageThumbnailNoDecrypt(thumbFileUrl
										+ "Thumb", outFileUrl, randomKey);
						long[] size = ImageUtils
								.getImagePicWidthAndHeight(outFileUrl);
						if (size != null && size.length == 2) {
							width = size[0];
							height = size[1];
						}
					} else if (tmpFile.getFileType() == EnumType.SafeFileType.VOICE.value
							|| tmpFile.getFileType() == EnumType.SafeFileType.VIDEO.value
							|| tmpFile.getFileName().toLowerCase()
									.endsWith(".3gp")) {
						if (tmpFile.getFileType() == EnumType.SafeFileType.VIDEO.value
								|| tmpFile.getFileName().toLowerCase()
										.endsWith(".3gp")) {
							thumbFile = CreateThumbnail
									.getVideoImageThumbnailNoDecrypt(
											thumbFileUrl, outFileUrl, randomKey);
						}
						time = VoiceUtils.getFileShowTimeLength(outFileUrl);
					}
					// Stores the measured width, height and duration on the group-file record;
					// values not measured for the type stay 0.
					db.updateFileInfo(userId, tmpFile.getFileID(), group_id,
							width, height, time);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// 删除解密出的临时明文文件
					if (outFileUrl != null) {
						File outputFile = new File(outFileUrl);
						if (outputFile.exists()) {
							outputFile.delete();
						}
					}
					// Runs in finally so the safe entry is always updated, even after a failed
					// decryption, keeping its initial empty strings and zeros for any step that
					// failed.
					SafeService.getSafeService(AppContext.getApplication())
							.updateCloudSafeThunm(userId, safeFileId,
									thumbFile, encryRandomkey, width, height,
									time);
				}
			}
		});
	}
}
