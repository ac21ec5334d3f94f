/*
 * Shows a web page whose address and title come from the launching Intent, with a back button and
 * an exchange button for one goods item. onCreate binds the views, configures the WebView, loads
 * the page, and then reads goodsId. Pressing exchange shows a progress dialog and runs the
 * IntegralExchange request on a pooled thread. The worker turns the result's error code into a
 * Message. The main-thread handler then closes the dialog and shows a toast; on success it also
 * returns RESULT_OK and finishes.
 */
package com.dortarex.mixin.integral.utils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.AppException;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.Result;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.config.UIHelper;
import com.dortarex.mixin.app.net.BusinessClient;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.widget.NumberProgressBar;
import com.dortarex.mixin.clound.Util.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述：商品兑换页面.
 */
public class WebviewShow extends BaseActivity implements View.OnClickListener {
    /**
     * Destroyed and set to null in onDestroy, so any code running after that must check it for
     * null.
     */
    private WebView webView = null;
    /** 容器. */
    private LinearLayout rootLayout = null;
    /** 地址. */
    private String webUrl = "";
    /** title. */
    private String title = "";
    /** 主标题. */
    private TextView titleTv;
    /** 返回. */
    private Button backBt;
    /** 兑换. */
    private Button exchangeBt;
    /** 进度条. */
    private NumberProgressBar progressBar;
    /** 进度提示框. */
    private Dialog mDialog = null;
    /** goodsId. */
    private long goodsId = 0;
    /**
     * Codes for the server error codes "1900", "1901" and "1902". Their values do not clash with
     * the other handler codes 99, 100 and -1.
     */
    private static final int GOODS_EXCHANGE_RESULT_1 = 1025;
    private static final int GOODS_EXCHANGE_RESULT_2 = 1026;
    private static final int GOODS_EXCHANGE_RESULT_3 = 1027;
    /** handler msg. */
    private final Handler handler = new Handler() {
        // Created with the no-argument Handler constructor during field setup, so it binds to the
        // thread that builds the activity. handleMessage therefore runs on the UI thread, where
        // dismissing the dialog and showing toasts are allowed.
        @SuppressWarnings("incomplete-switch")
        public void handleMessage(Message msg) {
            // Each what value is set in exchangeGoods. Every case that handles it dismisses the
            // dialog. All of them except -1 also reset the lock screen switch to OPEN.
            switch (msg.what) {
                case 99:// 兑换成功
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    ac.showToastShortCenter(getString(R.string.integral_goods_exchange_succ));
                    // Returning RESULT_OK before finish lets the caller know the exchange
                    // succeeded.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case 100:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    // Case 100 holds whatever error message the server returned for an
                    // unrecognised code.
                    if (msg.obj != null) {
                        ac.showToastShortCenter((String) msg.obj);
                    }
                    break;
                case GOODS_EXCHANGE_RESULT_1:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    ac.showToastShortCenter((String) msg.obj);
                    break;
                case GOODS_EXCHANGE_RESULT_2:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    ac.showToastShortCenter((String) msg.obj);
                    break;
                case GOODS_EXCHANGE_RESULT_3:
                    ac.setLockScreenSwitch(EnumType.SwitchStatus.OPEN.value);
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    ac.showToastShortCenter((String) msg.obj);
                    break;
                // An AppException thrown by the request ends up here. The exception builds its own
                // toast, and the lock screen switch is left untouched.
                case -1:
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                    if (msg.obj != null) {
                        ((AppException) msg.obj).makeToast(WebviewShow.this);
                    }
                    break;
            }
        };
    };

