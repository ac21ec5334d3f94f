/*
 * Stores and reads friend-circle member rows in the FriendMember SQLite table, with every row tied
 * to an owning User_Id and most lookups also narrowed by groupID. Each instance takes the shared
 * DBHelper for the context and opens a writable database in the constructor. Inserts, updates, the
 * list-based delete and the transaction calls go through that handle; selects and the single-row
 * delete go through the helper. Every select maps rows to FriendCircleUser objects through
 * cursorFind, which also derives a letter from the member's display name. Callers batching many
 * writes can wrap them in beginTransaction, setTransactionSuccessful and endTransaction on the
 * same instance, in that order.
 */
package com.dortarex.mixin.friend.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.app.util.Util;
import com.dortarex.mixin.friend.bean.FriendCircleUser;
import com.dortarex.mixin.friend.bean.FriendCircleUserList;

public class FriendMemberDB {
	/**
	 * Writable handle opened once in the constructor and reused by every write and transaction
	 * call of this instance.
	 */
	private SQLiteDatabase db;
	private final String table = "FriendMember";
	private DBHelper dbHelper;

	public FriendMemberDB(Context context) {
		dbHelper = DBHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();
	}
    
	/**
	 * 保存FriendMember
	 * @param fcUser
	 * @param User_Id
	 * @param fcGroupId
	 */
	public void saveFriendMember(FriendCircleUser fcUser,long User_Id,long fcGroupId) {
		// Any exception, such as one from a null fcUser, is printed and swallowed, so the caller
		// is not told that nothing was inserted.
		try {
			ContentValues values = new ContentValues();
			values.put("User_Id", User_Id);
			values.put("groupID", fcGroupId);
			values.put("relationID", fcUser.getRelationID());
			values.put("accountID", fcUser.getAccountID());
			values.put("inviteID", fcUser.getInviteID());
			values.put("mark", fcUser.getMark());
			values.put("isDelete", fcUser.getIsDelete());
			values.put("createTime", fcUser.getCreateTime());
			values.put("updateTime", fcUser.getUpdateTime());
			values.put("accountName", fcUser.getAccountName());
			values.put("accountMark", fcUser.getAccountMark());
			values.put("accountNicheng", fcUser.getAccountNicheng());
			values.put("accountAvatar", fcUser.getAccountAvatar());
			values.put("inviteName", fcUser.getInviteName());
			values.put("inviteNicheng", fcUser.getInviteNicheng());
			values.put("inviteAvatar", fcUser.getInviteAvatar());
			// The LocalAvatar column is left out of the insert when the bean has no local path,
			// rather than written as an explicit null.
			if (fcUser.getLocalAvatar() != null) {
				values.put("LocalAvatar", fcUser.getLocalAvatar());
			}
			db.insert(table, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the local avatar path on every row matching this owner and account, in all groups,
	 * because groupID is not part of the filter.
	 */
	public void updateMemberImg(long User_Id,long accountID,String imag) {
		ContentValues 	values= new ContentValues();
		values.put("LocalAvatar", imag);
		String strWhere="User_Id = "+User_Id+" and accountID = "+accountID;
		db.update(table, values, strWhere, null);
	}
	
	/**
	 * Returns the members of one group for the owner that have the given isDelete value. On an
	 * error the list holds whatever rows were read before the failure, possibly none.
	 */
	public FriendCircleUserList queryFriendMember(long User_Id,int isDelete,long groupID){
		FriendCircleUserList fcUserList = new FriendCircleUserList();
		String sql = "select * from FriendMember  where User_Id = ? and isDelete =  ?  and groupID = ? ";
		Cursor cursor = null;
		try {
			cursor = dbHelper.query(sql, new String[]{String.valueOf(User_Id),String.valueOf(isDelete) ,String.valueOf(groupID)});
			// If the helper returned a null cursor, this call throws, and the catch leaves the
			// list empty.
			while (cursor.moveToNext()) {
				FriendCircleUser fcUser = cursorFind(cursor);
				fcUserList.getUserList().add(fcUser);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fcUserList;
	}
	
	/**
	 * Returns null when no row matches. If several rows match, only the first is mapped.
	 */
	public FriendCircleUser queryFriendMember(long User_Id,int isDelete, long groupID, long accountID){
		String sql = "select * from FriendMember where User_Id = ? and isDelete =  ?  and groupID = ? and accountID=?";
		Cursor cursor = null;
		FriendCircleUser fcUser = null;
		try {
			cursor = dbHelper.query(sql, new String[]{String.valueOf(User_Id), String.valueOf(isDelete) ,String.valueOf(groupID), String.valueOf(accountID)});
			if (cursor != null && cursor.moveToFirst()) {
				fcUser = cursorFind(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fcUser;
	}
	
	/**
	 * Picks the avatar to show for a member, whatever its isDelete value: LocalAvatar when it is
	 * non-empty, otherwise accountAvatar. Returns null when no row matches.
	 */
	public String queryFriendMemberForId(long User_Id,long accountID,long groupID){
		String sql = "select * from FriendMember  where User_Id = ? and accountID =  ?  and groupID = ? ";
		Cursor cursor = null;
		String fcUserheadAvatar = null;
		try {
			cursor = dbHelper.query(sql, new String[]{String.valueOf(User_Id),String.valueOf(accountID) ,String.valueOf(groupID)});
			if (cursor != null && cursor.moveToFirst()) {
				fcUserheadAvatar = cursor.getString(cursor.getColumnIndex("LocalAvatar"));
				if(TextUtils.isEmpty(fcUserheadAvatar)){
					fcUserheadAvatar = cursor.getString(cursor.getColumnIndex("accountAvatar"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fcUserheadAvatar;
	}
	
	/**
	 * 组装数据
	 * 
	 * @param cursor
	 * @return
	 */
	private FriendCircleUser cursorFind(Cursor cursor) {
		FriendCircleUser fcUser =new FriendCircleUser();
		fcUser.setRelationID(cursor.getLong(cursor.getColumnIndex("relationID")));
		fcUser.setAccountID(cursor.getLong(cursor.getColumnIndex("accountID")));
		fcUser.setInviteID(cursor.getLong(cursor.getColumnIndex("inviteID")));
		fcUser.setMark(cursor.getString(cursor.getColumnIndex("mark")));
		fcUser.setIsDelete(cursor.getInt(cursor.getColumnIndex("isDelete")));
		
		fcUser.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
		fcUser.setUpdateTime(cursor.getLong(cursor.getColumnIndex("updateTime")));
		
		fcUser.setAccountName(cursor.getString(cursor.getColumnIndex("accountName")));
		fcUser.setAccountMark(cursor.getString(cursor.getColumnIndex("accountMark")));
		fcUser.setAccountNicheng(cursor.getString(cursor.getColumnIndex("accountNicheng")));
		fcUser.setAccountAvatar(cursor.getString(cursor.getColumnIndex("accountAvatar")));
		
		fcUser.setInviteName(cursor.getString(cursor.getColumnIndex("inviteName")));
		fcUser.setInviteNicheng(cursor.getString(cursor.getColumnIndex("inviteNicheng")));
		fcUser.setInviteAvatar(cursor.getString(cursor.getColumnIndex("inviteAvatar")));
		fcUser.setLocalAvatar(cursor.getString(cursor.getColumnIndex("LocalAvatar")));
		
		// The name used for the letter is accountNicheng when it is non-empty, otherwise
		// accountName. For example, a nickname of "" and a name of "Tom" passes "Tom" to
		// Util.getPinYinHeadChar.
		String nicheng = fcUser.getAccountName();
		if (!TextUtils.isEmpty(fcUser.getAccountNicheng())) {
			nicheng = fcUser.getAccountNicheng();
		}
		fcUser.setLetter(Util.getPinYinHeadChar(nicheng));
		
		return fcUser;
	}
	
	/**
	 * Deletes rows. fcUserIds is a comma-separated list of relationIDs; for example, "12, 15"
	 * builds "relationID in (?,?) and User_Id = ? and isDelete = ? and groupID = ?" with args
	 * {"12","15",User_Id,isDelete,groupID}.
	 */
	public void updateFriendMemberByRelationID( String fcUserIds,long User_Id, int isDelete,long groupID) {
		try {
			String[] ids = fcUserIds.split(",");
			// The three slots after the ids hold User_Id, isDelete and groupID, in the same order
			// as their placeholders.
			String[] args = new String[ids.length + 3];
			StringBuilder where = new StringBuilder("relationID in (");
			for (int i = 0; i < ids.length; i++) {
				if (i > 0) {
					where.append(",");
				}
				where.append("?");
				// Trimming lets input with spaces after the commas, such as "12, 15", bind as
				// clean values.
				args[i] = ids[i].trim();
			}
			where.append(") and User_Id = ? and isDelete = ? and groupID = ?");
			args[ids.length] = String.valueOf(User_Id);
			args[ids.length + 1] = String.valueOf(isDelete);
			args[ids.length + 2] = String.valueOf(groupID);
			db.delete(table, where.toString(), args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Deletes the relation row for the owner in any group and with any isDelete value. Errors are
	 * printed and ignored.
	 */
	public void  delMemberByrelationID(long User_Id,long relationID){
		String sql = "delete from FriendMember where relationID = "+relationID+"  and User_Id= "+User_Id;
		try {
			dbHelper.execute(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each beginTransaction needs a matching endTransaction. Writes made between them commit only
	 * if setTransactionSuccessful was called first; otherwise they roll back.
	 */
	public void beginTransaction(){
		db.beginTransaction();
	}
	public void setTransactionSuccessful(){
		db.setTransactionSuccessful();
	}
	public void endTransaction(){
		db.endTransaction();
	}
}
