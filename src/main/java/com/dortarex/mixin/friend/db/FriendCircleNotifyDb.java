/*
 * Stores and reads each user's friend-circle reminders in the FriendNotify table through the
 * shared DBHelper. Rows are split by infotype into apply reminders (invites, matched by applyID)
 * and notice reminders (actions, matched by noticeID). Saving is an upsert keyed on user, group
 * and that ID. Reads turn rows into FriendCircleInfo objects via cursorFind, which fills only the
 * columns that belong to the row's type. Deletes and state changes build SQL text from numeric
 * arguments and run it with DBHelper.execute. The three transaction methods wrap the same writable
 * database, so callers can batch many saves by calling begin, then setTransactionSuccessful, then
 * end.
 */
package com.dortarex.mixin.friend.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.db.DBHelper;
import com.dortarex.mixin.friend.bean.FriendCircleInfo;

import java.util.ArrayList;
import java.util.List;

public class FriendCircleNotifyDb {
    private DBHelper dbHelper;
    /**
     * Writable database fetched once in the constructor. update, insert and the transaction calls
     * go through it directly, while raw SQL strings go through dbHelper.
     */
    private SQLiteDatabase db;
    private final String table = "FriendNotify";

    public FriendCircleNotifyDb(Context context) {
        dbHelper = DBHelper.getInstance(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * 保存朋友圈提醒
     *
     * @param infoType         1申请 2 通知
     */
    public void saveFriendCircle_Notify(FriendCircleInfo friendCircleInfo, long userId, int infoType) {
        ContentValues contentValues = new ContentValues();
        // The WHERE clause is built next to the values so that the update targets exactly the row
        // the fallback insert would create.
        StringBuffer stringBuffer = new StringBuffer();
        contentValues.put("User_Id", userId);
        contentValues.put("createTime", friendCircleInfo.getCreateTime());
        contentValues.put("groupID", friendCircleInfo.getGroupID());
        contentValues.put("groupName", friendCircleInfo.getGroupName());
        contentValues.put("groupAvatar", friendCircleInfo.getGroupAvatar());
        contentValues.put("infotype", infoType);
        // For userId 7, group 12 and applyID 30, the clause becomes "User_Id = 7 and groupID =12
        // and applyID = 30".
        stringBuffer.append("User_Id").append(" = ").append(userId).append(" and groupID =").append(friendCircleInfo.getGroupID());
        // Any infoType other than APPLY takes the notice branch. That branch never writes
        // agreenType, while getUnReadGroupNotice counts notices whose agreenType IS NULL.
        if (infoType == EnumType.GroupNotifyType.APPLY.value) {
            stringBuffer.append(" and applyID").append(" = ").append(friendCircleInfo.getApplyID());

            contentValues.put("applyID", friendCircleInfo.getApplyID());
            contentValues.put("inviteID", friendCircleInfo.getInviteID());
            contentValues.put("inviteName", friendCircleInfo.getInviteName());
            contentValues.put("inviteNicheng", friendCircleInfo.getInviteNicheng());
            contentValues.put("inviteAvatar", friendCircleInfo.getInviteAvatar());
            // Because the update also writes this value, re-saving an existing apply reminder puts
            // it back to WAITRESULT.
            contentValues.put("agreenType", EnumType.GroupApplyType.WAITRESULT.value);
        } else {
            stringBuffer.append(" and noticeID").append(" = ").append(friendCircleInfo.getNoticeID());
            contentValues.put("noticeID", friendCircleInfo.getNoticeID());
            contentValues.put("actionID", friendCircleInfo.getActionID());
            contentValues.put("actionName", friendCircleInfo.getActionName());
            contentValues.put("actionNicheng", friendCircleInfo.getActionNicheng());
            contentValues.put("actionAvatar", friendCircleInfo.getActionAvatar());
            contentValues.put("actionType", friendCircleInfo.getActionType());
        }
        /**
         * 判断是否已经存在这个朋友圈了,如果存在,则进行更新,如果不存在,则进行插入
         */
        long updatedRows = db.update(table, contentValues, stringBuffer.toString(), null);
        if (updatedRows <= 0) {
            db.insert(table, null, contentValues);
        }
    }

    public void updateFriendNotifyByNotifyID(long id, long userId, int type) {
        // Deletes one reminder for this user: by applyID for APPLY, by noticeID for NOTICE. For
        // any other type the SQL stays the empty string and is still handed to execute.
        String sql = "";
        if (type == EnumType.GroupNotifyType.APPLY.value) {
            sql = "delete from FriendNotify where applyID" + " = " + id + " and " + "User_Id= " + userId + " and " + "infotype = " + type;
        } else if (type == EnumType.GroupNotifyType.NOTICE.value) {
            sql = "delete from FriendNotify where noticeID" + " = " + id + " and " + "User_Id= " + userId + " and " + "infotype = " + type;
        }
        dbHelper.execute(sql);
    }

    /**
     * 删除提醒数据
     *删除所选通知
     */
    public void updateFriendNotifyByNotifyIDs(long userId, int infoType, String ids) {
        String sql = "";
        // toIdList normalises the comma-separated ids; for example " 3, ,5" becomes "3, 5", giving
        // "applyID in (3, 5 )". A null ids becomes "in (null )", which SQL never treats as true,
        // so nothing is deleted.
        ids = toIdList(ids);
        if (infoType == EnumType.GroupNotifyType.APPLY.value) {     // 删除邀请提醒数据
            sql = "delete from FriendNotify where applyID" + " in (" + ids + " )" + " and " +
                    "User_Id= " + userId + " and " + "infotype = " + infoType;
        } else if (infoType == EnumType.GroupNotifyType.NOTICE.value) { // 删除行为提醒数据
            sql = "delete from FriendNotify where noticeID" + " in ( " + ids + " )" + " and " +
                    "User_Id= " + userId + " and " + "infotype = " + infoType;
        }
        dbHelper.execute(sql);
    }

    /**
     * 只保留所选数据
     */
    public void updateFriendNotifyByIDs(long userId, int infoType, String ids) {
        String sql = "";
        // Keeps only the listed reminders of this type by deleting every other one for the user.
        // With null ids, "not in (null )" is never true, so nothing is deleted.
        ids = toIdList(ids);
        if (infoType == EnumType.GroupNotifyType.APPLY.value) {     // 删除邀请提醒数据
            sql = "delete from FriendNotify where applyID" + " not in (" + ids + " )" + " and " +
                    "User_Id= " + userId + " and " + "infotype = " + infoType;
        } else if (infoType == EnumType.GroupNotifyType.NOTICE.value) { // 删除行为提醒数据
            sql = "delete from FriendNotify where noticeID" + " not in ( " + ids + " )" + " and " +
                    "User_Id= " + userId + " and " + "infotype = " + infoType;
        }
        dbHelper.execute(sql);
    }

    /**
     * 获得所有的朋友圈提醒
     */
    public List<FriendCircleInfo> getFriendCircle_All(long userId) {
        List<FriendCircleInfo> infoList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Returns both reminder types together, newest first.
            String sql = "select * from FriendNotify  where User_Id = ?  order by createTime desc";
            cursor = dbHelper.query(sql, new String[]{String.valueOf(userId)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each row's own infotype is read, so mixed rows are each filled with the
                    // columns of their own type.
                    int iType = cursor.getInt(cursor.getColumnIndex("infotype"));
                    FriendCircleInfo info = cursorFind(cursor, iType);
                    infoList.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return infoList;
    }

    /**
     * 更新加群公告的状态
     */
    public void updateGroupNotice(long userId) {
        // Sets agreenType to APPLIED on all of the user's notice rows. This drops them from
        // getUnReadGroupNotice, which only counts rows where agreenType is NULL.
        String sql = "UPDATE " + table + " SET " + "agreenType = " + EnumType.GroupApplyType.APPLIED.value + " WHERE "
                + "infotype = " + EnumType.GroupNotifyType.NOTICE.value + " AND " + "User_Id = " + userId;
        dbHelper.execute(sql);
    }

    public int getUnReadGroupNotice(long loginUserId) {

        int unReadCount = 0;
        String sql = "SELECT COUNT(*) FROM " + table + " WHERE " + "infotype = " + EnumType.GroupNotifyType.NOTICE
                .value + " AND " + "agreenType IS NULL" + " AND " + "User_Id = " + loginUserId;
        Cursor cursor = null;
        try {
            // The count is the only column. Any exception leaves the result at 0.
            cursor = dbHelper.query(sql);
            if (cursor.moveToFirst()) {
                unReadCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return unReadCount;
    }

    /**
     * 修改消息提醒界面中的 请求通知的同意状态
     */
    public void updateAnswerState(long userId, long applyId, int agreenType) {
        try {
            ContentValues contentValues = new ContentValues();
            // Matches by user and applyID only, so a notice row with the same applyID value would
            // also change.
            String selection = "User_Id = ? and applyID = ? ";
            contentValues.put("agreenType", agreenType);
            db.update(table, contentValues, selection, new String[]{String.valueOf(userId),
                    String.valueOf(applyId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按条件数据查询
     *
     * @param infoType  1申请 2 通知
     * @param applyType 1 未通过申请 2已通过 3拒绝
     */
    public List<FriendCircleInfo> getFriendCircle_select(long userId, int infoType, int applyType) {
        List<FriendCircleInfo> infoList = new ArrayList<>();
        Cursor cursor = null;
        String sql = null;
        try {
            if (infoType == EnumType.GroupNotifyType.APPLY.value) {
                // applyType 1 binds 1 and lists pending apply reminders. Any other applyType lists
                // answered ones, those with agreenType 2 or 3. For notices applyType is ignored.
                // An unknown infoType leaves cursor null and returns an empty list.
                if (applyType == 1) {
                    sql = "select * from FriendNotify  where User_Id = ? and  infotype = ? and agreenType = ?  order by createTime desc";
                    cursor = dbHelper.query(sql, new String[]{String.valueOf(userId), String.valueOf(infoType),
                            String.valueOf(applyType)});
                } else {
                    sql = "select * from FriendNotify  where User_Id = ? and  infotype = ? and agreenType in (2, 3)  order by createTime desc";
                    cursor = dbHelper.query(sql, new String[]{String.valueOf(userId),
                            String.valueOf(infoType)});
                }
            } else if (infoType == EnumType.GroupNotifyType.NOTICE.value) {
                sql = "select * from FriendNotify  where User_Id = ? and  infotype = ?  order by createTime desc";
                cursor = dbHelper.query(sql, new String[]{String.valueOf(userId), String.valueOf(infoType)});
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The requested infoType is passed instead of each row's own value. They agree
                    // because every query above filters on infotype.
                    FriendCircleInfo info = cursorFind(cursor, infoType);
                    infoList.add(info);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return infoList;
    }

    public void deleteSelect(long userId, long id, int infoType) {
        String sql = "";
        // Same deletion as updateFriendNotifyByNotifyID. Here an unknown type skips execution, and
        // SQL errors are logged rather than thrown.
        if (infoType == EnumType.GroupNotifyType.APPLY.value) {
            sql = "delete from FriendNotify where applyID" + " = " + id + " and " + "User_Id= " + userId + " and " + "infotype = " + infoType;
        } else if (infoType == EnumType.GroupNotifyType.NOTICE.value) {
            sql = "delete from FriendNotify where noticeID" + " = " + id + " and " + "User_Id= " + userId + " and " + "infotype = " + infoType;
        }
        try {
            if (!TextUtils.isEmpty(sql))
                dbHelper.execute(sql);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteAll(long userId) {
        // Removes every reminder of the user, of both types.
        String sql = "delete from FriendNotify where  User_Id= " + userId;
        dbHelper.execute(sql);
    }

    public void deleteAllThisType(long userId, int type) {
        String sql = "delete from FriendNotify where  User_Id= " + userId + " and " + "infotype = " + type;
        dbHelper.execute(sql);
    }

    /**
     * Splits on commas, trims each part, skips blanks and parses each part with Long.parseLong, so
     * " 12,7 ,," yields "12, 7". Text that is not a number throws NumberFormatException, which is
     * not caught by either caller. A null input returns the literal word null for use inside IN
     * lists.
     */
    private String toIdList(String ids) {
        if (ids == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (String part : ids.split(",")) {
            String value = part.trim();
            if (value.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(Long.parseLong(value));
        }
        return builder.toString();
    }

    /**
     * The cursor must already sit on a row. The common columns are always read; type-specific
     * fields stay at their defaults when infoType is neither APPLY nor NOTICE.
     */
    private FriendCircleInfo cursorFind(Cursor cursor, int infoType) {
        FriendCircleInfo info = new FriendCircleInfo();
        info.setCreateTime(cursor.getLong(cursor.getColumnIndex("createTime")));
        info.setGroupID(cursor.getLong(cursor.getColumnIndex("groupID")));
        info.setGroupName(cursor.getString(cursor.getColumnIndex("groupName")));
        info.setGroupAvatar(cursor.getString(cursor.getColumnIndex("groupAvatar")));
        info.setInfoType(cursor.getInt(cursor.getColumnIndex("infotype")));

        if (infoType == EnumType.GroupNotifyType.APPLY.value) {
            info.setApplyID(cursor.getLong(cursor.getColumnIndex("applyID")));
            info.setInviteID(cursor.getLong(cursor.getColumnIndex("inviteID")));
            info.setInviteName(cursor.getString(cursor.getColumnIndex("inviteName")));
            info.setInviteNicheng(cursor.getString(cursor.getColumnIndex("inviteNicheng")));
            info.setInviteAvatar(cursor.getString(cursor.getColumnIndex("inviteAvatar")));
            info.setAgreenType(cursor.getInt(cursor.getColumnIndex("agreenType")));
        } else if (infoType == EnumType.GroupNotifyType.NOTICE.value) {
            info.setNoticeID(cursor.getLong(cursor.getColumnIndex("noticeID")));
            info.setActionID(cursor.getLong(cursor.getColumnIndex("actionID")));
            info.setActionName(cursor.getString(cursor.getColumnIndex("actionName")));
            info.setActionNicheng(cursor.getString(cursor.getColumnIndex("actionNicheng")));
            info.setActionAvatar(cursor.getString(cursor.getColumnIndex("actionAvatar")));
            info.setActionType(cursor.getInt(cursor.getColumnIndex("actionType")));
        }
        return info;
    }


    /**
     * Counts pending invitations: infotype 1 with agreenType 1. Both numbers are written into the
     * SQL, and the result is read through the "count" alias.
     */
    public int getUntreatedInvitation(long id) {
        int count = 0;
        String sql = "select count(*) AS count from FriendNotify where User_Id = ? and " +
                " infotype =1 " + "and agreenType=1;";
        Cursor cursor = null;
        try {
            cursor = dbHelper.query(sql, new String[]{String.valueOf(id)});
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex("count"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Pair with endTransaction in a finally block. In Android's SQLiteDatabase, ending without
     * setTransactionSuccessful rolls back every write since begin.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }
}
