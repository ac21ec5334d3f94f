/*
 * Maps file names to file-type codes, file-type codes to drawable ids or message-type codes, and
 * face names to drawable ids. Every table is a String[][] of key/value pairs with numbers kept as
 * strings. Each lookup scans its table in order, stops at the first matching key and parses the
 * value back to an int, returning a fallback when nothing matches. The code from getFileType is
 * what the other type lookups take, so a caller usually goes from name to type to icon or message
 * type.
 */
package com.dortarex.mixin.clound.Util;

import android.text.TextUtils;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;

public class ImageTypeIcon {

	/**
	 * Keys are lower-case extensions including the dot, because getFileType lowercases the suffix
	 * it takes from the last dot. An extension added here also needs its type in both icon tables,
	 * or it falls back to the "other" icon.
	 */
	private static final String[][] MIME_MapTable={
		{".doc", ""+EnumType.SafeFileType.DOC.value},
		{".docx", ""+EnumType.SafeFileType.DOC.value},
		{".xls", ""+EnumType.SafeFileType.EXCL.value},
		{".xlsx", ""+EnumType.SafeFileType.EXCL.value},
		{".pdf", ""+EnumType.SafeFileType.PDF.value},
		{".ppt", ""+EnumType.SafeFileType.PPT.value},
		{".pptx", ""+EnumType.SafeFileType.PPT.value},
		{".rtf", ""+EnumType.SafeFileType.RTF.value},
		{".xml", ""+EnumType.SafeFileType.OTHER.value},
		{".html", ""+EnumType.SafeFileType.OTHER.value},
		{".jpeg", ""+EnumType.SafeFileType.PICTURE.value},
		{".jpg", ""+EnumType.SafeFileType.PICTURE.value},
		{".gif", ""+EnumType.SafeFileType.PICTURE.value},
		{".png", ""+EnumType.SafeFileType.PICTURE.value},
		{".bmp", ""+EnumType.SafeFileType.PICTURE.value},
		{".mp3", ""+EnumType.SafeFileType.VOICE.value},
		{".mp4", ""+EnumType.SafeFileType.VIDEO.value},
		{".aac", ""+EnumType.SafeFileType.VIDEO.value},
		{".amr", ""+EnumType.SafeFileType.VOICE.value},
		{".mpeg", ""+EnumType.SafeFileType.VIDEO.value},
		{".m4a", ""+EnumType.SafeFileType.VIDEO.value},
		{".rmvb", ""+EnumType.SafeFileType.VIDEO.value },
		{".avi", ""+EnumType.SafeFileType.VIDEO.value },
		{".wmv", ""+EnumType.SafeFileType.VIDEO.value },
		{".3gp", ""+EnumType.SafeFileType.VIDEO.value },
		{".txt", ""+EnumType.SafeFileType.TXT.value}
	};
	
	/**
	 * Full-size icons, searched by getFileTypeImageBySize for every size other than SIZE84.
	 */
	private static final String[][] MIME_MapMaxImage={
		{""+EnumType.SafeFileType.DOC.value, ""+R.drawable.cloud_doc},
		{""+EnumType.SafeFileType.EXCL.value, ""+R.drawable.cloud_execl},
		{""+EnumType.SafeFileType.PDF.value, ""+R.drawable.cloud_pdf},
		{""+EnumType.SafeFileType.PPT.value, ""+R.drawable.cloud_ppt},
		{""+EnumType.SafeFileType.RTF.value, ""+R.drawable.cloud_rtf},
		{""+EnumType.SafeFileType.OTHER.value, ""+R.drawable.cloud_other},
		{""+EnumType.SafeFileType.PICTURE.value, ""+R.drawable.cloud_images},
		{""+EnumType.SafeFileType.VOICE.value, ""+R.drawable.cloud_audio},
		{""+EnumType.SafeFileType.VIDEO.value, ""+R.drawable.cloud_video},
		{""+EnumType.SafeFileType.TXT.value, ""+R.drawable.cloud_txt},
	};
	/**
	 * Same keys as MIME_MapMaxImage, but searched only when the size equals SIZE84.
	 */
	private static final String[][] MIME_MapMinImage84={
		{""+EnumType.SafeFileType.DOC.value, ""+R.drawable.cloud_doc_84},
		{""+EnumType.SafeFileType.EXCL.value, ""+R.drawable.cloud_execl_84},
		{""+EnumType.SafeFileType.PDF.value, ""+R.drawable.cloud_pdf_84},
		{""+EnumType.SafeFileType.PPT.value, ""+R.drawable.cloud_ppt_84},
		{""+EnumType.SafeFileType.RTF.value, ""+R.drawable.cloud_rtf_84},
		{""+EnumType.SafeFileType.OTHER.value, ""+R.drawable.cloud_other_84},
		{""+EnumType.SafeFileType.PICTURE.value, ""+R.drawable.cloud_images_84},
		{""+EnumType.SafeFileType.VOICE.value, ""+R.drawable.cloud_audio_84},
		{""+EnumType.SafeFileType.VIDEO.value, ""+R.drawable.cloud_video_84},
		{""+EnumType.SafeFileType.TXT.value, ""+R.drawable.cloud_txt_84}
	};
	// 文件类型对应的消息类型
	private static final String[][] MIME_MapMessageType = {
		{""+EnumType.SafeFileType.DOC.value, "-1"},
		{""+EnumType.SafeFileType.EXCL.value, "-1"},
		{""+EnumType.SafeFileType.PDF.value, "-1"},
		{""+EnumType.SafeFileType.PPT.value, "-1"},
		{""+EnumType.SafeFileType.RTF.value, "-1"},
		{""+EnumType.SafeFileType.OTHER.value, "-1"},
		{""+EnumType.SafeFileType.PICTURE.value, ""+EnumType.MessageType.PICTURE.value},
		{""+EnumType.SafeFileType.VOICE.value, ""+EnumType.MessageType.VOICE.value},
		{""+EnumType.SafeFileType.VIDEO.value, ""+EnumType.MessageType.VIDEO.value},
		{""+EnumType.SafeFileType.TEXT.value, ""+EnumType.MessageType.TEXT.value}
	};

