/*
 * Holds one shared GroupMessageDb and runs friend-circle chat deletions on a cached thread pool,
 * so callers return before the database work finishes. Both methods pass their arguments straight
 * to the database and report no result or completion.
 */
package com.dortarex.mixin.friend.utils;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.db.GroupMessageDb;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

public class CleanFriendCircleChat {
    private static CleanFriendCircleChat instance = null;
    private GroupMessageDb gmDb = null;
    private AppContext ac = null;

    private CleanFriendCircleChat(AppContext ac) {
        this.ac = ac;
        gmDb = new GroupMessageDb(ac);
    }

    /**
     * The first call builds the instance from its context. Later calls return that same instance
     * and ignore the context they pass.
     */
    public static CleanFriendCircleChat getInstance(AppContext ac) {

        if (instance == null) {
            instance = new CleanFriendCircleChat(ac);
        }
        return instance;
    }

    // delete all friendcircle mess when group not exist
    public void deleteAllGrouIDNotExist(final long userid, final String groupList,
                                        final int enumTypeFlag) {
        // The delete runs asynchronously, so a read made right after this returns may still see
        // the rows.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                gmDb.deleteAllGrouIDNotExist(userid, groupList, enumTypeFlag);
            }
        });
    }

    // delete all friendcircle mess by groupId
    public void deleteAllGrouIDNotExist(final long userid, final long groupid, final int enumTypeFlag) {
        // This overload shares the name but takes a single group id, and it calls
        // deleteChatByGroupId instead of the group-list delete.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                gmDb.deleteChatByGroupId(userid, groupid, enumTypeFlag);
            }
        });
    }

}
