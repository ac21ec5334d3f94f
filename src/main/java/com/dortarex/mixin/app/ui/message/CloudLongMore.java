/*
 * Shows a cloud-file offer, lets the user accept or decline it, and returns the choice to the
 * caller. The intent supplies the message and the display text, and onResume fills the view. When
 * no message came, onResume greys out and disables the accept and decline buttons. A button press
 * runs moveCloudFile on a pooled thread, which sends the choice to the server, writes the new
 * status into the local message store and into the shared messageBean, then posts to the handler.
 * The handler runs on the main thread, where it shows and hides the progress dialog. After the
 * reply it either finishes with the choice as the result, or shows the error as a toast and
 * finishes without a result.
 */
package com.dortarex.mixin.app.ui.message;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppContext;
import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.MessageBean;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.MessageService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.LogUtil;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;

public class CloudLongMore extends BaseActivity implements View.OnClickListener {

    private TextView tv_agree;
    private TextView tv_disagree;
    private TextView tv_cancel;
    private Dialog mDialog = null;
    private AppContext ac = null;
    private TextView tv_content;
    private String content = "";
    private MessageBean messageBean = null;
    /**
     * Choice codes; agree and disagree are also sent to the server as acceptType and handed back
     * to the caller under the "chiose" extra.
     */
    private final int cancel = 0;
    private final int agree = 1;
    private final int disagree = 2;
    /**
     * What codes for the messages the worker thread posts to the handler.
     */
    private final int MOVE_SUCCESS = 1000;
    private final int MOVE_FAILED = 1001;
    private final int CREATE_DIALOG = 1002;
    private final int DESTORY_DIALOG = 1003;
    private final int MOVE_FAILED_NOT_FILE = 1303;
    private final int MOVE_FAILED_TRAN = 1304;
    private final int MOVE_FILE_DELETED = 1704;
    private final int CLOUD_FREE_FALIED = 1703;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_message_long_more);
        init();
        getIntentData();
        // 将Activity添加到Activity管理器中
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, after onCreate has read the intent, so content and messageBean are
        // already set here; a blank content leaves the layout's own text in place.
        initData();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_message_cloud_agree:
                // messageBean is read without a null check; initData disables this button and the
                // decline button when no message was passed in.
                moveCloudFile(agree, messageBean.getClientMsgId());
                break;
            case R.id.tv_message_cloud_disagree:
                moveCloudFile(disagree, messageBean.getClientMsgId());
                break;
            case R.id.tv_message_cloud_cancel:
                finalActivity(cancel);
                break;
            default:
                break;
        }
    }

    /**
     * Leaves messageBean null and content empty when the matching extras are absent.
     */
    private void getIntentData() {
        Intent data = getIntent();
        if (data.hasExtra("message")) {
            messageBean = (MessageBean) data.getSerializableExtra("message");
        }
        if (data.hasExtra("content")) {
            content = data.getStringExtra("content");
        }
    }

    private void init() {
        ac = AppContext.getApplication();
        tv_content = (TextView) findViewById(R.id.tv_message_cloud_content);
        tv_agree = (TextView) findViewById(R.id.tv_message_cloud_agree);
        tv_disagree = (TextView) findViewById(R.id.tv_message_cloud_disagree);
        tv_cancel = (TextView) findViewById(R.id.tv_message_cloud_cancel);
        tv_agree.setOnClickListener(this);
        tv_disagree.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
    }

    private void initData() {
        if (!TextUtils.isEmpty(content)) {
            tv_content.setText(content);
        }
        // Without a message there is no id to send, so both server actions are disabled and greyed
        // out.
        if (messageBean == null) {
            tv_agree.setEnabled(false);
            tv_disagree.setEnabled(false);
            tv_agree.setTextColor(Color.GRAY);
            tv_disagree.setTextColor(Color.GRAY);
        }
    }

    /**
     * A cancel sets no result here, so the caller gets the last result set, by default
     * RESULT_CANCELED. Agree or disagree return RESULT_OK with the choice and the message, whose
     * send status the worker has already updated.
     */
    private void finalActivity(int value) {
        if (value != cancel) {
            Intent data = new Intent();
            data.putExtra("chiose", value);
            if (messageBean != null) {
                data.putExtra("message", messageBean);
            }
            setResult(RESULT_OK, data);
        }
        defaultFinish();
    }

    private void moveCloudFile(final int value, final String msgID) {
        ThreadPoolManager.setThreadToCachePool(new Runnable() {

            public void run() {
                String resultStr = "";
                // Posted first so the progress dialog is up while the request blocks this worker
                // thread.
                handler.sendEmptyMessage(CREATE_DIALOG);
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("msgID", msgID);
                    params.put("acceptType", value);
                    Result result = BusinessClient.getBusinessClient().moveCloudFileToMyCloud(ac, params);
                    String key = result.getErrorCode();
                    if (key != null) {
                        LogUtil.i("CloudLongMore", "key: " + key);
                        if (key.equals(UIConfig.JSON_SUCCESS_CODE)) {
                            String status = "";
                            if (value == agree) {
                                status = EnumType.SendStatus.CLOUD_FILE_ALREAD_ACCEPT.value;
                            } else {
                                status = EnumType.SendStatus.CLOUD_FILE_REFUSED_ACCEPT.value;
                            }
                            // Only an accepted offer reads a "type" from the result value. A type
                            // of 0 stores the accepted status and a type of 1 stores PROCESSING.
                            // Any other type, or a missing one, throws and ends as the generic
                            // failure text.
                            if (value == agree) {
                                @SuppressWarnings("unchecked")
                                Map<?, ?> typeObj = (Map<?, ?>) result.getValue();
                                if (typeObj.get("type") == null) {
                                    throw new Exception();
                                }
                                // The number is expected as a Double; a value of another type
                                // makes the cast throw, and the general catch turns that into the
                                // failure text.
                                double typeValue = (Double) typeObj.get("type");
                                if (typeValue == 0) {
                                    // Status and read status get the same value, and messageBean
                                    // is updated too so the caller receives the new status in the
                                    // result.
                                    MessageService.getMessageService(ac).updateMessageStatus(msgID, status);
                                    MessageService.getMessageService(ac).updateMessageReadStatus(msgID, status);
                                    messageBean.setSendStatus(status);
                                } else if (typeValue == 1) {
                                    MessageService.getMessageService(ac).updateMessageStatus(msgID,
                                            EnumType.SendStatus.PROCESSING.value);
                                    MessageService.getMessageService(ac).updateMessageReadStatus(msgID,
                                            EnumType.SendStatus.PROCESSING.value);
                                    messageBean.setSendStatus(EnumType.SendStatus.PROCESSING.value);
                                } else {
                                    throw new Exception();
                                }
                            } else {
                                MessageService.getMessageService(ac).updateMessageStatus(msgID, status);
                                MessageService.getMessageService(ac).updateMessageReadStatus(msgID, status);
                                messageBean.setSendStatus(status);
                            }
                        } else if (key.equals(MOVE_FAILED_TRAN) || key.equals(MOVE_FAILED_NOT_FILE)
                                || key.equals(MOVE_FILE_DELETED) || key.equals(CLOUD_FREE_FALIED)) {
                            // A non-success code passes the server's error message on through
                            // resultStr.
                            resultStr = result.getErrorMsg();
                        } else {
                            resultStr = result.getErrorMsg();
                        }
                    } else {
                        // A reply with no error code gets a local message naming the attempted
                        // action: for agree, the agree text followed by the exception text.
                        if (value == agree) {
                            resultStr = getString(R.string.chat_cloud_file_onclick_agree)
                                    + getString(R.string.chat_cloud_file_exception);
                        } else {
                            resultStr = getString(R.string.chat_cloud_file_onclick_disagree)
                                    + getString(R.string.chat_cloud_file_exception);
                        }
                    }
                } catch (AppException e) {
                    e.printStackTrace();
                    resultStr = getString(R.string.chat_cloud_file_exception);
                } catch (Exception e) {
                    e.printStackTrace();
                    resultStr = getString(R.string.chat_cloud_file_exception);
                } finally {
                    // Dismissal is posted before the outcome and the handler runs them in that
                    // order, so the dialog is gone before the activity finishes. A non-empty
                    // resultStr means failure; otherwise the choice is passed on as MOVE_SUCCESS.
                    handler.sendEmptyMessage(DESTORY_DIALOG);
                    if (!TextUtils.isEmpty(resultStr)) {
                        handler.obtainMessage(MOVE_FAILED, resultStr).sendToTarget();
                    } else {
                        handler.obtainMessage(MOVE_SUCCESS, value).sendToTarget();
                    }
                }
            }
        });

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that no view consumes closes the screen as a cancel.
        finalActivity(cancel);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here so that it closes the screen as a cancel through
            // finalActivity.
            finalActivity(cancel);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Built during construction on the main thread, so its messages run there and may touch views
     * and finish the activity.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MOVE_SUCCESS:
                    // msg.obj carries the boxed choice, 1 for agree or 2 for disagree.
                    int value = (Integer) msg.obj;
                    finalActivity(value);
                    break;
                case MOVE_FAILED:
                    Toast.makeText(ac, String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
                    finalActivity(cancel);
                    break;
                case CREATE_DIALOG:
                    // The null check keeps a second request from stacking another dialog;
                    // DESTORY_DIALOG clears the field so the next request can create a new one.
                    if (mDialog == null) {
                        mDialog = UIHelper.createProgressBarDialog(CloudLongMore.this,
                                getString(R.string.dialog_loading));
                        mDialog.show();
                    }
                    break;
                case DESTORY_DIALOG:
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    break;
            }
        }
    };
}
