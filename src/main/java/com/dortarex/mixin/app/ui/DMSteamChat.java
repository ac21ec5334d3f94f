/*
 * Shows the logged-in user's stored system notices in a list and opens a tapped notice's link in a
 * web view screen. onCreate runs three steps in order: Init creates the database helper, the
 * adapter and the view references; InitView attaches the listeners and the adapter; InitData loads
 * notices into the shared list the adapter wraps. On each resume the activity sets the current
 * chat id and starts the polling service.
 */
package com.dortarex.mixin.app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.adapter.DMSTreamAdapter;
import com.dortarex.mixin.app.bean.SystemNoticeBean;
import com.dortarex.mixin.app.db.SystemNoticeDb;
import com.dortarex.mixin.app.ui.base.BaseActivityMessage;
import com.dortarex.mixin.app.ui.service.PollingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DMSteamChat extends BaseActivityMessage {


    private ListView chat_dms_list;
    private DMSTreamAdapter adapter;
    private Context mContext;
    private TextView tv_title_promtp;
    private Button btn_back_btn;
    private SystemNoticeDb noticeDb;
    private long userId = 0;
    /**
     * The adapter holds this same list object, so InitData refills it in place rather than
     * replacing it.
     */
    private List<SystemNoticeBean> listBean;
    private String noticeID;

    @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dmstreamchat);
        AppManager.getAppManager().addActivity(this);
        this.mContext = this;
        // The list must exist before Init builds the adapter on it.
        listBean = new ArrayList<SystemNoticeBean>();
        userId = ac.getLoginUserId();
        // Init must run first because InitView and InitData use the views, adapter and database
        // helper it assigns.
        Init();
        InitView();
        InitData();
    }


    private void Init() {
        noticeDb = new SystemNoticeDb(ac);
        adapter = new DMSTreamAdapter(this, listBean);
        chat_dms_list = (ListView) findViewById(R.id.chat_dms_list);
        btn_back_btn = (Button) findViewById(R.id.btn_back_btn);
        tv_title_promtp = (TextView) findViewById(R.id.tv_title_prompt);
    }

    private void InitView() {
        adapter.setOnclickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    if (map != null) {
                        Intent intent = new Intent(DMSteamChat.this, ShowWebView_.class);
                        intent.putExtra("webUrl", (String) map.get("linkUrl"));
                        intent.putExtra("title", (String) map.get("title"));
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, mContext.getString(R.string.open_the_browse_failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
        tv_title_promtp.setText(mContext.getString(R.string.mixin_team));
        chat_dms_list.setAdapter(adapter);
        btn_back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void InitData() {
        // Only the user id is passed, so the query is filtered by user alone.
        List<SystemNoticeBean> list = noticeDb.getSystemNoticByUserIDAndNoticeID(userId);
        listBean.clear();
        listBean.addAll(list);
        // Without this call the list view would keep showing the rows it had before the refill.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The id is the login user id followed by "_-1", so user 42 gives "42_-1".
        ac.setCurrentChatId(ac.getLoginUserId() + "_-1");
        PollingUtils.startPollService(ac);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
