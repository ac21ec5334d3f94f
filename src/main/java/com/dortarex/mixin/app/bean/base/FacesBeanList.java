/*
 * Holds emoji detail lists grouped in a map under long keys, together with two string fields, and
 * offers two static helpers. One asks FacesDetailsDb for the face list of a package, given a user
 * id, a package id and a password. The other collects the entries stored under a given key in such
 * a map.
 */
package com.dortarex.mixin.app.bean.base;

import com.dortarex.mixin.app.bean.FacesBean;
import com.dortarex.mixin.app.db.FacesDetailsDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacesBeanList extends Base{
	
	public Map<Long, List<FacesBean>> facesListMap=new HashMap<Long, List<FacesBean>>();
	
	public String emojiType ;  //表情类型
	
	public String hasEmojiName ;
	
	public Map<Long, List<FacesBean>> getFacesListMap() {
		return facesListMap;
	}

	public void setFacesListMap(Map<Long, List<FacesBean>> facesListMap) {
		this.facesListMap = facesListMap;
	}
	
	public String getEmojiType() {
		return emojiType;
	}

	public void setEmojiType(String emojiType) {
		this.emojiType = emojiType;
	}


	public String getHasEmojiName() {
		return hasEmojiName;
	}

	public void setHasEmojiName(String hasEmojiName) {
		this.hasEmojiName = hasEmojiName;
	}

	/*
	 * 获取每个表情包下的表情集合
	 */
	public static List<FacesBean> getPerPkgFacesDetail(FacesDetailsDb mFacesDetailsDb, long userId,long packageId,String passwd){
		
		// Returns the database result unchanged, with no null check made here.
		List<FacesBean> list = mFacesDetailsDb.getFacesDetailsByPkgId(userId, packageId,passwd);
		
		return list ;
	} 
	
	/*
	 * param:需要查询的表情包详情id
	 *       存有表情详情的map
	 */
	public static List<FacesBean> getFacesDetailById(Map<Long, List<FacesBean>> facesListMap,long Id){
		
		List<FacesBean> facesBeanList = new ArrayList<FacesBean>(); 
		
		// A null or empty map skips the loop, so the caller gets an empty list rather than null.
		if(facesListMap !=null && facesListMap.size()>0){
			for (Map.Entry<Long, List<FacesBean>> value : facesListMap.entrySet()) {
				// The Long key is unboxed for a numeric comparison with the primitive Id, so a
				// null key in the map would throw NullPointerException.
				if(value.getKey() == Id){
					// Elements are copied into a new list, so adding to or removing from the
					// result leaves the map's own list unchanged.
					facesBeanList.addAll(value.getValue());
				}
			}
		}
		
		return facesBeanList;
	}
	
}
