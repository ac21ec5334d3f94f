/*
 * Shows the current user's points-flow records from the local database in a list, under a header
 * that shows a total. Loading runs on a thread pool and reports back through the handler.
 * getLocalData reads the full list for the chosen showType, cuts a first page that grows with each
 * load, and posts it. The handler then swaps that page into detailList and the adapter.
 * getRemoteData saves server records into the database and then asks for a local reload. The
 * top-right popup switches showType between all, received and exchanged records and restarts
 * paging, while the refresh layout's load callback shows more.
 */
package com.dortarex.mixin.integral.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.net.NetworkHelper;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.widge.IntegraRefreshLayout;
import com.dortarex.mixin.integral.adapter.IntegralDetailAdapter;
import com.dortarex.mixin.integral.bean.IntegralDetail;
import com.dortarex.mixin.integral.bean.IntegralDetailList;
import com.dortarex.mixin.integral.bean.IntegralInfo;
import com.dortarex.mixin.integral.db.IntegralDetailDB;
import com.dortarex.mixin.integral.db.UserDataDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * *************************************************
 * 功       能:积分流水界面<br>
 * *************************************************
 */
public class IntegralDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 积分流水更新数据
     **/
    private static final int INTEGRALDETAIL_DETAIL_REFRESH = 1;
    /**
     * Toast 加载完成消息
     **/
    private static final int SOAST_DETAIL_REFRESH = 17;
    /**
     * 返回按钮
     **/
    private Button btn_back = null;
    /**
     * 右边按钮
     **/
    private Button btn_right = null;
    /**
     * 标题
     **/
    private TextView titleTv = null;
    /**
     * 积分名称
     **/
    private TextView integralName = null;
    /**
     * 进度条
     **/
    private Dialog mDialog = null;
    /**
     * 弹窗
     **/
    private PopupWindow window = null;
    /**
     * 右上角弹出窗口
     **/
    private View popupwindow_right = null;
    /**
     * 数据总数
     **/
    private int iCountTotal = 0;
    /**
     * 用户ID
     **/
    private long userId = 0l;
    /**
     * 积分流水DB操作
     **/
    private IntegralDetailDB db = null;
    /**
     * 积分流水全部适配器
     **/
    private IntegralDetailAdapter adapter = null;
    /**
     * 积分流水List集合
     **/
    private List<IntegralDetail> detailList = new ArrayList<IntegralDetail>();
    /**
     * listView
     **/
    private ListView listView = null;
    /**
     * head
     **/
    private View headView = null;
    /**
     * 积分现总额
     **/
    private TextView totalTv = null;
    /**
     * UserDataDB操作
     **/
    private UserDataDB inviteCodeDB = null;
    /**
     * 显示类型
     **/
    private static int showType = EnumType.InviteChangeType.DEFAULT.value;
    /**
     * 加载更多
     **/
    public IntegraRefreshLayout integraRefreshListView;
    /**
     * 当前详情总数
     **/
    private static int detailCount = 0;
    /**
     * Number of records the next local load shows from the start; a load that finds at least this
     * many records grows it by paging_count, and choosing a popup option resets it to
     * paging_count.
     */
    public int paging_later = 20;
    /**
     * Start index handed to the paging call; every assignment here sets it to 0, so each load
     * shows records from the first one.
     */
    public int paging_front = 0;
    /**
     * Step by which paging_later grows after a full page, and the value it is reset to when the
     * filter changes.
     */
    public int paging_count = 20;
    private static int Offerset = 0;
    /**
     * Created on the main thread, so every branch runs there; worker threads only fill and send
     * messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // -1 means the remote request threw an AppException: its own toast is shown, the
                // filter falls back to all records and the stored data is reloaded, so the list
                // still shows what is saved.
                case -1:
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    if (msg.obj != null) {
                        ((AppException) msg.obj).makeToast(IntegralDetailActivity.this);
                    }
                    showType = EnumType.InviteChangeType.DEFAULT.value;
                    getLocalData(showType);
                    break;
                // The header is set first: for all records it shows the user's stored total, and
                // for a filter it shows the database sum of that type with a matching label.
                case INTEGRALDETAIL_DETAIL_REFRESH:
                    if (showType == EnumType.InviteChangeType.DEFAULT.value) {
                        IntegralInfo info = inviteCodeDB.getInviteInfo(userId);
                        totalTv.setText("" + (int) info.getIntegralTotal());
                        integralName.setText(R.string.integral_current_total);
                    } else {
                        totalTv.setText("" + (int) db.getSumIntegral(userId, showType));
                        if (showType == EnumType.InviteChangeType.ASEC.value) {
                            integralName.setText(R.string.integral_detail_receiver_all);
                        } else if (showType == EnumType.InviteChangeType.DESC.value) {
                            integralName.setText(R.string.integral_detail_exchange_all);
                        }
                    }
                    // The list is cleared and refilled in place because the adapter was built on
                    // this same detailList object; a null or empty result leaves it empty.
                    IntegralDetailList newList = (IntegralDetailList) msg.obj;
                    detailList.clear();
                    if (newList != null && newList.getDetails().size() > 0) {
                        detailList.addAll(newList.getDetails());
                    }
                    adapter.notifyDataSetChanged();
                    break;
                // 99 means the server records were saved, so the list is reloaded for the current
                // filter to include them.
                case 99:
                    //开启手势密码
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    getLocalData(showType);
                    break;
                // 100 means the server answered with an error code; the list is not reloaded and
                // stays as it is.
                case 100:
                    //开启手势密码
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    break;
                // Posted by getLocalData when fewer records exist than the page asks for, so
                // nothing more remains; the 100 ms sleep blocks the main thread before the toast.
                case SOAST_DETAIL_REFRESH:
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(IntegralDetailActivity.this, R.string.integral_load_finish_toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.integral_detail_listview);
        // The user id and both databases must be ready before initView and initData, since
        // initData starts loads that read them.
        userId = ac.getLoginUserId();
        db = new IntegralDetailDB(ac);
        inviteCodeDB = new UserDataDB(ac);
        detailCount = getIntent().getIntExtra("count", 0);
        initView();
        initData();
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onResume() {
        // Uses the same total rule as the refresh message; the label is left as the last load set
        // it.
        super.onResume();
        //重写onResume方法    操作完积分界面 点击返回按钮 更新积分现总额
        if (showType == EnumType.InviteChangeType.DEFAULT.value) {
            IntegralInfo info = inviteCodeDB.getInviteInfo(userId);
            totalTv.setText("" + (int) info.getIntegralTotal());
        } else {
            totalTv.setText("" + (int) db.getSumIntegral(userId, showType));
        }
    }

    /**
     * Method: initView
     * @see:初始化视图
     */
    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back_btn);
        btn_right = (Button) findViewById(R.id.btn_right_bt);
        listView = (ListView) findViewById(R.id.lv_integral_detail_listview);
        titleTv = (TextView) findViewById(R.id.tv_title_prompt);
        // The header is inflated and added before setAdapter, which older Android versions require
        // for addHeaderView.
        initHeadView();
        listView.addHeaderView(headView);
        adapter = new IntegralDetailAdapter(ac, detailList);
        listView.setAdapter(adapter);
        titleTv.setText(getString(R.string.integral_detail_integral_btn));
        btn_right.setText(R.string.friend_notify_select);
        btn_right.setTextSize(14);
        btn_back.setOnClickListener(this);
        btn_right.setOnClickListener(this);

        integraRefreshListView = (IntegraRefreshLayout) findViewById(R.id.swipe_layout);
        integraRefreshListView.setEnabled(false);//设置不能下拉刷新
        // Each pull-up load waits 1500 ms, then reloads the current filter with the enlarged
        // paging_later and clears the loading state; the reload itself finishes later on the pool
        // thread.
        integraRefreshListView
                .setOnLoadListener(new IntegraRefreshLayout.OnLoadListener() {

                    @Override
                    public void onLoad() {
                        //设置延迟，体验更好的Loading
                        integraRefreshListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getLocalData(showType);
                                integraRefreshListView.setLoading(false);
                            }
                        }, 1500);
                    }
                });
    }

    /**
     * Method: initData
     * @see:数据加载
     */
    private void initData() {
        // With a network, stored records show at once and a remote fetch from lastId 0 follows,
        // whose success triggers a second local load; without one, only stored data is shown.
        if (NetworkHelper.isNetConnected(ac)) {
            getLocalData(showType);
            getRemoteData(0);
        } else {
            getLocalData(showType);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_btn:
                this.finish();
                break;
            case R.id.btn_right_bt:
                // A new popup is built on each tap, and its three options route back into this
                // same onClick.
                popupwindow_right = buildPopupWindow(v,
                        R.layout.integral_detail_popup);
                popupwindow_right.findViewById(
                        R.id.integral_receiver_popupwindow).setOnClickListener(this);
                popupwindow_right.findViewById(
                        R.id.integral_exchange_popupwindow).setOnClickListener(this);
                popupwindow_right.findViewById(
                        R.id.integral_detail_record_all_popupwindow).setOnClickListener(this);
                break;
            // Each option sets showType, returns paging to the first paging_count records,
            // reloads, and closes the popup held in window.
            case R.id.integral_receiver_popupwindow:
                showType = EnumType.InviteChangeType.ASEC.value;
                paging_front = 0;
                paging_later = paging_count;
                getLocalData(showType);
                window.dismiss();
                break;
            case R.id.integral_exchange_popupwindow:
                paging_front = 0;
                paging_later = paging_count;
                showType = EnumType.InviteChangeType.DESC.value;
                getLocalData(showType);
                window.dismiss();
                break;
            case R.id.integral_detail_record_all_popupwindow:
                paging_front = 0;
                paging_later = paging_count;
                showType = EnumType.InviteChangeType.DEFAULT.value;
                getLocalData(showType);
                window.dismiss();
                break;
        }
    }

    /**
     * Method: getRemoteData
     * @see:请求数据
     */
    private void getRemoteData(final long lastId) {
        // The message is taken on the calling thread and filled by the worker with 99, 100 or -1
        // before it is sent.
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    // Asks for 20 records of every type after lastId; showType is applied only
                    // when reading back from the database.
                    params.put("count", 20);
                    params.put("lastID", lastId);
                    params.put("type", EnumType.InviteDetailType.ALL.value);
                    IntegralDetailList list = BusinessClient
                            .getBusinessClient().getMyIntegralDetail(ac, params);
                    // Only a success code saves the records; any other code sends the server's
                    // error message with code 100.
                    if (list.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
                        BusinessService
                                .getBusinessService(ac)
                                .saveIntegralDetail_All(list, userId);
                        msg.what = 99;
                    } else {
                        msg.what = 100;
                        msg.obj = list.getErrorMsg();
                    }
                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Method: getLocalData 获取本地数据
     *
     * @param type 显示类型
     */
    public void getLocalData(final int type) {
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                // DEFAULT reads all of the user's records, while any other type reads only records
                // of that type.
                IntegralDetailList detailList = new IntegralDetailList();
                if (type == EnumType.InviteChangeType.DEFAULT.value) {
                    detailList = db
                            .getIntegralDetailList(userId);
                } else {
                    detailList = db.getIntegralRecordList(userId, type);
                }
                int detailList_size = detailList.getDetails().size();
                // Locking on the activity keeps the size check and the growth of paging_later
                // together when two loads overlap.
                synchronized (IntegralDetailActivity.this) {
                    // Example with 45 stored records and paging_later 20: 45 - 20 = 25, so 20 are
                    // shown and paging_later becomes 40; the next load shows 40 and sets 60; the
                    // next gets 45 - 60 < 0, shows all 45, posts the finished toast and leaves
                    // paging_later at 60.
                    int detailList_sizea = detailList_size - paging_later;
                    int pageing_count = 0;
                    if (detailList_sizea >= 0) {
                        pageing_count = paging_later;
                    } else {
                        pageing_count = detailList_size;
                        // Sent before the page message on the same handler, so the toast is
                        // handled first.
                        handler.sendEmptyMessage(SOAST_DETAIL_REFRESH);
                    }
                    // The full list goes in with paging_front and the computed count, and the
                    // returned list becomes the refresh message's object.
                    IntegralDetailList detailList_paging = BusinessService
                            .getBusinessService(ac).getIntegralDetail_Page(detailList, paging_front, pageing_count);
                    msg.what = INTEGRALDETAIL_DETAIL_REFRESH;
                    msg.obj = detailList_paging;
                    handler.sendMessage(msg);
                    // paging_later grows only after a full page, so once the end is reached later
                    // loads keep the same size and show the toast again.
                    if (detailList_sizea >= 0) {
                        paging_later += paging_count;
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Method: initHeadView
     * @see: 初始化头布局控件
     */
    private void initHeadView() {
        // Inflated with no parent so it can be added as a list header; its two text views are
        // updated by the refresh message and onResume.
        headView = LayoutInflater.from(this).inflate(R.layout.integral_detail_listview_headview, null);
        totalTv = (TextView) headView.findViewById(R.id.integral_current_total_tv);
        integralName = (TextView) headView.findViewById(R.id.integral_diff_name_tv);
    }

    /**
     * Method: buildPopupWindow 创建并显示右上角弹窗
     *
     * @param v 锚点视图
     * @param resource 弹窗布局
     * @return 弹窗内容视图
     */
    public View buildPopupWindow(View v, int resource) {
        //创建一个PopuWidow对象
        window = new PopupWindow(ac);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // The popup covers the whole screen and is focusable so it receives the touches, with the
        // color drawable filling the area behind the menu layout.
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        window.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        View view = getLayoutInflater().inflate(resource, null);
        window.setContentView(view);
        window.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xB0000000);
        window.setBackgroundDrawable(dw);
        // Anchored at the top right of the window holding v, offset 10 px across and 150 px down.
        window.showAtLocation(v, Gravity.TOP | Gravity.RIGHT, 10, 150);
        // Every touch is consumed; a release whose y lies below the top of popo_layout dismisses
        // the popup, and other touches do nothing.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int height = view.findViewById(R.id.popo_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y > height) {
                        window.dismiss();
                    }
                }
                return true;
            }
        });
        return view;
    }
}