	/**
	 * Keys are lower case because getImageByFaceName trims and lowercases its input before
	 * comparing.
	 */
	private static final String[][] FACES_MapTable={
		{"weixiao", ""+R.drawable.weixiao},	
		{"daxiao", ""+R.drawable.daxiao},	
		{"se", ""+R.drawable.se},
		{"haixiu", ""+R.drawable.haixiu},
		{"deyi", ""+R.drawable.deyi},
		{"tiaopi", ""+R.drawable.tiaopi},
		{"haqian", ""+R.drawable.haqian},
		{"keai", ""+R.drawable.keai},
		{"hanxiao", ""+R.drawable.hanxiao},	
		{"dajie", ""+R.drawable.dajie},
		{"nanguo", ""+R.drawable.nanguo},
		{"huaixiao", ""+R.drawable.huaixiao},
		{"bishi", ""+R.drawable.bishi},
		{"guzhang", ""+R.drawable.guzhang},
		{"bizui", ""+R.drawable.bizui},
		{"kelian", ""+R.drawable.kelian},	
		{"tu", ""+R.drawable.tu},	
		{"shui", ""+R.drawable.shui},
		{"guilian", ""+R.drawable.guilian},	
		{"fendou", ""+R.drawable.fendou},
		{"qianmi", ""+R.drawable.qianmi},	
		{"qinqin", ""+R.drawable.qinqin},	
		{"sikao", ""+R.drawable.sikao},	
		{"weiqu", ""+R.drawable.weiqu},
		{"touxiao", ""+R.drawable.touxiao},
		{"zuohengheng", ""+R.drawable.zuohengheng},	
		{"youhengheng", ""+R.drawable.youhengheng},	
		{"xu", ""+R.drawable.xu},
		{"liulei", ""+R.drawable.liulei},	
		{"zhenjing", ""+R.drawable.zhenjing},	
		{"yun", ""+R.drawable.yun},
		{"yiwen", ""+R.drawable.yiwen},	
		{"xiangyao", ""+R.drawable.xiangyao},	
		{"zhuakuang", ""+R.drawable.zhuakuang},
		{"heiyan", ""+R.drawable.heiyan},	
		{"ganga", ""+R.drawable.ganga},
		{"fanu", ""+R.drawable.fanu},
		{"piezui", ""+R.drawable.piezui},
		{"qiaoda", ""+R.drawable.qiaoda},
		{"zaijian", ""+R.drawable.zaijian},	
		{"cabiti", ""+R.drawable.cabiti},	
		{"chifan", ""+R.drawable.chifan},
		{"fadai", ""+R.drawable.fadai},
		{"ganmao", ""+R.drawable.ganmao},	
		{"koubi", ""+R.drawable.koubi},	
		{"kun", ""+R.drawable.kun},
		{"jiong", ""+R.drawable.jiong},
		{"ciya", ""+R.drawable.ciya},	
		{"daku", ""+R.drawable.daku},
		{"lenghan", ""+R.drawable.lenghan},	
		{"zhadan", ""+R.drawable.zhadan},	
		{"ding", ""+R.drawable.ding},
		{"baobao", ""+R.drawable.baobao},	
		{"ok", ""+R.drawable.ok},
		{"xin", ""+R.drawable.xin},	
		{"xinsui", ""+R.drawable.xinsui},	
		{"lanzuan", ""+R.drawable.lanzuan},
		{"labahua", ""+R.drawable.labahua},	
		{"huangzuan", ""+R.drawable.huangzuan},	
		{"dao", ""+R.drawable.dao}
	};
	