    /*
     * (non-Javadoc)
     * @see com.dortarex.mixin.app.ui.base.BaseActivity#onCreate(android.os
     * .Bundle)
     */
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initView must run first because it assigns webView. The settings are
        // applied before initData because initData starts loading the URL.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.integral_show_web_view);
        AppManager.getAppManager().addActivity(this);// 添加Activity到堆栈
        this.initView();
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY); // 滚动条风格，为0就是不给滚动条一点空间
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 设置使用够执行JS脚本
        webSettings.setAllowFileAccess(true);// 设置允许访问文件数据
        webSettings.setBuiltInZoomControls(false);// 设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDomStorageEnabled(true);// 设置是否开启本地DOMstorage
        this.initData();
        // Read only after the page starts loading; it is used only when exchange is clicked. It
        // defaults to 0 if the Intent has no "goodsId" extra.
        goodsId = getIntent().getLongExtra("goodsId", 0);
    }

    @Override
    public void onClick(View v) {
        // Only the back and exchange buttons get this listener, both in initView.
        switch (v.getId()) {
            case R.id.btn_back_btn:
                finish();
                break;
            case R.id.integral_exchange_btn:
                exchangeGoods();
                break;
            default:
                break;
        }
    }

    private void exchangeGoods() {
        // Each click creates and stores a new dialog. The mDialog field is how the handler finds
        // the dialog to dismiss.
        mDialog = UIHelper.createProgressBarDialog(this, getString(R.string.dialog_loading));
        mDialog.show();
        // The message is taken from the handler here, filled in by the worker thread, and then
        // sent, so each exchange attempt produces one message.
        final Message msg = handler.obtainMessage();
        ThreadPoolManager.setThreadToCachePool(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> params = new HashMap<String, Object>();
                    // The request sends the goods id under the key "sid".
                    params.put("sid", goodsId);
                    com.dortarex.mixin.app.bean.Result result = BusinessClient.getBusinessClient()
                            .IntegralExchange(ac, params);
                    // Example: error code "1901" sets what to 1026 and obj to the server's error
                    // message, and the handler shows that text as a toast. A success code leaves
                    // obj empty.
                    if (result.getErrorCode().equals(UIConfig.JSON_SUCCESS_CODE)) {// 兑换成功
                        msg.what = 99;
                    } else if (result.getErrorCode().equals("1900")) {// 余额不足
                        msg.what = GOODS_EXCHANGE_RESULT_1;
                        msg.obj = result.getErrorMsg();
                    } else if (result.getErrorCode().equals("1901")) {// 兑换超过限制
                        msg.what = GOODS_EXCHANGE_RESULT_2;
                        msg.obj = result.getErrorMsg();
                    } else if (result.getErrorCode().equals("1902")) {// 没有库存
                        msg.what = GOODS_EXCHANGE_RESULT_3;
                        msg.obj = result.getErrorMsg();
                    } else {
                        msg.what = 100;
                        msg.obj = result.getErrorMsg();
                    }
                } catch (AppException e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                // Sent after the try/catch, so the handler hears about both a server result and an
                // AppException.
                handler.sendMessage(msg);
            }
        });
    }

    /** 初始化ID. */
    private void initView() {
        webView = (WebView) findViewById(R.id.integral_wv_show_web_view);
        rootLayout = (LinearLayout) findViewById(R.id.integral_root);
        titleTv = (TextView) findViewById(R.id.tv_title_prompt);
        backBt = (Button) findViewById(R.id.btn_back_btn);
        exchangeBt = (Button) findViewById(R.id.integral_exchange_btn);
        progressBar = (NumberProgressBar) findViewById(R.id.integral_webview_progress);
        backBt.setOnClickListener(this);
        exchangeBt.setOnClickListener(this);
    }

    /** 初始化数据. */
    private void initData() {
        // If the extra is missing, webUrl stays an empty string. The title falls back to the app
        // name unless a "title" extra is given.
        if (getIntent().hasExtra("webUrl")) {
            webUrl = getIntent().getExtras().getString("webUrl");
        }
        title = getString(R.string.app_name);
        if (getIntent().hasExtra("title")) {
            title = getIntent().getExtras().getString("title");
        }
        titleTv.setText(title);
        // Must run after webUrl is filled in, since showData loads it straight away.
        showData();
    }

    /** 显示数据. */
    @SuppressLint("SetJavaScriptEnabled")
    private void showData() {
        // The load starts first, and the two clients are attached right after it in the same call.
        webView.loadUrl(webUrl);
        webView.setWebViewClient(new WebViewClient() {
            // Loading the URL in the same view and returning true keeps links inside this WebView
            // instead of handing them to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) { // 重写此方法表明點選網頁裡面的連結還是在當前的
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // The bar becomes visible only when a callback reports 0 and hides once progress
                // reaches 80. For example, 45 is drawn as 45, while 85 hides the bar. A later load
                // shows it again only if its progress starts from 0.
                if (newProgress == 0) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();

                if (newProgress >= 80) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The root's children are removed and the WebView is hidden and cleared before destroy,
        // and the field is then set to null. This runs once, because after that webView is null.
        if (webView != null) {
            rootLayout.removeAllViews();
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
