/*
 * Turns bracketed face codes in text into inline image spans, splits face lists into pages for
 * grid display, and keeps the face data in AppContext in step with the face database. The small
 * faces come from the bundled faces.plist asset into the shared face list; saveFacesSmall writes
 * them to the database as package 0, and getAllfacesDetail loads every finished package into
 * AppContext.facesListMap. FacesPackageParse imports an unzipped package: it encrypts each gif,
 * reads plist metadata, checks the counts and then saves rows. Most loaders run on
 * ThreadPoolManager threads and read AppContext.faceList, so parseSmallFaces has to run before the
 * description and save steps.
 */
package com.dortarex.mixin.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.bean.FacesBean;
import com.dortarex.mixin.app.bean.FacesPackageBean;
import com.dortarex.mixin.app.bean.base.FacesBeanList;
import com.dortarex.mixin.app.beanview.FacesPackageBeanList;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.db.FacesDetailsDb;
import com.dortarex.mixin.app.db.FacesPackageDb;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.service.PersonalService;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * 表情转换工具类
 */
public class FacesDataPageUtil {

	/**
	 * Single instance built lazily by getInstace; it holds fasesList, the list that dealExpression
	 * searches.
	 */
	private static FacesDataPageUtil mFaceConversionUtil;
	
	/**
	 * Decoded face bitmaps keyed by the decimal string of a drawable resource id, so each image is
	 * decoded once; cleanSources empties it.
	 */
	private static Map<String, Bitmap> faceBitmap = new HashMap<>();
	public static Map<String, SoftReference<Drawable>> faceDrawable_img = new HashMap<String, SoftReference<Drawable>>();
	
	/**
	 * Face list that dealExpression searches for a matching description; parseSmallFaces replaces
	 * it.
	 */
	List<FacesBean> fasesList;

	/**
	 * Keeps the list reference AppContext.faceList holds at construction; a later reassignment in
	 * getAllfacesDetail for package 0 does not reach this field.
	 */
	private FacesDataPageUtil() {
		AppContext.getApplication();
		fasesList = AppContext.faceList;
	}