	/**
	 * Takes the suffix from the last dot, lowercases it and looks it up. For example
	 * "Report.Final.PDF" gives ".pdf" and the PDF code, while "notes", "file." and "a.tar.gz" all
	 * give OTHER. A null name throws from lastIndexOf.
	 */
	public static int getFileType(String fileName) {
		int mimeInt = EnumType.SafeFileType.OTHER.value;
		String mimeType = "";
		String fName = "";// 存储后缀
		int id = 0;
		id = fileName.lastIndexOf(".");
		if (id == -1) {
			return mimeInt;
		}

		fName = fileName.substring(id).toLowerCase();
		for (int i = 0; i < MIME_MapTable.length; i++) {
			if (fName.equals(MIME_MapTable[i][0])) {// 查看后缀是否存在
				mimeType = MIME_MapTable[i][1];
				break;
			}
		}
		// An empty mimeType means no row matched, so OTHER is kept.
		if (!"".equals(mimeType)) {
			mimeInt = Integer.parseInt(mimeType);
		}
		
		return mimeInt;
	}
	/**
	 * Passes the DEFAULT size, which leads to the full-size table.
	 */
	public static int getFileTypeImage(int type){
		return getFileTypeImageBySize(type, EnumType.PictureSize.DEFAULT.value);
	}
	/**
	 * The fallback is set before the search and depends on size: cloud_other_84 for SIZE84 and
	 * cloud_other otherwise. A type code with no row returns that fallback.
	 */
	public static int getFileTypeImageBySize(int type, int size){
		int imageId;
		String mimeType = "";

		imageId = R.drawable.cloud_other;
		if(size == EnumType.PictureSize.SIZE84.value){
			imageId = R.drawable.cloud_other_84;
			for (int i = 0; i < MIME_MapMinImage84.length; i++) {
				// The int type is turned into a string to compare with the string keys.
				if (MIME_MapMinImage84[i][0].equals(type+"")) {
					mimeType = MIME_MapMinImage84[i][1];
					break;
				}
			}
		}else{
			for (int i = 0; i < MIME_MapMaxImage.length; i++) {
				if (MIME_MapMaxImage[i][0].equals(type+"")) {
					mimeType = MIME_MapMaxImage[i][1];
					break;
				}
			}
		}
		if(!"".equals(mimeType)){
			imageId = Integer.parseInt(mimeType);
		}

		return imageId;
	}
	/**
	 * 将文件类型转换成消息类型
	 * @param type
	 * @return
	 */
	public static int getFileTypeByIntValue(int type){
		// Document-like types map to "-1", and codes with no row also return -1, so callers can't
		// tell these apart. Picture, voice, video and text codes map to the matching message type.
		int imageId = -1;
		String mimeType = "";
		for (int i = 0; i < MIME_MapMessageType.length; i++) {
			if (MIME_MapMessageType[i][0].equals(type+"")) {
				mimeType = MIME_MapMessageType[i][1];
				break;
			}
		}
		if(!"".equals(mimeType)){
			imageId = Integer.parseInt(mimeType);
		}
		
		return imageId;
	}
	/***
	 * 通过表情对应的字符串获取图标资源
	 * @param faceName 表情名称
	 * @param index 未使用
	 * @return
	 */
	public static int getImageByFaceName(String faceName, int index) {
		// Null, empty and unknown names return 0, and index is never read. For example " OK " is
		// trimmed and lowercased to "ok" and matches.
		int imageId = 0;
		if(TextUtils.isEmpty(faceName)){
			return imageId;
		}
		String mimeType = "";
		for (int i = 0; i < FACES_MapTable.length; i++) {
			if (FACES_MapTable[i][0].equals(faceName.trim().toLowerCase())) {
				mimeType = FACES_MapTable[i][1];
				break;
			}
		}
		if (!"".equals(mimeType)) {
			imageId = Integer.parseInt(mimeType);
		}
		return imageId;
	}
}
