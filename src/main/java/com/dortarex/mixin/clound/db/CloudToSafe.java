/*
 * Imports cloud files the user has downloaded into the safe. saveSafeFile queues a pool task that
 * builds a SafeFile record, gives it the next file id and saves it. It then queues a second task
 * that decrypts a temporary copy of the file. That task reads the copy's width and height or its
 * play length, writes those values back to CloudFiles, makes a thumbnail and stores it on the safe
 * row. A single shared instance holds the database helpers, while each getInstance call refreshes
 * the login password and the per-account folder for decrypted files.
 */
package com.dortarex.mixin.clound.db;

import android.text.TextUtils;

import com.dortarex.mixin.app.AppConfig;
import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.app.util.ImageUtils;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.CreateThumbnail;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.clound.Util.VoiceUtils;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;

import java.io.File;

//将云端文件导入到保险柜中
public class CloudToSafe {

	/**
	 * Built once. The password and thumbnail directory are read again on each getInstance call, so
	 * they belong to whoever is logged in at that call.
	 */
	private static CloudToSafe instance = null;
	/**
	 * Application context, used to read the current login user id and account number.
	 */
	private AppContext ac = null;
	/**
	 * Login password, used to decrypt each file's stored random key before the file itself can be
	 * decrypted.
	 */
	private String password;
	private CloudFilesDb cfd = null;
	private SafeDb safeDb = null;
	/**
	 * Per-account folder where decrypted temporary copies and thumbnails are written.
	 */
	private String thumbnaiPath;

	private CloudToSafe() {

		ac = AppContext.getApplication();
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(
				ac.getLoginUserId());
		cfd = new CloudFilesDb(ac);
		safeDb = new SafeDb(ac);

		thumbnaiPath = AppConfig.HOST + ac.getEchoAccountNo()
				+ "/Cloud/Decrypt/";
	}

	/**
	 * The first call builds the instance; every later call reloads the password and folder so they
	 * match the user logged in now.
	 */
	public static CloudToSafe getInstance() {

		if (instance == null) {
			instance = new CloudToSafe();
		} else {
			instance.loadLoginUser();
		}
		return instance;
	}

	private void loadLoginUser() {
		password = PersonalService.getPersonalService(ac).getLoginBasePassword(
				ac.getLoginUserId());
		thumbnaiPath = AppConfig.HOST + ac.getEchoAccountNo()
				+ "/Cloud/Decrypt/";
	}

