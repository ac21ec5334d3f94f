/*
 * Asks the server for a group's friend-circle storage figures and reports through callbacks
 * whether needSpace fits. The request runs on the calling thread. On success it calls spaceDetail,
 * then either spaceEnough or spaceNotEnough. A missing group calls groupNotExist and an
 * AppException calls netNotExist. Other error codes or empty JSON call no callback.
 */
package com.dortarex.mixin.friend.utils;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class FriendCircleSpace {
    public interface FriendSpaceInterface {
        void netNotExist();

        void groupNotExist();

        void spaceDetail(long used, long total);

        void spaceEnough();

        void spaceNotEnough();
    }

    // decide space is enough or not
    public static void isFriendSpaceEnough(final long needSpace,
                                                 final long groupId, AppContext ac, final FriendSpaceInterface friendSpace) {
        // The server identifies the group by the "groupID" key.
        Map<String, Object> params_s = new HashMap<>();
        params_s.put("groupID", groupId);
        try {
            Result result = BusinessClient.getBusinessClient()
                    .getFriendCircleSpace(ac, params_s);
            String key = result.getErrorCode();
            if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                String json = JsonUtil.object2Json(result.getValue());
                if (StringUtils.isNotEmpty(json)) {
                    Map<String, Object> dataMap = JsonUtil.json2Map(json);
                    long used = 0;
                    long total = 0;
                    if (dataMap.get("used") != null) {
                        // The cast assumes json2Map returns numbers as Double. Fractions are
                        // truncated and a missing key leaves 0.
                        double used_tmp = (Double) dataMap.get("used");
                        used = (long) used_tmp;
                    }
                    if (dataMap.get("total") != null) {
                        double used_tmp = (Double) dataMap.get("total");
                        total = (long) used_tmp;
                    }
                    friendSpace.spaceDetail(used, total);
                    // The test is strict. Example: total 1000, used 400 and need 600 gives 600 >
                    // 600, which is false, so spaceNotEnough is called.
                    if ((total - used) > needSpace) {
                        friendSpace.spaceEnough();
                    } else {
                        friendSpace.spaceNotEnough();
                    }
                }
            } else if (key.equals(UIConfig.FRIEND_CIRCLE_HAS_ISNOT_EXISTRING)) {
                friendSpace.groupNotExist();
            }

        } catch (AppException e) {
            friendSpace.netNotExist();
        }

    }

}
