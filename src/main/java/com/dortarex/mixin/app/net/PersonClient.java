/*
 * Account and profile calls: login, session check, registration, password reset and recovery, user
 * info, profile edits, avatar upload, and saving and checking a public key. Each method posts the
 * caller's parameter map to an endpoint from Urls through OkGoUtil. Calls that return an account
 * parse the reply as a UserBean; the others parse it as a Result. One instance is handed out by
 * getPersonClient, and the private constructor stops other code from making more.
 */
package com.dortarex.mixin.app.net;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.bean.UserBean;
import com.dortarex.mixin.app.config.Urls;
import com.dortarex.mixin.app.net.okgo.OkGoUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class PersonClient {
	/**
	 * Lazily created single instance; no other state is kept.
	 */
	private static PersonClient pc;

	private PersonClient() {
	}

	public static PersonClient getPersonClient() {
		if (pc == null) {
			pc = new PersonClient();
		}
		return pc;
	}
	/**
	 * 上传头像文件
	 */
	public Result updateFile(AppContext ac,Map<String, Object> params, File file) throws AppException {
		String key = "files"; // 接口参数key
		ArrayList<File> files = new ArrayList<>();
		// The file is added with no null or existence check, unlike the friend-circle uploads in
		// BusinessClient, so the caller must pass a real file.
		files.add(file);
		String result= OkGoUtil.postWithFile(Urls.getInstance().getUPLOAD_AVATAR(), params, key, files);
		return Result.parse(ac,result);

	}


	public Result resetPwd(AppContext ac,Map<String, Object> params) throws AppException {
		String result=OkGoUtil.post(Urls.getInstance().getRESET_PWD(), params);
		return Result.parse(ac,result);

	}

	/**
	 * login, checkLogin, register and getUserInfo all parse the reply as a UserBean, so each one
	 * hands back account data rather than a bare status.
	 */
	public UserBean login(AppContext ac,Map<String, Object> params) throws AppException {
		String result = OkGoUtil.post(Urls.getInstance().getLOGIN_URL(), params);
		return  UserBean.parse(ac,result);
	}
	public UserBean checkLogin(AppContext ac,Map<String, Object> params) throws AppException {
		String result = OkGoUtil.post(Urls.getInstance().getCHECK_LOGIN_URL(), params);
		return  UserBean.parse(ac,result);
	}
	public UserBean register(AppContext ac,Map<String, Object> params) throws AppException {
		String result = OkGoUtil.post(Urls.getInstance().getREGISTER_URL(), params);
		return  UserBean.parse(ac,result);

	}

	public Result forgetPwd(AppContext ac,Map<String, Object> params) throws AppException {
		String result = OkGoUtil.post(Urls.getInstance().getFORGET_PWD(), params);
		return  Result.parse(ac,result);
	}
	public UserBean getUserInfo(AppContext ac,Map<String, Object> params) throws AppException {
		String result=OkGoUtil.post(Urls.getInstance().getGET_USER_INFO(), params);
		return  UserBean.parse(ac,result);
	}
	public Result editInfo(AppContext ac,Map<String, Object> params) throws AppException {
		String result=OkGoUtil.post(Urls.getInstance().getEDIT_INFO(),params);
		return  Result.parse(ac,result);
	}
	/**
	 * Stores the key given in params. vaildPubkey below only asks the server to check a key and
	 * stores nothing.
	 */
	public Result savePubkey(AppContext ac,Map<String, Object> params) throws AppException {
		String result=OkGoUtil.post(Urls.getInstance().getSAVE_PUBKEY(),params);
		return  Result.parse(ac,result);
	}

	/**
	 * 验证公钥是否合法
	 */

	public Result vaildPubkey(AppContext ac, Map<String, Object> params)throws AppException{
		String result=OkGoUtil.post(Urls.getInstance().getVAILD_PUBKEY(),params);
		return  Result.parse(ac,result);
	}



}
