/*
 * Checks a server reply for two account-level error codes and reacts at app level before the
 * caller handles the reply. checkResult parses the JSON, reads errCode and compares it with
 * UIConfig.TOKEN_IS_EXPIRED and UIConfig.FORCED_UPDATE_CODE. For either code it opens
 * MsgPromptDialog, unless that dialog is already the top activity.
 */
package com.dortarex.mixin.app.bean;

import android.content.Intent;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.ui.MsgPromptDialog;
import com.dortarex.mixin.app.ui.service.PollingUtils;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.WindowUtils;
import com.dortarex.mixin.clound.Util.UpDownloadManager;

import java.util.Map;

public class BeanUtil {
    
    /**
     *
     * 方法描述：检查服务器端返回的错误码，1003：帐号异常需重新登录，1009：强制版本更新
     */
    public static String checkResult(AppContext ac, String result) {
        // When parsing yields null, no code is checked and result is returned exactly as passed
        // in.
        Map<?, ?> resultMap = JsonUtil.json2Map(result);
        if (resultMap != null) {
            String code = (String) resultMap.get("errCode");
            if (UIConfig.TOKEN_IS_EXPIRED.equals(code)) {
                if (WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
                    // With the prompt already on top, the reply is blanked so the caller has
                    // nothing to act on and no second dialog is stacked.
                    result = "";
                } else {
                    // Cleanup runs only for a logged-in session: transfers, polling and the
                    // lock-screen switch are shut down, then the dialog starts, and logout comes
                    // last.
                    if (ac.isLogin()) {
                        UpDownloadManager.cleanManager();
                        PollingUtils.stopPollingService(ac);
                        ac.setLockScreenSwitch(EnumType.SwitchStatus.CLOSE.value);
                        Intent dialog = new Intent(ac, MsgPromptDialog.class);
                        dialog.putExtra("type", MsgPromptDialog.FORCED_EXIT_APP_TYPE);
                        dialog.putExtra("title", ac.getString(R.string.dialog_title));
                        dialog.putExtra("content", ac.getString(R.string.client_account_error_please_relogin));
                        // ac is not shown to be an Activity, so NEW_TASK is needed to start one
                        // from it; CLEAR_TASK also empties the task, leaving the dialog as its
                        // only activity.
                        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        ac.startActivity(dialog);
                        ac.logout();
                    }
                }
            } else if (UIConfig.FORCED_UPDATE_CODE.equals(code)) {
                // Polling stops even when the dialog is already showing; only the dialog launch is
                // guarded.
                PollingUtils.stopPollingService(ac);
                if (!WindowUtils.isTopActivity(ac, MsgPromptDialog.class)) {
                    Intent dialog = new Intent(ac, MsgPromptDialog.class);
                    dialog.putExtra("type", MsgPromptDialog.FORCED_UPDATE_TYPE);
                    dialog.putExtra("title", ac.getString(R.string.version_update));
                    dialog.putExtra("content", ac.getString(R.string.system_forced_update_content));
                    dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ac.startActivity(dialog);
                }
            }
        }
        // Returned unchanged in every case except the blanked token-expired one.
        return result;
    }
}
