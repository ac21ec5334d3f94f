/*
 * Stores and reads user profile rows in the User_Info table, and reads contact rows from the
 * Contact table, converting between UserBean objects and column values. Writers build
 * ContentValues and leave out empty optional fields so the stored values survive, then update by
 * User_Id; saveUserInfo and saveContactUserInfo insert when no row matched. Readers run a query,
 * look only at the first row, convert it with cursor2UserInfo or read one column, and close the
 * cursor in a finally block. The transaction methods act on the same database handle that the
 * writers use, so callers can group several writes into one unit.
 */
package com.dortarex.mixin.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dortarex.mixin.app.bean.UserBean;

import java.util.HashMap;
import java.util.Map;

public class PersonalDb {

	private DBHelper dbHelper;
	/**
	 * Opened once in the constructor and shared by every write and transaction call; reads go
	 * through dbHelper.query, except getUserInfoForUpdateRandKey, which uses this handle directly.
	 */
	private SQLiteDatabase db;

	public PersonalDb(Context context) {
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}

	public void beginTransaction() {
		// Each call must be paired with endTransaction; writes made in between are committed only
		// if setTransactionSuccessful was called before endTransaction, otherwise they roll back.
		db.beginTransaction();
	}

	public boolean inTransaction() {
		return db.inTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	/**
	 * Upsert of a full profile; a null bean does nothing. Empty strings for passwords, nickname,
	 * avatar, keys and local head path are left out, so an update keeps the stored values, while
	 * Mobile_No, Email, Mobile_Zoon_Id, Is_Hide_Tel and Is_Assistant are always written, even when
	 * null or empty.
	 */
	public void saveUserInfo(UserBean userInfo) {
		if (userInfo != null) {
			ContentValues values = new ContentValues();
			values.put("User_Id", userInfo.getUserId());
			String basePwd = userInfo.getBasePassword();
			if (!TextUtils.isEmpty(basePwd)) {
				values.put("Base_Password", basePwd);
			}
			String guisePwd = userInfo.getGuisePassword();
			if (!TextUtils.isEmpty(guisePwd)) {
				values.put("Guise_Password", guisePwd);
			}

			String nickName = userInfo.getNickName();
			if (!TextUtils.isEmpty(nickName)) {
				values.put("Nick_Name", nickName);
			}
			String mobileNo = userInfo.getMobileNo();
			values.put("Mobile_No", mobileNo);
			String eMail = userInfo.geteMail();
			values.put("Mobile_Zoon_Id", userInfo.getMobileZoonId());
			values.put("Email", eMail);
			String avata = userInfo.getAvatar();
			if (!TextUtils.isEmpty(avata)) {
				values.put("Avatar", avata);
			}

			// Falls back to the nickname, e.g. niCheng "" and nickName "Tom" store Ni_Cheng "Tom";
			// when both are empty the empty nickname value is stored.
			String niCheng = userInfo.getNiCheng();
			if (TextUtils.isEmpty(niCheng)) {
				niCheng = nickName;
			}
			values.put("Ni_Cheng", niCheng);

			String publicKey = userInfo.getPublicKey();
			String privateKey = userInfo.getPrivateKey();
			// The keys are written only as a pair, so a bean that carries just one of them cannot
			// replace half of a stored pair.
			if (!TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(privateKey)) {
				values.put("Public_Key", publicKey);
				values.put("Private_Key", privateKey);
			}
			// A time of zero or less is treated as unknown and keeps the stored value.
			if (userInfo.getLastUpdateTime() > 0) {
				values.put("Last_Update_Time", userInfo.getLastUpdateTime());
			}
			if (!TextUtils.isEmpty(userInfo.getHeadLocalPath())) {
				values.put("HeadLocalPath", userInfo.getHeadLocalPath());
			}
			values.put("Is_Hide_Tel", userInfo.getIsHideTel());
			// A source type of 0 is not written, so an existing value stays and an inserted row
			// gets the table default.
			if (userInfo.getSourceType() != 0) {
				values.put("Source_Type", userInfo.getSourceType());
			}
			values.put("Is_Assistant", userInfo.getIsAssistant());

			// Update first, then insert when no row matched: for a new user 42, update returns 0
			// and the same values are inserted, with skipped columns taking table defaults.
			int rowAffect = db.update("User_Info", values, "User_Id = ?",new String[] { String.valueOf(userInfo.getUserId()) });
			if (rowAffect <= 0) {
				db.insert("User_Info", null, values);
			}

		}
	}
	// 清除访客密码
	public void clearGuestPwd(long loginUserId) {
		// After this, getLoginDisguisePassword returns null for this user, because the column is
		// NULL rather than empty.
		String sql = "UPDATE User_Info SET Guise_Password = NULL WHERE User_Id = " + loginUserId;
		db.execSQL(sql);
	}

	/**
	 * Writes into the row keyed by friendId and also sets its User_Id to the bean's id, so the row
	 * can be re-keyed. There is no insert, so nothing happens when no row has friendId. Head path,
	 * Is_Hide_Tel, Source_Type and Is_Assistant are not touched.
	 */
	public void saveUserInfoupdateContactUserInfo(UserBean userInfo,int friendId) {
		if (userInfo != null && userInfo.getUserId() > 0) {
			ContentValues values = new ContentValues();
			values.put("User_Id", userInfo.getUserId());
			String basePwd = userInfo.getBasePassword();
			if (!TextUtils.isEmpty(basePwd)) {
				values.put("Base_Password", basePwd);
			}
			String guisePwd = userInfo.getGuisePassword();
			if (!TextUtils.isEmpty(guisePwd)) {
				values.put("Guise_Password", guisePwd);
			}

			String nickName = userInfo.getNickName();
			if (!TextUtils.isEmpty(nickName)) {
				values.put("Nick_Name", nickName);
			}
			String mobileNo = userInfo.getMobileNo();
			values.put("Mobile_No", mobileNo);
			String eMail = userInfo.geteMail();
			values.put("Mobile_Zoon_Id", userInfo.getMobileZoonId());
			values.put("Email", eMail);
			String avata = userInfo.getAvatar();
			if (!TextUtils.isEmpty(avata)) {
				values.put("Avatar", avata);
			}

			String niCheng = userInfo.getNiCheng();
			if (TextUtils.isEmpty(niCheng)) {
				niCheng = nickName;
			}
			values.put("Ni_Cheng", niCheng);

			String publicKey = userInfo.getPublicKey();
			String privateKey = userInfo.getPrivateKey();
			if (!TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(privateKey)) {
				values.put("Public_Key", publicKey);
				values.put("Private_Key", privateKey);
			}
			if (userInfo.getLastUpdateTime() > 0) {
				values.put("Last_Update_Time", userInfo.getLastUpdateTime());
			}

			db.update("User_Info", values, "User_Id = ?",new String[] { String.valueOf(friendId) });

		}
	}

	/**
	 * Upsert of the public part of a profile only; passwords, keys, update time and head path are
	 * never written here, so existing rows keep them and inserted rows get table defaults.
	 */
	public void saveContactUserInfo(UserBean userInfo) {
		if (userInfo != null && userInfo.getUserId() > 0) {
			ContentValues values = new ContentValues();
			values.put("User_Id", userInfo.getUserId());
			String nickName = userInfo.getNickName();
			if (!TextUtils.isEmpty(nickName)) {
				values.put("Nick_Name", nickName);
			}
			String mobileNo = userInfo.getMobileNo();
			values.put("Mobile_No", mobileNo);
			values.put("Mobile_Zoon_Id", userInfo.getMobileZoonId());

			String eMail = userInfo.geteMail();
			values.put("Email", eMail);

			String avata = userInfo.getAvatar();
			if (!TextUtils.isEmpty(avata)) {
				values.put("Avatar", avata);
			}

			String niCheng = userInfo.getNiCheng();
			if (TextUtils.isEmpty(niCheng)) {
				niCheng = nickName;
			}
			values.put("Ni_Cheng", niCheng);
			values.put("Is_Hide_Tel", userInfo.getIsHideTel());
			int rowAffect = db.update("User_Info", values, "User_Id = ?",
					new String[] { String.valueOf(userInfo.getUserId()) });
			if (rowAffect <= 0) {
				db.insert("User_Info", null, values);
			}

		}

	}
	
	/**
	 * There is no id check; an unknown id simply updates zero rows.
	 */
	public void updateIsHideTel(int isHideTel, long userId) {
		ContentValues values = new ContentValues();
		values.put("Is_Hide_Tel", isHideTel);
		db.update("User_Info", values, "User_Id = ?",
				new String[] { String.valueOf(userId) });
	}
	
	/*修改注册的来源类型*/
	public void updateSourceType(int sourceType, long userId){
		// A non-positive id returns before any write.
		if (userId <= 0)return;
		ContentValues values = new ContentValues();
		values.put("Source_Type", sourceType);
		db.update("User_Info", values, "User_Id = ?",
				new String[] { String.valueOf(userId) });
	}

	/**
	 * 获取用户信息
	 * 
	 * @param loginUserId
	 * @param friendId
	 * @return
	 */

	public UserBean getUserInfo(long loginUserId, long friendId) {
		// The numbered parameters bind by position in the array: ?1 takes friendId and ?2 takes
		// loginUserId. The left join keeps the user row even without a matching contact, and
		// Identity and Mark_Name are then NULL. For loginUserId 5 and friendId 9, user 9 is
		// returned with the contact row where User_Id is 5 and Friend_Id is 9.
		String sql = "select U.* , C.Identity as Identity,C.Mark_Name as Mark_Name  from User_Info U "
				+ "left join Contact as C on U.User_Id = C.Friend_Id and C.User_Id = ?2 "
				+ " where U.User_Id = ?1 ";
		// When no row matches, an empty bean is returned rather than null, so callers must check
		// its fields.
		UserBean userInfo = new UserBean();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, new String[] {
					String.valueOf(friendId), String.valueOf(loginUserId) });

			if (cursor.moveToFirst()) {
				userInfo = cursor2UserInfo(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return userInfo;
	}

	/**
	 * Returns 0 when the user has no row.
	 */
	public long selectMessageUpdateTime(long loginUserId) {
		String sql = "select Last_Update_Time from User_Info where User_Id = ? ";
		long updateTime = 0l;
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql,
					new String[] { String.valueOf(loginUserId) });

			if (cursor.moveToFirst()) {
				updateTime = cursor.getLong(cursor
						.getColumnIndex("Last_Update_Time"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return updateTime;
	}

	/**
	 * Plain single-table read of one user with no contact join, so Identity and Mark_Name are not
	 * in the result set.
	 */
	public UserBean getLoginUserInfo(long loginUserId) {

		String sql = "select U.* from User_Info U  where U.User_Id = ? ";
		UserBean userInfo = new UserBean();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql,
					new String[] { String.valueOf(loginUserId) });

			if (cursor.moveToFirst()) {
				userInfo = cursor2UserInfo(cursor);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userInfo;
	}

	/**
	 * Never returns null: a missing row gives "" and a NULL column is turned into "" on return.
	 */
	public String getLoginBasePassword(long loginUserId) {

		String sql = "select U.Base_Password from User_Info U  where U.User_Id = ? ";
		String basePwd = "";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql,
					new String[] { String.valueOf(loginUserId) });

			if (cursor.moveToFirst()) {
				basePwd = cursor
						.getString(cursor.getColumnIndex("Base_Password"));
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return basePwd == null ? "" : basePwd;
	}

	/**
	 * Unlike getLoginBasePassword, a NULL column is returned as null; only a missing row gives "".
	 */
	public String getLoginDisguisePassword(long loginUserId) {

		String sql = "select U.Guise_Password from User_Info U  where U.User_Id = ? ";
		String disguisePwd = "";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql,
					new String[] { String.valueOf(loginUserId) });

			if (cursor.moveToFirst()) {
				disguisePwd = cursor.getString(cursor
						.getColumnIndex("Guise_Password"));
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return disguisePwd;
	}

	public void setLoginDisguisePassword(long loginUserId, String disguisePwd) {
		// An empty password is ignored, so this cannot clear the value; clearGuestPwd sets it to
		// NULL instead.
		if (TextUtils.isEmpty(disguisePwd))
			return;
		ContentValues values = new ContentValues();
		values.put("Guise_Password", disguisePwd);
		db.update("User_Info", values, "User_Id = ?",
				new String[] { String.valueOf(loginUserId) });
	}
	
	public void updatelastUpdateTime(long loginUserId, long assistantUpdateTime) {
		// A time of zero or less is ignored, matching the rule in saveUserInfo.
		if (assistantUpdateTime <= 0)return;
		ContentValues values = new ContentValues();
		values.put("Last_Update_Time", assistantUpdateTime);
		db.update("User_Info", values, "User_Id = ?",
				new String[] { String.valueOf(loginUserId) });
	}

	public void setLoginBasePassword(long loginUserId, String basePwd) {
		// An empty password is ignored, so the stored base password can only be replaced, never
		// blanked, through this method.
		if (TextUtils.isEmpty(basePwd)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("Base_Password", basePwd);

		db.update("User_Info", values, "User_Id = ?",
				new String[] { String.valueOf(loginUserId) });

	}

	/**
	 * Gives "" when no row matches and null when the column is NULL.
	 */
	public String getPrivateKey(long userId) {
		String sql = "select U.Private_Key from User_Info U  where U.User_Id = ? ";
		String privateKey = "";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql,
					new String[] { String.valueOf(userId) });

			if (cursor.moveToFirst()) {
				privateKey = cursor.getString(cursor
						.getColumnIndex("Private_Key"));
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return privateKey;
	}
	
	public String getPublicKey(long userId) {
        String sql = "select U.Public_Key from User_Info U  where U.User_Id = ? ";
        String publicKey = "";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql,
                    new String[]{String.valueOf(userId)});

            if (cursor.moveToFirst()) {
                publicKey = cursor.getString(cursor
                        .getColumnIndex("Public_Key"));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return publicKey;
    }

	public String getPublicKey(String nickName) {
		// COLLATE NOCASE makes the match ignore case for ASCII letters, so "alice" finds "Alice";
		// if several rows match, the first returned row is used.
		String sql = "select U.Public_Key from User_Info U  where U.Nick_Name = ? COLLATE NOCASE ";
		String publicKey = "";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, new String[] { nickName });

			if (cursor.moveToFirst()) {
				publicKey = cursor.getString(cursor
						.getColumnIndex("Public_Key"));
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return publicKey;
	}

	/**
	 * Both keys are required and are written together, the same pair rule as in saveUserInfo.
	 */
	public void saRsaKey(long userId, String privateKey, String publicKey) {
		if (TextUtils.isEmpty(privateKey) || TextUtils.isEmpty(publicKey)) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("Private_Key", privateKey);
		values.put("Public_Key", publicKey);
		db.update("User_Info", values, "User_Id = ?",
				new String[] { String.valueOf(userId) });

	}

	/**
	 * Gives "" when no row matches and null when Nick_Name is NULL.
	 */
	public String getUserNikeName(long userId) {
		String sql = "select U.Nick_Name from User_Info U  where U.User_Id = ? ";
		String nickName = "";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, new String[] { String.valueOf(userId) });

			if (cursor.moveToFirst()) {
				nickName = cursor.getString(cursor.getColumnIndex("Nick_Name"));
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}

		}
		return nickName;
	}
	
	/**修改用户头像在本地的路径*/
	public int updateHeadLocalPath(long userid, String filePath) {
		// Returns -1 for a non-positive id, an empty path or a thrown exception; otherwise returns
		// the number of rows updated, which is 0 for an unknown user.
		if (userid <= 0 || TextUtils.isEmpty(filePath))return -1;
		int result = -1;
		try{
			ContentValues values = new ContentValues();
			values.put("HeadLocalPath", filePath);
			result = db.update("User_Info", values, "User_Id=?",new String[]{""+ userid});
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Copies the cursor's current row into a new bean; each column is set only when it is not
	 * NULL, so NULL columns leave the bean's default values.
	 */
	private UserBean cursor2UserInfo(Cursor cursor) {
		UserBean userInfo = new UserBean();
		int indx = cursor.getColumnIndex("User_Id");
		if (!cursor.isNull(indx))
			userInfo.setUserId(cursor.getLong(indx));

		indx = cursor.getColumnIndex("Base_Password");
		if (!cursor.isNull(indx))
			userInfo.setBasePassword(cursor.getString(indx));

		indx = cursor.getColumnIndex("Guise_Password");
		if (!cursor.isNull(indx))
			userInfo.setGuisePassword(cursor.getString(indx));

		indx = cursor.getColumnIndex("Nick_Name");
		if (!cursor.isNull(indx))
			userInfo.setNickName(cursor.getString(indx));

		indx = cursor.getColumnIndex("Ni_Cheng");
		if (!cursor.isNull(indx))
			userInfo.setNiCheng(cursor.getString(indx));

		indx = cursor.getColumnIndex("Mobile_No");
		if (!cursor.isNull(indx))
			userInfo.setMobileNo(cursor.getString(indx));
		
		indx = cursor.getColumnIndex("Mobile_Zoon_Id");
		if (!cursor.isNull(indx))
			userInfo.setMobileZoonId(cursor.getString(indx));

		indx = cursor.getColumnIndex("Avatar");
		if (!cursor.isNull(indx))
			userInfo.setAvatar(cursor.getString(indx));

		indx = cursor.getColumnIndex("Last_Update_Time");
		if (!cursor.isNull(indx))
			userInfo.setLastUpdateTime(cursor.getLong(indx));

		// Identity and Mark_Name come from the Contact join in getUserInfo.
		indx = cursor.getColumnIndex("Identity");
		if (!cursor.isNull(indx))
			userInfo.setIdentity(cursor.getInt(indx));

		indx = cursor.getColumnIndex("Email");
		if (!cursor.isNull(indx))
			userInfo.seteMail(cursor.getString(indx));

		indx = cursor.getColumnIndex("Public_Key");
		if (!cursor.isNull(indx))
			userInfo.setPublicKey(cursor.getString(indx));

		indx = cursor.getColumnIndex("Private_Key");
		if (!cursor.isNull(indx))
			userInfo.setPrivateKey(cursor.getString(indx));

		indx = cursor.getColumnIndex("Mark_Name");
		if (!cursor.isNull(indx))
			userInfo.setMarkName(cursor.getString(indx));

		indx = cursor.getColumnIndex("HeadLocalPath");
		if (!cursor.isNull(indx))
			userInfo.setHeadLocalPath(cursor.getString(indx));

		indx = cursor.getColumnIndex("Is_Hide_Tel");
		if (!cursor.isNull(indx)){
			userInfo.setIsHideTel(cursor.getInt(indx));
		}
		indx = cursor.getColumnIndex("Source_Type");
		if (!cursor.isNull(indx)){
			userInfo.setSourceType(cursor.getInt(indx));
		}
		indx = cursor.getColumnIndex("Is_Assistant");
		if (!cursor.isNull(indx)){
			userInfo.setIsAssistant(cursor.getInt(indx));
		}

		return userInfo;
	}

	/**
	 * 获取个人信息
	 * 
	 * @param loginUserId
	 * @return
	 */
	public UserBean getMyInfo(long loginUserId) {
		// Same query and mapping as getLoginUserInfo; an empty bean is returned when the user has
		// no row.
		String sql = "select  *  from User_Info  where  User_Id = ? ";
		UserBean userInfo = new UserBean();
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql,
					new String[] { String.valueOf(loginUserId) });

			if (cursor.moveToFirst()) {
				userInfo = cursor2UserInfo(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return userInfo;
	}

	/**
	 * 获取对方的备注名
	 * 
	 * @param loginUserId
	 * @param friendId
	 * @return
	 */
	public String getFriendMark(long loginUserId, long friendId) {
		// Gives "" when there is no contact row for the pair and null when Mark_Name is NULL.
		String mark = "";
		Cursor cursor = null;
		String sql = "select  Mark_Name  from Contact"
				+ "  where  User_Id =  ?  and Friend_Id =  ? ";

		try {
			cursor = dbHelper.query(sql, new String[] {
					String.valueOf(loginUserId), String.valueOf(friendId) });

			if (cursor.moveToFirst()) {
				mark = cursor.getString(cursor.getColumnIndex("Mark_Name"));
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return mark;
	}

	/**
	 * 获取所有UserId,以及basePassword不为空用户(即所有有密码的账号)
	 */
	public Map<Long, String> getUserInfoForUpdateRandKey() {
		// Stays null, not an empty map, when no row qualifies or the query throws; the map is
		// created only after the first row is found.
		Map<Long, String> uses = null;
		// Rows whose Base_Password is NULL are excluded as well as empty ones, because a
		// comparison with NULL is never true.
		final String sql = "select User_Id,Base_Password from User_Info where Base_Password !=\"\"";
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, null);
			// On a new cursor moveToNext moves to the first row, so the do-while reads each row
			// exactly once.
			if (cursor != null && cursor.moveToNext()) {
				uses = new HashMap<>();
				do {
					long userid = cursor.getLong(cursor.getColumnIndex("User_Id"));
					String basepassword = cursor.getString(cursor.getColumnIndex("Base_Password"));
					uses.put(Long.valueOf(userid), basepassword);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(cursor != null)
				cursor.close();
		}
		return uses;
	}

	public int getCount(long loginUserId,long toUserId) {
		int count = 0;
		Cursor cursor = null;
		// Only contacts with Status 1 are counted for the pair of ids.
		String sql = "select count(*) from Contact where User_Id = ? and Friend_Id = ? and Status= 1";
		try {
			cursor = dbHelper.query(sql, new String[] {
					String.valueOf(loginUserId), String.valueOf(toUserId) });
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * 清除有私钥的用户记录中的公钥
	 */
	public void clearUserPubKey() {
		// Applies to every row that holds a private key, not only the logged-in user's row.
		String sql = "UPDATE User_Info SET Public_Key = NULL WHERE Private_Key IS NOT NULL";
		db.execSQL(sql);
	}

	/**
	 * 是否需要更新公钥
	 * @param loginUserId
	 * @return
     */
	public boolean isNeedUpdatePublicKey(long loginUserId) {
		String sql = "SELECT Friend_Public_Key_Update FROM User_Info WHERE User_Id = " + loginUserId;
		int isNeed = 0;
		Cursor cursor = dbHelper.query(sql);
		try {
			if(cursor.moveToFirst())
				isNeed = cursor.getInt(0);
		} finally {
			cursor.close();
		}
		// Only the stored value 1 counts as true; a missing row, NULL or any other number reads as
		// false.
		return isNeed == 1;
	}

	/**
	 * 设置是否需要更新公钥
	 * @param loginUserId
	 * @param isNeed
     */
	public void setIsNeedUpdatePublicKey(long loginUserId, int isNeed) {
		// The value is stored as given, e.g. storing 2 later reads back as false from
		// isNeedUpdatePublicKey.
		String sql = "UPDATE User_Info SET Friend_Public_Key_Update = " + isNeed + " WHERE User_Id = " + loginUserId;
		db.execSQL(sql);
	}
}
