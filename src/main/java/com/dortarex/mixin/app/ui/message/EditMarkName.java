/*
 * Edits the mark name of one contact and sends it to the server. The intent supplies the current
 * mark name and the contact id. The text field is capped by a weighted length in which ASCII
 * characters count half, and a counter shows how much is left. Saving trims the text and runs
 * gotoEditMarkName on a background thread, which reports each stage through handleMarkName on the
 * UI thread: dialog shown, then success, server error or exception. On success the name is saved
 * locally for the logged-in user and returned to the caller.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.edit_mark_name)
public class EditMarkName extends BaseActivity {
    private final String TAG = "EditMarkName";

    @ViewById(R.id.btn_back_btn)
    Button backBt;

    @ViewById(R.id.tv_title_prompt)
    TextView titleTv;

    @ViewById(R.id.et_contact_details_mark_name)
    EditText markNameEt;

    @ViewById(R.id.tv_contact_details_mark_name_count)
    TextView countTv;

    private static final int MAX_COUNT = UIConfig.MAX_MARK_NAME_LENGTH;

    private Dialog mDialog = null;
    private String markName = "";
    /**
     * Stays 0 when the intent has no contactId extra.
     */
    private long contactId;

    @AfterViews
    void init() {
        titleTv.setText(R.string.contact_details_mark_name_title);
        Intent data = getIntent();
        if (data.hasExtra("markName")) {
            markName = data.getStringExtra("markName");
        }
        if (data.hasExtra("contactId")) {
            contactId = data.getLongExtra("contactId", 0);
        }
        if (!TextUtils.isEmpty(markName)) {
            markNameEt.setText(markName);
        }
        // Puts the cursor after the preloaded text. The watcher is attached only afterwards, so
        // loading the text never triggers trimming.
        markNameEt.setSelection(markNameEt.length());
        setLeftCount();
        markNameEt.addTextChangedListener(textWatcher);
        AppManager.getAppManager().addActivity(this);
    }

    @Click({ R.id.btn_back_btn, R.id.bt_contact_details_update_bt })
    void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back_btn:
            finish();
            break;

        case R.id.bt_contact_details_update_bt:
            checkParams();
            break;

        default:
            break;
        }
    }

    private void checkParams() {
        markName = markNameEt.getText().toString().trim();
        gotoEditMarkName();

    }

    @Background
    protected void gotoEditMarkName() {
        // These Message objects only carry a stage code and a payload to handleMarkName; none is
        // sent through a Handler. Code 1 shows the progress dialog before the request starts.
        Message msg = Message.obtain();
        msg.what = 1;
        handleMarkName(msg);
        msg = Message.obtain();
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("contactID", contactId);
            params.put("mark", markName);
            Result result = BusinessClient.getBusinessClient().editMarkName(ac, params);
            String key = result.getErrorCode();
            if (key != null) {
                // Success stores the mark name locally before the UI reports it; any other
                // non-null code passes the server's message on as code 100.
                if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                    BusinessService.getBusinessService(ac).saveMarkName(ac.getLoginUserId(), contactId, markName);
                    msg.what = 99;
                    handleMarkName(msg);
                } else {
                    msg.what = 100;
                    msg.obj = result.getErrorMsg();
                    handleMarkName(msg);
                }
            }
        } catch (AppException e) {
            LogUtil.e(TAG, e.toString());
            msg.what = -1;
            msg.obj = e;
            handleMarkName(msg);
        }
    }

    @UiThread
    protected void handleMarkName(Message msg) {
        // Codes: 1 shows the dialog, 99 is success, 100 is a server error carrying its message,
        // and -1 is an AppException that shows its own toast.
        switch (msg.what) {
        case -1:
            if (mDialog != null) {
                mDialog.dismiss();
            }
            try {
                ((AppException) msg.obj).makeToast(this);
            } catch (Exception e) {
                LogUtil.e(TAG, e.toString());
            }
            break;
        case 1:
            mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
            mDialog.show();
            break;
        case 99:
            if (mDialog != null) {
                mDialog.dismiss();
            }
            showShortToast(R.string.contact_details_mark_name_success);
            Intent intent = new Intent();
            intent.putExtra("markName", markName);
            setResult(RESULT_OK, intent);
            // The trimmed name goes back to the caller under the same "markName" key it arrived
            // with.
            finish();
            UIHelper.startRefreshChatList(ac);
            break;
        case 100:
            if (mDialog != null) {
                mDialog.dismiss();
            }
            showShortToast((String) msg.obj);
            break;
        default:
            break;
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            editStart = markNameEt.getSelectionStart();
            editEnd = markNameEt.getSelectionEnd();
            // The watcher removes itself while it edits s, so the deletions below do not call it
            // again.
            markNameEt.removeTextChangedListener(textWatcher);
            // Deletes the character before the cursor one at a time until the weighted length fits
            // or the cursor reaches the start, so the most recently typed or pasted text is cut
            // first.
            while (calculateLength(s.toString()) > MAX_COUNT && editStart > 0) {
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }
            markNameEt.setSelection(editStart);
            markNameEt.addTextChangedListener(textWatcher);

            setLeftCount();
        }
    };

    private void setLeftCount() {

        // Shows the remaining weighted count, MAX_COUNT minus the current weighted length.
        countTv.setText(String.valueOf((MAX_COUNT - getInputCount())));
    }

    private long getInputCount() {
        return calculateLength(markNameEt.getText().toString());
    }

    /**
     * Characters with codes 1 to 126 count as half and every other character as one, and the sum
     * is rounded half up. For example, "ab中" is 0.5 + 0.5 + 1 = 2, and "abc" is 1.5, which rounds
     * to 2.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int tmp = c.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return Math.round(len);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
