/*
 * Shows the goods that points can be exchanged for, keeping a copy of the list in a local
 * database. Opening the screen shows a progress dialog and fetches the list from the server. A
 * successful reply is saved through BusinessService and then reloaded from the database into
 * exchangeList, while a thrown AppException shows its toast and falls back to the stored list.
 * Tapping an item opens WebviewShow for a result, and an OK result fetches the list again and
 * requests the user's settings. A separate method downloads goods images into a directory and
 * records their local paths.
 */
package com.dortarex.mixin.integral.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.AppClient;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.service.BusinessService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.FileUtils;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;
import com.dortarex.mixin.friend.utils.FriendGroupUtils;
import com.dortarex.mixin.integral.adapter.IntegralExchangeAdapter;
import com.dortarex.mixin.integral.bean.IntegralExchange;
import com.dortarex.mixin.integral.bean.IntegralExchangeList;
import com.dortarex.mixin.integral.db.IntegralExchangeDB;
import com.dortarex.mixin.integral.utils.WebviewShow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * *************************************************
 * 功       能:积分兑换界面<br>
 * *************************************************
 */
public class IntegralExchangeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * 积分流水更新数据
     **/
    private static final int INTEGRALDETAIL_DETAIL_REFRESH = 1;

    /**
     * 积分流水兑换
     **/
    private static final int INTEGRALDETAIL_DETAIL_EXCHANGE = 2;
    /**
     * 返回按钮
     **/
    private Button btn_back = null;
    /**
     * ListView
     **/
    private ListView listView = null;
    private TextView title = null;
    /**
     * 进度条
     **/
    private Dialog mDialog = null;
    /**
     * 适配器
     **/
    private IntegralExchangeAdapter adapter = null;
    /**
     * 数据库操作
     */
    private IntegralExchangeDB db = null;
    /**
     * 用户ID
     */
    private long userId = 0l;
    /**
     * 积分列表集合
     */
    private List<IntegralExchange> exchangeList = new ArrayList<IntegralExchange>();
    /**
     * Created on the main thread, so every branch runs there: -1 shows the error and falls back to
     * stored data, 99 reloads the saved list, 100 only closes the dialog, and
     * INTEGRALDETAIL_DETAIL_REFRESH swaps in the list read from the database.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    if (msg.obj != null) {
                        ((AppException) msg.obj).makeToast(IntegralExchangeActivity.this);
                    }
                    getLocalData();
                    break;
                case INTEGRALDETAIL_DETAIL_REFRESH:
                    //开启手势密码
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    // A null result leaves the list and adapter unchanged; otherwise the list is
                    // refilled in place because the adapter holds this same exchangeList.
                    if (msg.obj != null) {
                        IntegralExchangeList newList = (IntegralExchangeList) msg.obj;
                        exchangeList.clear();
                        exchangeList.addAll(newList.getExchanges());
                        adapter.notifyDataSetChanged();
                    }

                    break;
                // The message from a successful fetch also carries the list, but the screen is
                // filled from the database copy instead.
                case 99:
                    //开启手势密码
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    getLocalData();
                    break;
                case 100:
                    //开启手势密码
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.integra_exchange_listview);
        // db and userId are set before initData starts the fetch that needs them.
        db = new IntegralExchangeDB(ac);
        userId = ac.getLoginUserId();
        initView();
        initData();
        AppManager.getAppManager().addActivity(this);
    }

    /**
     * Method: initView
     * @see: 初始化视图
     */
    private void initView() {
        btn_back = (Button) findViewById(R.id.btn_back_btn);
        title = (TextView) findViewById(R.id.tv_title_prompt);
        listView = (ListView) findViewById(R.id.lv_integral_exchange_listview);
        adapter = new IntegralExchangeAdapter(ac, exchangeList);
        listView.setAdapter(adapter);
        title.setText(getString(R.string.integral_exchange_integral_btn));
        btn_back.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Method: initData
     * @see: 加载数据
     */
    private void initData() {
        getRemoteData();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back_btn:
                this.finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v,
                            int position, long arg3) {
        // position indexes exchangeList directly because this list has no header view; the item's
        // id, link and name go to WebviewShow as goodsId, webUrl and title, and the request code
        // brings the result back to onActivityResult.
        if (exchangeList != null && exchangeList.size() > 0) {
            IntegralExchange exchange = exchangeList.get(position);
            String linkUrl = exchange.getLink();
            String linkTitle = exchange.getName();
            Bundle bundle = new Bundle();
            bundle.putLong("goodsId", exchange.getId());
            bundle.putString("webUrl", linkUrl);
            bundle.putString("title", linkTitle);

            Intent intent = new Intent(this, WebviewShow.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, INTEGRALDETAIL_DETAIL_EXCHANGE);
        }
    }

    /**
     * Method: getRemoteData
     * @see: 获取远程服务器数据
     */
    private void getRemoteData() {
        // This is the dialog that each handler branch dismisses.
        mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
        mDialog.show();
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    // The shop list is requested with null parameters.
                    IntegralExchangeList list = BusinessClient
                            .getBusinessClient().getIntegralShop(ac, null);
                    if (list.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {
                        BusinessService.getBusinessService(ac).saveIntegralExchange_All(list, userId);
                        msg.what = 99;
                        msg.obj = list;
                    } else {
                        msg.what = 100;
                        msg.obj = list.getErrorMsg();
                    }
                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                // The reply is sent on failure too, so the handler can close the dialog.
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Method: getLocalData 获取本地数据
     */
    private void getLocalData() {
        // Reads the stored list on a pool thread and posts it as INTEGRALDETAIL_DETAIL_REFRESH.
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                IntegralExchangeList detailList = db.getIntegralExchangeList(userId);
                msg.what = INTEGRALDETAIL_DETAIL_REFRESH;
                msg.obj = detailList;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Method: getGoodsImg 获取物品icon
     *
     * @param exchangeList
     */
    public void getGoodsImg(IntegralExchangeList exchangeList) {

    }


    /**
     * Method: getGoodsImg
     *
     * @param list
     * @param dir
     * @see: 获取图片并保存sd卡
     */
    public void getGoodsImg(final IntegralExchangeList list, final String dir) {
        // Works on a pool thread over each goods entry: if an image is already saved under its
        // derived path, only that path is written to the database; otherwise the directory is
        // created when missing and the image is downloaded, which also records the path.
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                if (list != null) {
                    List<IntegralExchange> exchanges = list.getExchanges();
                    if (exchanges != null && exchanges.size() > 0) {
                        for (IntegralExchange exchange : exchanges) {
                            String fileName = FileUtils.getFileName(exchange.getPicture());
                            //文件名中的?替换为-，避免 image/xx/2.jpg?tt=ww 形式的地址
                            String filePath = dir + fileName.replace("?", "-") + ".jpg";
                            File file = new File(filePath);
                            if (!file.exists()) {
                                File fileDir = new File(dir);
                                if (fileDir.exists()) {
                                    File[] files = fileDir.listFiles();
                                    if (files != null && files.length > 0) {
                                        for (int i = 0; i < files.length; i++) {
                                            int len1 = filePath.lastIndexOf("-t=");
                                            if (len1 != -1) {
                                                String tmp_path = filePath.substring(0, len1);
                                                File sameImg = new File(tmp_path);
                                                if (sameImg.exists()) {
                                                    file.delete();
                                                }
                                                downloadImageFIle(exchange, dir);
                                            } else {
                                                downloadImageFIle(exchange, dir);
                                            }
                                        }
                                    } else {
                                        downloadImageFIle(exchange, dir);
                                    }
                                } else {
                                    fileDir.mkdirs();
                                    downloadImageFIle(exchange, dir);
                                }
                            } else {
                                db.updateGroupImg(userId, exchange.getId(), filePath);
                            }
                        }
                    }
                }
            }
        });
    }

    public void downloadImageFIle(final IntegralExchange exchange, final String dir) {
        try {
            // getNetFile runs on the caller's thread and returns the local path saved for this
            // goods id; on AppException the trace is printed and the database is not updated.
            String localPath = AppClient.getNetFile(exchange.getPicture(), dir, 1);
            db.updateGroupImg(userId, exchange.getId(), localPath);
        } catch (AppException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for INTEGRALDETAIL_DETAIL_EXCHANGE fetches the goods list again and
        // asks for the settings.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case INTEGRALDETAIL_DETAIL_EXCHANGE:
                    getRemoteData();
                    getSettingMenber();
                    break;
            }
        }
    }

    private void getSettingMenber() {
        // Both callbacks are empty, so the settings request's outcome does not change this screen.
        FriendGroupUtils.getInstance().getSettingInfo(userId, new FriendGroupUtils.IGetValue() {
            @Override
            public void complete() {

            }

            @Override
            public void getError(String ex) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