	// 更新SafeFile表，以及生成对应的缩略图
	synchronized public void saveSafeFile(final CloudBaseInfo info,
			final String filePath) {

		// The method lock only covers queueing, so the method returns before the safe row exists.
		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			@Override
			public void run() {

				try {

					SafeFile safeFile = new SafeFile();

					safeFile.setRandomKey(info.getRandom_key());
					safeFile.setName(info.getName());
					safeFile.setSize((long) info.getSize());
					safeFile.setLargePath(filePath);
					safeFile.setFileType(info.getFileType());
					safeFile.setFolderId(EnumType.FolderType.CLOUND.value);
					safeFile.setFolderName("Clound Files");
					safeFile.setIsActive(EnumType.IsActive.ACTIVE.value);
					safeFile.setUserId(ac.getLoginUserId());
					safeFile.setFromName(EnumType.SafeFromWhere.CloudFiles.value);
					// 对视频文件的处理
					safeFile.setTimeLength(info.getTime_length());
					// 对图片文件处理
					safeFile.setFileWidth(info.getFile_width());
					safeFile.setFileHeight(info.getFile_height());
					safeFile.setEncrytorType(EnumType.EncrytorType.ALL.value);
					safeFile.setCreateTime(System.currentTimeMillis());
					safeFile.setFromType(EnumType.SafeFileFromType.CloudFiles.value);

					int fileId;
					// Reading the max id and inserting under one class lock keeps concurrent
					// imports from taking the same id. If the max is 7, this file gets 8 and the
					// next waiting task sees 8.
					synchronized (CloudToSafe.class) {
						fileId = safeDb.getMaxFileId() + 1;

						safeFile.setFileId(fileId);

						safeDb.saveSafeFile(safeFile);
					}

					// Queued only after the row is saved, so the thumbnail update later finds the
					// row by fileId.
					toolItemThumbnail(info.getFileID(), fileId, filePath,
							info.getRandom_key(), info.getName());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * 保存item缩略图Path
	 * 
	 * @param cloudFileID 云端文件id
	 * @param safeFileID 保险柜文件id
	 * @param filePath 加密文件路径
	 * @param randkey 加密过的randKey
	 * @param fileName 文件名
	 */
	private void toolItemThumbnail(final long cloudFileID, final int safeFileID,
			final String filePath, final String randkey, final String fileName) {

		ThreadPoolManager.setThreadToCachePool(new Runnable() {

			@Override
			public void run() {

				try {

					// 1、文件的类型
					// 2、文件的存放路径，目前是未进行解密
					// 3、文件的randKey
					// 4、获取文件的时间值和文件的宽高

					String file_randKey = "";
					// Temporary decrypted copy named after the encrypted file. An old copy is
					// removed first so decryptFile starts from nothing.
					String newfilePath = thumbnaiPath + "safe_Decry"
							+ FileUtils.getFileName(filePath);
					File file = new File(newfilePath);
					if (file.exists()) {
						file.delete();
					}

					// 如果缩略图的存放路径不为空，则使用此路径对文件生成缩略图，否则文件生成随机路径的 缩略图
					String tmpThumbPath = cfd.getCloudFileThumbPath(
							ac.getLoginUserId(), cloudFileID);

					// The extension is taken after the last dot and lowercased, so "Photo.JPG"
					// gives "jpg". A name with no dot skips straight to the fallback below.
					int indexStart = fileName.lastIndexOf(".");
					if (indexStart != -1) {
						String end = fileName.substring(indexStart + 1)
								.toLowerCase();

						if (end.equals("jpg") || end.equals("png")
								|| end.equals("jpeg") || end.equals("bmp")) {

							// 对图片进行解密，并更新此值
							file_randKey = AESFileUtils.decryptText(randkey,
									password);
							AESFileUtils.decryptFile(filePath, newfilePath,
									file_randKey);

							// Index 0 is the width and index 1 is the height, and they are stored
							// in that order.
							long[] img_size = ImageUtils
									.getImagePicWidthAndHeight(newfilePath);

							// 更新数据库中的值
							cfd.updateFileWidthOrHeight(cloudFileID, img_size);

							String thumbPath = CreateThumbnail
									.getPicImageThumbnailNoDecrypt(thumbnaiPath,
											newfilePath, file_randKey);

							// randkey是加密过的值
							safeDb.updateCloudSafeThunm(ac.getLoginUserId(),
									safeFileID, thumbPath, randkey,
									img_size[0], img_size[1], 0);
							// Cleared so the fallback block below does not replace the image's own
							// thumbnail.
							tmpThumbPath = "";
						} else if (end.equals("mp3") || end.equals("aac")
								|| end.equals("aac") || end.equals("amr")
								|| end.equals("mpeg") || end.equals("mp4")
								|| end.equals("m4a") || end.equals("rmvb")
								|| end.equals("avi") || end.equals("wmv")
								|| end.equals("3gp")) {

							file_randKey = AESFileUtils.decryptText(randkey,
									password);
							AESFileUtils.decryptFile(filePath, newfilePath,
									file_randKey);

							String thumbPath = "";
							// 获取音频文件的时间值
							long timeLength = VoiceUtils
									.getFileShowTimeLength(newfilePath);

							// 更新数据库中的值
							cfd.updateFileTimeLength(cloudFileID, timeLength);

							// mp3 and amr files get no thumbnail, and thumbPath stays empty.
							if (end.equals("mp3") || end.equals("amr")) {

							} else {

								// With no cloud thumbnail, a frame is taken from the decrypted
								// video; otherwise the thumbnail is built from the cloud thumbnail
								// image.
								if (TextUtils.isEmpty(tmpThumbPath)) {
									thumbPath = CreateThumbnail
											.getVideoImageThumbnailNoDecrypt(
													thumbnaiPath, newfilePath,
													file_randKey);
								} else {
									thumbPath = CreateThumbnail
											.getPicImageThumbnailNoDecrypt(
													thumbnaiPath, tmpThumbPath,
													file_randKey);
								}

							}

							tmpThumbPath = "";
							// randkey是加密过的值
							safeDb.updateCloudSafeThunm(ac.getLoginUserId(),
									safeFileID, thumbPath, randkey, 0, 0,
									timeLength);
						}
					}

					// Reached only for a missing or unlisted extension that has a cloud thumbnail.
					// The thumbnail is built from that image, with width, height and length saved
					// as 0.
					if (!TextUtils.isEmpty(tmpThumbPath)) {

						file_randKey = AESFileUtils.decryptText(randkey,
								password);
						String thumbPath = CreateThumbnail
								.getPicImageThumbnailNoDecrypt(thumbnaiPath,
										tmpThumbPath, file_randKey);
						safeDb.updateCloudSafeThunm(ac.getLoginUserId(),
								safeFileID, thumbPath, randkey, 0, 0, 0);

					}

					// Removes the decrypted temporary copy; file refers to the same newfilePath.
					if (new File(newfilePath).exists()) {
						file.delete();
					}
				} catch (Exception e) {
					// On any failure the safe row saved earlier stays in place without thumbnail
					// data.
					e.printStackTrace();
					LogUtil.i("CloudToSafeVoice", "e: " + e);
				}
			}
		});

	}
}