	public static FacesDataPageUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FacesDataPageUtil();
		}
		return mFaceConversionUtil;
	}

	/**
	 * 
	 * 将表情数组 通过分页 获取 相应的显示数据
	 */
	public List<List<FacesBean>> getFacesByPage(List<FacesBean> FacesBeans, int maxCount, int type) {
		List<List<FacesBean>> emojiLists = new ArrayList<List<FacesBean>>();
		int pageCount ;
		if (FacesBeans.size() % maxCount == 0) {
			pageCount=FacesBeans.size() / maxCount;
		} else {
			// Integer division rounds down before 0.1 is added, so ceil always moves up one: 45
			// faces with maxCount 20 gives 45/20 = 2, then 2.1, then 3 pages.
			pageCount = (int) Math.ceil(FacesBeans.size() / maxCount + 0.1);
		}
		for (int i = 0; i < pageCount; i++) {
			emojiLists.add(getData(i, FacesBeans, type));
		}
		return emojiLists;
	}

	/**
	 * 按页获取表情数据
	 */
	public List<FacesBean> getData(int page, List<FacesBean> emojis, int type) {
		int num = 0;
		if(type == EnumType.DisPlayContentType.SMALL.value) {
			num = UIConfig.FACES_NUMBER;
		}else if(type == EnumType.DisPlayContentType.BIG.value) {
			num = UIConfig.FACES_NUMBER_BIG;
		}else if(type == EnumType.DisPlayContentType.LATELY.value) {
			num = UIConfig.FACES_NUMBER_LATELY;
		}
		int startIndex = page * num;
		int endIndex = startIndex + num;

		if (endIndex > emojis.size()) {
			endIndex = emojis.size();
		}
		List<FacesBean> list = new ArrayList<FacesBean>();
		// The page must lie inside the list; a start index past its size makes subList throw
		// IndexOutOfBoundsException.
		list.addAll(emojis.subList(startIndex, endIndex));
		// Small pages are padded with blank beans up to num and then get one extra blank bean.
		// With num N and 5 faces left, the page holds 5 faces, N-5 blanks and 1 trailing blank,
		// N+1 items in all.
		if(type == EnumType.DisPlayContentType.SMALL.value) {
			if (list.size() < num) {
				for (int i = list.size(); i < num; i++) {
					FacesBean faceBean = new FacesBean();
					list.add(faceBean);
				}
			}
			if (list.size() == num) {
				FacesBean faceBean = new FacesBean();
				list.add(faceBean);
			}
		}
		
		return list;
	}
	
	/**
	 * 判断是否是表情
	 * @param str
	 * @return
	 */
	public boolean isFaces(String str){
		boolean isFaces = false;
		String regex = "\\[[^\\]]+\\]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		if(m.find()){
			isFaces = true;
		}else{
			isFaces = false;
		}
		return isFaces;
	}
	
	/** 
     * 得到一个SpanableString对象，通过传入的字符串,并进行正则判断 
     */
	public SpannableString getExpressionString(Context context, String str) {
		// Uses 18 as the span flags passed on to setSpan.
		return getExpressionString(context,str,18);		
	}
	
	/**
	 * The pattern matches a bracket pair whose content has no '[', '*' or ']'. Any exception from
	 * dealExpression is logged, and the string is returned with the spans set before the failure.
	 */
	public SpannableString getExpressionString(Context context, String str, int flag) {
		SpannableString spannableString = new SpannableString(str);
		// 正则表达式比配字符串里是否含有表情，如： 我亲爱你[哈哈]~就是一个表情
		String zhengze = "\\[[^\\[*\\]]+\\]";
		
		Pattern sinaPatten = Pattern.compile(zhengze,Pattern.CASE_INSENSITIVE);// 通过传入的正则表达式来生成一个pattern
		try {
			dealExpression(context, str, spannableString, sinaPatten, 0,flag);
		} catch (Exception e) {
			Log.e("dealExpression", e.getMessage());
		}
		return spannableString;
	}

	/** 
     * 加载表情到界面显示 
     * @param context Context  上下文实例
     * @param str String 相匹配的string
     * @param spannableString SpannableString spannableString实例
     * @param patten Pattern 字符串匹配规则对象
     * @param start int 开始位置
     * @throws Exception
     */
	private void dealExpression(Context context, String str, SpannableString spannableString,
			Pattern patten, int start, int flag) throws Exception {
		
		// The matcher runs over the same text it marks with spans; only getExpressionString calls
		// this, and it passes start 0, so the skip below never fires there.
		Matcher matcher = patten.matcher(spannableString);
		while (matcher.find()) {
			String key = matcher.group();
			// 跳过开始位置之前的匹配
			if (matcher.start() < start) {
				continue;
			}
			
			String faceName = "";
			// Linear scan: the first face whose trimmed simplified description, traditional
			// description or English description appears inside the bracket key wins. A null
			// description throws out of the loop, and the caller then logs it.
			for(FacesBean facesBean : fasesList){
				if(null != facesBean){
					if(key.contains(facesBean.getDescribe_Zh().trim()) || key.contains(facesBean.getDescribe_Zh_FT())
							 || key.contains(facesBean.getDescribe_En())){
						faceName = facesBean.getFaceName();
						break;
					}
				}
			}
			
			if(TextUtils.isEmpty(faceName)){	
				continue ;
			}	
			
			// A resource id of 0 means no image, so the code stays as plain text.
			int resId = ImageTypeIcon.getImageByFaceName(faceName, fasesList.size());
			
			if (resId==0) {
				continue;
			}
			
			Bitmap bitmap = null;
			// A cached null entry is decoded again and stored, so a lookup never hands ImageSpan a
			// null bitmap from the cache.
			if (!faceBitmap.containsKey(""+resId)) {
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						resId);
				faceBitmap.put(""+resId, bitmap);
			} else {
				bitmap = faceBitmap.get("" + resId);
				if (bitmap == null) {
					bitmap = BitmapFactory.decodeResource(context.getResources(),
							resId);
					faceBitmap.put("" + resId, bitmap);
				}
			}
			ImageSpan imageSpan = new ImageSpan(bitmap);// 通过图片资源id来得到bitmap，用一个ImageSpan来包装
			// start plus the key length is the match end, so the span covers the whole bracketed
			// code.
			int end = matcher.start() + key.length();// 计算出该自负所在的位置索引
			// 将该图片替换字符串中规定的位置中
			spannableString.setSpan(imageSpan, matcher.start(), end, flag);
		}
	}
	
	/**
	 * 根据当前的语言环境获取相应的表情描述
	 */
	public String getDescrible(FacesBean facesBean){
		String describe = "";
		if(null != facesBean){
			String language = AppContext.getApplication().getSystemCurrentLanguage().toLowerCase();
			if(language.equals("zh_cn")){
				describe = facesBean.getDescribe_Zh();
			}else if(language.equals("zh_tw") || language.equals("zh_hk")){
				describe = facesBean.getDescribe_Zh_FT();
			}else{
				describe = facesBean.getDescribe_En();
			}
		}
		return describe;
	}
	
	/**
	 * Same language rule as getDescrible, but it returns the localized face name; a null bean
	 * gives "".
	 */
	public String getFaceName(FacesBean facesBean){
		String facesName = "";
		String language = AppContext.getApplication().getSystemCurrentLanguage().toLowerCase();
		if(null != facesBean){
			if(language.equals("zh_cn")){
				facesName = facesBean.getFaceName_Zh();
			}else if(language.equals("zh_tw") || language.equals("zh_hk")){
				facesName = facesBean.getFaceName_Zh_FT();
			}else{
				facesName = facesBean.getFaceName_en();
			}
		}
		return facesName;
	}
	
	/**
	 * Each gif is read, encrypted and stored by file name and counted. Every plist is parsed and
	 * its entries are gathered for the count check, while list keeps only the last plist parsed,
	 * and that list is the one saved. A file named icon_default_1.png is copied to dir plus the
	 * package's Chinese name and recorded as the package's small icon. A failure in any file marks
	 * the whole import as failed. No files means false, with nothing deleted.
	 */
	public boolean FacesPackageParse(FacesDetailsDb facesDetailsDb,String zipFile,FacesPackageBean bean,String Path,String dir){
		
		int iCnt_img = 0;			               //gif 图片数量
		boolean isRight = false;
		boolean isException = false;
		
		AppContext ac = AppContext.getApplication();

		String passWd = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		//获取解压的所有文件
		List<File> files = FileUtils.getAllFiles(Path);
		Map<String,String[]> facesMap = new HashMap<String, String[]>();  //图片文件 key :fileName ,value: content
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		List<HashMap<String, String>>  allfaceList = new ArrayList<HashMap<String, String>>();
		if(files!=null && files.size()>0){   //有文件；进行解析。
			try {
				for(File file : files){
					if(file.getName().endsWith(".gif")){
						try {
							String content = FileUtils.getIamgeData(file.getAbsolutePath());
							
							String[] data = encryFile(content,passWd);  //data[0] file_content ,data[1] file_key
							
							facesMap.put(file.getName(), data);
							iCnt_img++;
							
						} catch (Exception e) {
							isException=true;
							e.printStackTrace();
						}
					}else if(file.getName().endsWith(".plist")){
						try {
							list = XmlUtils.parseXml(new FileInputStream(file));
							allfaceList.addAll(list);	
						} catch (Exception e) {
							isException=true;
							e.printStackTrace();
						}
					}else if(file.getName().endsWith(".png")){
						try {
							if(file.getName().equals("icon_default_1.png")){
								String desPath = dir + bean.getNameZhCn()+".png";
								FileUtils.copyFile(file.getAbsolutePath(), desPath);
								FacesPackageDb facesPackageDb = new FacesPackageDb(AppContext.getApplication());
								facesPackageDb.updateIcons_small(ac.getLoginUserId(), bean.getId(), desPath);
							} 
						} catch (Exception e) {
							isException=true;
							e.printStackTrace();
						}
					}

				}
				
				// Rows are saved only after the counts pass, and detail rows come before
				// updateFaceSContent writes the encrypted contents into them by file name.
				isRight = checkFacesData(iCnt_img,allfaceList,isException);
				
				//保存数据到数据库
				if(isRight){
					saveFacesData(list,bean.getId());
				
					updateFaceSContent(facesDetailsDb,facesMap,bean.getId());
				}
			} catch (Exception e) {
				isRight=false;
				e.printStackTrace();
			} finally{
				//删除 解压的 巨大文件
				list.clear();
				files.clear();
				facesMap.clear();
				allfaceList.clear();
				FileUtils.DeleteFile(new File(dir+"unzip/"));
			}
		}
		return isRight;
	}
	/**
	 * Passes only with no exception, a gif count equal to (entries - 5) / 7, and exactly 16 gifs.
	 * For example, 117 plist entries give (117 - 5) / 7 = 16. Integer division also lets 118 to
	 * 123 entries pass.
	 */
	public boolean checkFacesData(int count,List<HashMap<String, String>>  list ,boolean isException){
		boolean isRight = false;
		
		//先check是否有异常，再check数量；
		if(isException!=true){  //没异常 right
			int iCnt_tmp = (list.size()-5)/7;
			
			if(count !=iCnt_tmp){
				isRight = false;
			}else{
				if(count==16){   //大表情默认有16个;
					isRight = true;
				}
			}
		}
		return isRight;
	}	
	/**
	 * For each gif file name, writes its [encrypted content, encrypted key] pair for the logged-in
	 * user and package. A failing entry is printed and skipped, and the rest are still written.
	 */
	public void updateFaceSContent(FacesDetailsDb facesDetailsDb,Map<String,String[]> facesMap,long faceId){
		for (Map.Entry<String, String[]> value : facesMap.entrySet()) {
			try {
				String[] content = value.getValue();  //得到加密的content[]
				facesDetailsDb.updateFacesContent(content,value.getKey(),AppContext.getApplication().getLoginUserId(),faceId);
			} catch (Exception e) {
				e.printStackTrace();
			}  
		} 
	}
	/**
	 * The first five maps are package headers. bean is created only when a map carries
	 * icon_default, so list.get(0) must carry it or the later setter calls throw
	 * NullPointerException. The header maps are cleared after use, which changes the caller's
	 * list.
	 */
	public  void saveFacesData(List<HashMap<String, String>> list,long packageId){
		
		FacesPackageDb facesPackageDb = new FacesPackageDb(AppContext.getApplication());
		FacesPackageBean bean = null; 
		
		int len = list.size();
		for(int i=0;i<len;i++){
			//保存全局数据
			if(i < 5 ){
				Map<String, String> map = list.get(i);
				
				//icon_default
				String icon_default = "";
				if(map.get("icon_default")!=null){
					icon_default = map.get("icon_default");
					bean = new FacesPackageBean();
				}
				
				//icon_select
				String icon_select = "";
				if(map.get("icon_select")!=null){
					icon_select = map.get("icon_select");
				}
				
				//emojiSize
				String emojiSize = "";
				if(map.get("emojiSize")!=null){
					emojiSize = map.get("emojiSize");
				}
				
				//emojiType
				String emojiType = "";
				if(map.get("emojiType")!=null){
					emojiType = map.get("emojiType");
					bean.setEmojiType(emojiType);
				}
				
				//hasEmojiName
				String hasEmojiName = "";
				if(map.get("hasEmojiName")!=null){
					hasEmojiName = map.get("hasEmojiName");
					bean.setHasEmojiName(hasEmojiName);
				}
				
				// The package row is updated from the first header map where both emojiType and
				// hasEmojiName are set, and again on each later header map.
				if(!TextUtils.isEmpty(bean.getEmojiType()) && !TextUtils.isEmpty(bean.getHasEmojiName())){
					facesPackageDb.updateDetailData(bean,AppContext.getApplication().getLoginUserId(),packageId);
				}
				map.clear();
			}else{  
				// At index 5 the headers are dropped only if that entry starts a face (file_name).
				// The remaining entries go to saveBigFacesDetail, and break stops the loop because
				// len is now out of date.
				if(list.get(i).get("file_name")!=null){
					for(int j=0;j<5;j++){
						list.remove(0);
					}
				}
				saveBigFacesDetail(list,packageId);
				break;
			}
		}
	}
	
	/**
	 * Reads the entries as groups of seven single-key maps, each group starting with file_name,
	 * which creates a new bean. The bean is saved after every seventh map (i = 6, 13, ...), so 112
	 * entries save 16 faces. A first map without file_name leaves facesBean null and throws, and a
	 * trailing group shorter than seven is never saved.
	 */
	public  void saveBigFacesDetail(List<HashMap<String, String>> list,long faceId){
		FacesDetailsDb facesDetailsDb = new FacesDetailsDb(AppContext.getApplication());
		FacesBean facesBean=null;
		int len = list.size();
		for(int i=0;i<len;i++){
			
			Map<String, String> map = list.get(i);
			
			//file_name
			String file_name = "";
			if(map.get("file_name")!=null){
				file_name = map.get("file_name");
				facesBean = new FacesBean();
				facesBean.setFileName(file_name);
			}

			//name_en
			String name_en = "";
			if(map.get("name_en")!=null){
				name_en = map.get("name_en");
				facesBean.setFaceName_en(name_en);
			}
			
			//name_zh-Hans
			String name_zh_Hans = "";
			if(map.get("name_zh-Hans")!=null){
				name_zh_Hans = map.get("name_zh-Hans");
				facesBean.setFaceName_Zh(name_zh_Hans);
			}

			//name_zh-Hant
			String name_zh_Hant = "";
			if(map.get("name_zh-Hant")!=null){
				name_zh_Hant = map.get("name_zh-Hant");
				facesBean.setFaceName_Zh_FT(name_zh_Hant);
			}
			
			//en
			String en = "";
			if(map.get("en")!=null){
				en = map.get("en");
				facesBean.setDescribe_En(en);
			}
			
			//zh-Hans
			String zh_Hans = "";
			if(map.get("zh-Hans")!=null){
				zh_Hans  = map.get("zh-Hans");
				facesBean.setDescribe_Zh(zh_Hans);
			}
			//zh-Hant
			String zh_Hant = "";
			if(map.get("zh-Hant")!=null){
				zh_Hant = map.get("zh-Hant");
				facesBean.setDescribe_Zh_FT(zh_Hant);
			}
			if((i+1)%7==0){  
				facesDetailsDb.saveFacesDetails(facesBean,AppContext.getApplication().getLoginUserId(),faceId);
			}
		}
	}
	
	/**
	 * Runs on a pool thread. The password is read on the calling thread first. The package 0 count
	 * is read once, and the asset is parsed when that count is 0 or the shared list is empty.
	 */
	public void parseDefaultFacesDetails(final AppContext ac){
		final FacesDetailsDb facesDetailsDb = new FacesDetailsDb(ac);
		final String passwd = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		ThreadPoolManager.setThreadToCachePool(new Runnable(){
			@Override
			public void run() {
				int count = facesDetailsDb.getFacesCountByPkgId(ac.getLoginUserId(),0);
				if(count == 0){
					parseSmallFaces(ac);
					
				}else{
					if(ac.faceList==null || ac.faceList.size()==0){
						parseSmallFaces(ac);
					}
				}
				
				//防止 未登入时：走此函数下面代码出错
				if(ac.getLoginUserId()!=0){
					if(count<60){   //数据 不完整 则删除现在已有的小表情，重新保存下。
						parseSmallFaces(ac);
						saveFacesSmall(ac,facesDetailsDb);
					}
					
					getFaceSmallDescribe(AppContext.getApplication());
					
					//如果是 空 才重新读取，否则继续使用之前的。
					getAllfacesDetail(facesDetailsDb,AppContext.getApplication());
					
					//get recent used faces.  
					ac.recentFacesList = facesDetailsDb.getFacesDetailsByUpdateTime(ac.getLoginUserId(),passwd);  
				}
			}
        });
	}
	/**
	 * FacesSaxHandler fills parsed, and both AppContext.faceList and fasesList then point at that
	 * same list.
	 */
	public void parseSmallFaces(AppContext ac){
		try{
			InputStream is = ac.getAssets().open("faces.plist");
			InputSource inputSource = new InputSource(is);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Parsing fills a new list, which replaces the shared one only after a full parse. A
			// parse failure leaves the previous list in place.
			ArrayList<FacesBean> parsed = new ArrayList<FacesBean>();
			FacesSaxHandler msh = new FacesSaxHandler(parsed);
			xr.setContentHandler(msh);
			xr.parse(inputSource);
			AppContext.faceList = parsed;
			fasesList = parsed;
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * When faceList is null or empty, the existing description lists are left as they are.
	 * Otherwise the three lists are index-aligned with faceList.
	 */
	public void getFaceSmallDescribe(AppContext ac){
		if(ac.faceList!=null 
			&& ac.faceList.size()>0){
			// Each call rebuilds the description lists from the current face list.
			AppContext.faceSmallDecList_zh.clear();
			AppContext.faceSmallDecList_en.clear();
			AppContext.faceSmallDecList_zh_FT.clear();
			for(FacesBean bean : ac.faceList){
				AppContext.faceSmallDecList_zh.add(bean.getDescribe_Zh());
				AppContext.faceSmallDecList_en.add(bean.getDescribe_En());
				AppContext.faceSmallDecList_zh_FT.add(bean.getDescribe_Zh_FT());
			}
		}
	}
	
	
	/**
	 * Returns the shared AppContext list itself, so changes by callers show up everywhere. A
	 * language that is neither one of the three Chinese codes nor starts with "en" gets a new
	 * empty list.
	 */
	public List<String> getFacesNameListByEnv(AppContext ac){
		List<String> list = new ArrayList<>();
		String language = AppContext.getApplication().getSystemCurrentLanguage().toLowerCase();
		if(language.equals("zh_cn")){
			list = AppContext.faceSmallDecList_zh;
		}else if(language.equals("zh_tw") || language.equals("zh_hk")){
			list = AppContext.faceSmallDecList_zh_FT;
		}else{
			if(language.startsWith("en")){
				list = AppContext.faceSmallDecList_en;
			}
		}
		return list;
	}
	
	/**
	 * True for every language other than zh_cn, zh_tw and zh_hk, including languages that are not
	 * English.
	 */
	public boolean isEnvEnglish(){
		boolean ifEnglish = false;
		String language = AppContext.getApplication().getSystemCurrentLanguage().toLowerCase();
		if(language.equals("zh_cn") || language.equals("zh_tw") || language.equals("zh_hk")){	
			ifEnglish = false;
		}else{
			ifEnglish = true;
		}
		return ifEnglish;
	}
	
	
	/**
	 * Replaces facePkgList with the packages in DEALOVER status. It then loads and decrypts faces
	 * only for packages whose cached list is missing or empty. Package 0 also becomes
	 * AppContext.faceList.
	 */
	public void getAllfacesDetail(FacesDetailsDb facesDetailsDb,AppContext ac){
		//表情已经 下载，直接读去数据进行展示：查询数据库
		String passwd = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		FacesPackageBeanList list_tmp = BusinessService.getBusinessService(ac).getFacesPackage(ac.getLoginUserId(),EnumType.FileControlStatus.DEALOVER.value,true);
		ac.facePkgList=list_tmp.getFacesPackageList();
		if(ac.facePkgList!=null){
			for(FacesPackageBean packageBean : ac.facePkgList){
				if(ac.facesListMap==null || ac.facesListMap.get(packageBean.getId())==null || (ac.facesListMap.get(packageBean.getId()).size()<=0)){
					List<FacesBean> facesBeans = facesDetailsDb.getFacesDetailsByPkgId(ac.getLoginUserId(),packageBean.getId(),passwd);
					ac.facesListMap.put(packageBean.getId(), facesBeans);
					if(packageBean.getId()==0){
						ac.faceList = facesBeans;
					}
				}
			}
		}
	}
	
	/**
	 * ADD reloads one package's faces into the map, replacing any cached list. DEL drops the
	 * package and rereads the recent list from the database. Other values do nothing, and the
	 * result is always true.
	 */
	public boolean getAllBigFacesDetailPart(FacesDetailsDb facesDetailsDb,AppContext ac,long packageId,int dataDealType){
		if(dataDealType == EnumType.DataDealType.ADD.value){	
			String passwd = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
			List<FacesBean> facesBeans = FacesBeanList.getPerPkgFacesDetail(facesDetailsDb, ac.getLoginUserId(), packageId, passwd);
			ac.facesListMap.put(packageId, facesBeans);
		}else if(dataDealType == EnumType.DataDealType.DEL.value){
			ac.facesListMap.remove(packageId);
			
			String passwd = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
			ac.recentFacesList = facesDetailsDb.getFacesDetailsByUpdateTime(ac.getLoginUserId(),passwd);
		}
		return true;
	}	
	
	/**
	 * Makes sure the built-in package 0 row exists for the logged-in user, inserting it only when
	 * none is stored.
	 */
	public void insertDefaultFacesPkg(){   //插入默认的自带表情
		FacesPackageDb facesPackageDb = new FacesPackageDb(AppContext.getApplication());
		AppContext ac = AppContext.getApplication();
		int cnt = facesPackageDb.getFacesPackageCnt(0,ac.getLoginUserId());
		if(cnt==0){   //没有 默认的表情，予以插入！！！
			FacesPackageBean facesPackageBean= FacesPackageBean.setDefaultContent(ac.getLoginUserId());
			facesPackageDb.saveFacesPackage(facesPackageBean,ac.getLoginUserId());  //插入默认表情
		}

		
	}
	/**
	 * Rewrites only when fewer than 60 rows are stored and the list is longer than that. For
	 * example, 40 stored rows and 80 parsed faces delete package 0 and save all 80. With 60 or
	 * more stored, or a list no longer than the stored count, nothing changes.
	 */
	public void saveFacesSmall(AppContext ac,FacesDetailsDb facesDetailsDb){
		
		List<FacesBean> list = ac.faceList;
		int count = facesDetailsDb.getFacesCountByPkgId(ac.getLoginUserId(),0);  //count 代表保存了多少个表情
		if(count < 60  && count < list.size()){
			if(count < 60){
				facesDetailsDb.deleteFacesByPkgId(ac.getLoginUserId(),0);
			}
			for(FacesBean bean :list){
				bean.setUserId(ac.getLoginUserId());
				facesDetailsDb.saveFacesDetails(bean, ac.getLoginUserId(),0);
			}
			
		}
	}
	
	/**
	 * The order matters: the face list must be parsed before saveFacesSmall reads it, and the
	 * default package row is inserted before checkDataUpdate reloads packages.
	 */
	public void startDealFacesData(){
		final AppContext ac = AppContext.getApplication();
		final FacesDetailsDb facesDetailsDb = new FacesDetailsDb(ac);
		ThreadPoolManager.setThreadToCachePool(new Runnable(){
			@Override
			public void run() {
				//保存表情前判断过是否已经保存过小表情
				int count = facesDetailsDb.getFacesCountByPkgId(ac.getLoginUserId(),0);   //(0为小表情)
				if(count == 0){
					parseSmallFaces(ac);
					
				}else{  
					if(ac.faceList==null || ac.faceList.size()==0){
						parseSmallFaces(ac);
					}
				}
					
				insertDefaultFacesPkg();
				saveFacesSmall(ac,facesDetailsDb);
				checkDataUpdate(facesDetailsDb, ac);
			}
        });
	}

	/**
	 * Runs checkDataUpdate on a pool thread, so the caller does not wait for the database.
	 */
	public void checkAndUpdateFacesData(final FacesDetailsDb facesDetailsDb,final AppContext ac){
		ThreadPoolManager.setThreadToCachePool(new Runnable(){
			@Override
			public void run() {
				checkDataUpdate(facesDetailsDb, ac);
			}
        });
	}
	
	/**
	 * Always refreshes the recent list, the package list and the descriptions. The full reload
	 * runs only when a package has no cached faces or the small face list or any description list
	 * is empty.
	 */
	public void checkDataUpdate(final FacesDetailsDb facesDetailsDb,final AppContext ac){
		String passwd = PersonalService.getPersonalService(ac).getLoginBasePassword(ac.getLoginUserId());
		boolean isNeedLoadData = false;
		ac.recentFacesList = facesDetailsDb.getFacesDetailsByUpdateTime(ac.getLoginUserId(),passwd);
		FacesPackageBeanList list_tmp = BusinessService.getBusinessService(ac).getFacesPackage(ac.getLoginUserId(),EnumType.FileControlStatus.DEALOVER.value,true);
		ac.facePkgList=list_tmp.getFacesPackageList();
		getFaceSmallDescribe(AppContext.getApplication());
		for(FacesPackageBean packageBean : ac.facePkgList){
			List<FacesBean> list = ac.facesListMap.get(packageBean.getId());
			if(list==null || (list!=null && list.size()==0)){
				isNeedLoadData = true;
				break;
			}
		}
		if(ac.faceList.size()==0
				|| ac.faceSmallDecList_zh.size() ==0
				|| ac.faceSmallDecList_en.size() ==0
				|| ac.faceSmallDecList_zh_FT.size() ==0){
			isNeedLoadData = true;
		}
		if(isNeedLoadData){
			getAllfacesDetail(facesDetailsDb,ac);
		}
	}
	
	public void updateFacesUsedTime(final FacesDetailsDb facesDetailsDb,final List<FacesBean> facesList,final long facesPkgId,final Handler handler){
		
		final AppContext ac = AppContext.getApplication();
		
		ThreadPoolManager.setThreadToCachePool(new Runnable(){
			@Override
			public void run() {	
				// Each used face gets its database update time set by file name, and gif faces get
				// their drawable decoded from the stored content.
				for(FacesBean facesBean : facesList){	
					if(null != facesBean && !TextUtils.isEmpty(facesBean.getFileName())){
						facesDetailsDb.updateFacesUpdateTime(AppContext.getApplication().getLoginUserId(),facesPkgId,System.currentTimeMillis(),facesBean.getFileName());
					}
					if(facesBean!=null && !TextUtils.isEmpty(facesBean.getEmojiType()) && facesBean.getEmojiType().equals(UIConfig.FACES_TYPE_GIF)){
						facesBean.setDrawable(FileUtils.getDrawable_face(facesBean.getFileContent()));
					}
					
					if(AppContext.recentFacesList!=null && AppContext.recentFacesList.size()>0){
						// An earlier entry with the same file name is removed, so the face moves
						// to the front instead of appearing twice. break is needed because
						// removing inside a for-each and then iterating on would throw
						// ConcurrentModificationException.
						for(FacesBean facesBean_used : ac.recentFacesList){
							if(facesBean_used!=null 
									&& !TextUtils.isEmpty(facesBean_used.getFileName())
									&& (facesBean_used.getFileName().equals(facesBean.getFileName())) ){
								ac.recentFacesList.remove(facesBean_used);
								break;
							}
						}
					}
					ac.recentFacesList.add(0, facesBean);
					// When an insert makes the list exactly nine long, the ninth item is dropped,
					// keeping eight.
					if(ac.recentFacesList.size()==9){
						ac.recentFacesList.remove(8);
					}
				}
				if(AppContext.recentFacesList!=null){
					// Pads with blank beans up to the recent-page size before the handler is told
					// to redraw.
					while(ac.recentFacesList.size()<UIConfig.FACES_NUMBER_LATELY){				//fill up with empty items
						FacesBean facesBean_tmp = new FacesBean();
						ac.recentFacesList.add(ac.recentFacesList.size(),facesBean_tmp);
					}
				}
				handler.sendEmptyMessage(UIConfig.UPDATE_FACES_RECNET);
			}
        });
      
    }
	
	/**
	 * A fresh random 16-character key encrypts the content, and the login password encrypts that
	 * key; the result is [encrypted content, encrypted key]. On failure the unset elements stay
	 * null.
	 */
	public String[] encryFile(String content,String passWd){
		String[] facesData = new String[2];
		try {
			String randomKey = GenerateRandomUtils.generateRandomCharAndNumber(16);
			facesData[0] = AESFileUtils.encryptText(content, randomKey);
			facesData[1] = AESFileUtils.encryptText(randomKey, passWd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return facesData;
	}
	
	/**
	 * After the map is cleared, dealExpression finds no cached key and decodes the bitmaps again
	 * when they are next needed.
	 */
	public void cleanSources(){
		for (String key : FacesDataPageUtil.faceBitmap.keySet()) {
			Bitmap softBitmap = FacesDataPageUtil.faceBitmap.get(key);
			if (softBitmap != null) {
				ImageUtils.recycleBitmap(softBitmap);
			}
		}
		FacesDataPageUtil.faceBitmap.clear();
		System.gc();
	}
	
}
