/*
 * Gives the app one shared entry point to the file safe: folders, files, thumbnails and file
 * metadata, mostly delegated to one SafeDb built in the constructor. Listing folders or saving a
 * file first makes sure the user has default folders. updateAllSafeFileRandKey is a bulk
 * conversion: for every user supplied by PersonalService, it re-encrypts file keys, remaps file
 * type codes and renames audio and video files. It then writes the three sets of changes in
 * separate batches.
 */
package com.dortarex.mixin.app.service;

import android.text.TextUtils;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.Folder;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.db.SafeDb;
import com.dortarex.mixin.app.util.aes.AESFileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SafeService {
	
	/**
	 * Lazily created single instance; the AppContext from the first getSafeService call is the one
	 * kept.
	 */
	private static SafeService ss=null;
	private SafeDb safeDb;

	/**
	 * Also passed to PersonalService when the bulk key conversion runs.
	 */
	AppContext ac;
	
	private SafeService(AppContext ac){
		this.ac=ac;
		safeDb=new SafeDb(ac);
	}
	
	public static SafeService getSafeService(AppContext ac) {
		if(ss==null){
			ss=new SafeService(ac);
		}
		return ss;
	}
	
	/**
	 * 获取文件夹列表
	 * @param loginPasswordType 登录用户密码类型：基础密码，默认密码
	 * @return 文件夹列表
	 */
	public List<Folder> getFolders(long loginUserId,int loginPasswordType) {
		
		
		// A user with no folders gets the default folders before the list is read.
		if(getLocalFolderCount(loginUserId)<=0){
			safeDb.createDefaultFolder(loginUserId);
		}
		// The count is read again after the first step, so the compatibility step also runs
		// whenever exactly one folder exists at that point, including right after default
		// creation.
		if(getLocalFolderCount(loginUserId)==1){//后期版本升级兼容
			safeDb.createDefaultFolder_updateV12(loginUserId);
		}
		
		return safeDb.getLocaFolderList(loginUserId,loginPasswordType);
	}

	public List<Folder> getFolders_special(long loginUserId,
			int loginPasswordType, int folder_Type, String foldername) {
		
		return safeDb.getLocaFolderList_special(loginUserId,
				loginPasswordType,folder_Type, foldername);
	}

	public List<Folder> getFolders_Other(long loginUserId, int folder_Type) {
		List<Folder> mylist=safeDb.getLocaFolder_Other(loginUserId,folder_Type);
		return mylist;
	}

	public List<Folder> getFolders_But(long loginUserId,int loginPasswordType, int folder_Type, int but) {
		List<Folder> mylist=safeDb.getLocaFolder_But(loginUserId,loginPasswordType, folder_Type, but);
		return mylist;
	}
	/**
	 * 获取本地文件件夹数量
	 */
	private int getLocalFolderCount(long loginUserId){
		return safeDb.getLocalFolderCount(loginUserId);
	}

	/**
	 * 获取文件夹内文件列表
	 * @param folderId	文件夹主键
	 * @return	文件列表
	 */
	public List<SafeFile> getSafeFiles(long loginUserId,int folderId
			,int fileType,String fileName) {
		return safeDb.getSafeFiles(loginUserId,folderId,fileType,fileName);
	}

	public List<SafeFile> getSafeFiles(long loginUserId) {
		return safeDb.getSafeFiles(loginUserId);
	}
		
	public int getMaxFileId() {
		return safeDb.getMaxFileId();
	}
	
	/**
	 * 保存一个文件对象
	 * @param file 文件对象
	 */
	public void saveSafeFile(SafeFile file){		
		// Makes sure default folders exist before the file row is stored; unlike getFolders, it
		// never runs the one-folder compatibility step.
		if(getLocalFolderCount(file.getUserId())<=0){
			safeDb.createDefaultFolder(file.getUserId());
		}		
		safeDb.saveSafeFile(file);
	}

	public void deleteFile(long loginUserId, long fileId) {
		safeDb.deleteFile(loginUserId, fileId);
	}
	
	public void saveFileNameAndMark(long loginUserId,long fileId,String fileName,String Mark){
		safeDb.saveFileNameAndMark(loginUserId,fileId,fileName,Mark);
	}
	
	public SafeFile getSafeFileDetails(long loginUserId,long fileId){
		return safeDb.getSafeFileDetails(loginUserId,fileId);
	}
	
	public List<SafeFile> getSafeFiles_Mutil(long loginUserId,int filetype){
		return safeDb.getSafeFiles_Mutil(loginUserId,filetype);
	}

	public void updateSafeAllUserRandKey(Map<Long, String> updatelist) {
		safeDb.updateSafeAllUserRandKey(updatelist);		
	}
	

	public void updateAllSafeFileRandKey() {
		// Takes the user list and base values from PersonalService. Each file's random key is
		// decrypted with decryptText_Clound and re-encrypted with encryptText under the same base;
		// files whose decryption is empty keep their old key.
		PersonalService ps=PersonalService.getPersonalService(ac);
		
		Map<Long ,String> userlist = ps.getUserInfoForUpdateRandKey();
		if(userlist != null && userlist.size() > 0) {
			Map<Long ,String> updatelist =new HashMap<Long, String>();
			Map<Long ,String> updateFileNamelist =new HashMap<Long, String>();
			Map<Long ,String> updateFileTypelist =new HashMap<Long, String>();
			
			for(Map.Entry<Long, String> entry : userlist.entrySet()) {

				long userid = entry.getKey();
				String base = entry.getValue();
				List<SafeFile> filelist = getSafeFiles(userid);
				if(filelist != null && filelist.size() > 0) {
					// An exception skips only the file it occurs in. The other files of that
					// user are still converted.
					for(SafeFile safeFile : filelist) {
						try{
							String info = AESFileUtils.decryptText_Clound(safeFile.getRandomKey(), base);
							if(!TextUtils.isEmpty(info)){
								String newinfo = AESFileUtils.encryptText(info, base);
								updatelist.put(safeFile.getFileId(), newinfo);
								
							}							
							// Type codes are remapped as 1 to 2, 2 to 1, 3 to 3, 4 to 0 and 5 to
							// 4; files with any other code get no type update.
							if(safeFile.getFileType() == 1){
								updateFileTypelist.put(safeFile.getFileId(), "2");
								
							}else if(safeFile.getFileType() == 2){	//重命名音频
								updateFileTypelist.put(safeFile.getFileId(), "1");
								
								// Audio and video files also get .mp3 or .mp4 appended to their
								// large path, so /safe/a becomes /safe/a.mp3. The new absolute
								// path is recorded only when the rename succeeded.
								String oldfilename = safeFile.getLargePath();
								String newfilename=oldfilename+".mp3";
								String fileflag = renameFile(oldfilename, newfilename);
								if(!"".equals(fileflag)){
									updateFileNamelist.put(safeFile.getFileId(), fileflag);
								}
							}else if(safeFile.getFileType() == 3){//重命名视频
								updateFileTypelist.put(safeFile.getFileId(), "3");
								
								String oldfilename = safeFile.getLargePath();
								String newfilename=oldfilename+".mp4";
								String fileflag = renameFile(oldfilename, newfilename);
								if(!"".equals(fileflag)){
									updateFileNamelist.put(safeFile.getFileId(), fileflag);
								}
							}else if(safeFile.getFileType() == 4){
								updateFileTypelist.put(safeFile.getFileId(), "0");
							
							}else if(safeFile.getFileType() == 5){
								updateFileTypelist.put(safeFile.getFileId(), "4");
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
			
			
			// Each map is keyed by file ID and written in its own batch, and a batch is skipped
			// when its map is empty. Keys, names and types can therefore be updated independently
			// of one another.
			if(updatelist != null && updatelist.size() > 0) {
				safeDb.updateSafeAllUserRandKey(updatelist);			
			}
			if(updateFileNamelist != null && updateFileNamelist.size() > 0) {
				safeDb.updateSafeAllUserFileName(updateFileNamelist);			
			}
			if(updateFileTypelist != null && updateFileTypelist.size() > 0) {
				
				safeDb.updateSafeAllUserFileType(updateFileTypelist);	

			}
		}		
	}
	
    /**
     * Returns the absolute path of the new name only when the old file exists and renameTo
     * succeeds; otherwise it returns an empty string, which the caller treats as no change.
     */
    private String renameFile(String oldname,String newname) {
    	String fileflag="";
        File f1 = new File(oldname);
        if(f1.exists()){
        	f1 = new File(oldname);
            File f2 = new File(newname);
            if(f1.renameTo(f2)){
            	fileflag = f2.getAbsolutePath();
            }
        }
        
        return fileflag;
	}

	public int updateCloudSafeThunm(long loginUserId, int safefile_id,
			String thumbnail, String thumbnail_Id,long thumbnail_w,long thumbnail_h,long thumbnail_l) {
		return safeDb.updateCloudSafeThunm(loginUserId, safefile_id, thumbnail, thumbnail_Id,thumbnail_w,thumbnail_h,thumbnail_l);
	}	
	public Folder getFolderInfoById(long userId,int id) {
			
		return safeDb.getFolderInfoById(userId,id);
	}
	
	public int updateSafeFolder(long userId,Folder updateinfo) {
		return safeDb.updateSafeFolder(userId,updateinfo);
	}
	
	public void deleteSafeFolder(Folder deleteinfo) {
		safeDb.deleteSafeFolder(deleteinfo);
	}
	
	public void upgradeSafeFolder() {
		safeDb.upgradeSafeFolder();
	}
}
