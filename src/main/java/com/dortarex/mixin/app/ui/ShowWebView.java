/*
 * Shows a web page inside the app, with a progress bar, a share button and a close button in the
 * title bar. AndroidAnnotations injects the views and then calls initView. That method reads the
 * URL and title from the Intent, starts loading, and sets up the WebView and title bar. The back
 * button and the system back key first step back through the page history, and close the screen
 * only when no history is left. onDestroy detaches and destroys the WebView.
 */
package com.dortarex.mixin.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.widget.NumberProgressBar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressLint("SetJavaScriptEnabled")
@EActivity(R.layout.show_web_view)
public class ShowWebView extends BaseActivity implements View.OnClickListener {

    @ViewById(R.id.tv_title_prompt)
    TextView titleTv;
    @ViewById(R.id.wv_show_web_view)
    WebView webView;
    @ViewById(R.id.btn_back_btn)
    Button btn_back;
    @ViewById(R.id.webview_progress)
    NumberProgressBar progressBar;
    @ViewById(R.id.root)
    LinearLayout rootLayout;

    private Button btn_close_web;
    private Button btn_share;

    /**
     * Stays empty when the Intent has no "webUrl" extra, so an empty URL is loaded and shared.
     */
    private String webUrl = "";
    private String title = "";

    @SuppressWarnings("deprecation")
	@AfterViews
    void initView() {
        initData();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);  //支持js脚本
        webSettings.setAllowFileAccess(true);  //设置可以访问文件
        webSettings.setBuiltInZoomControls(false);  //关闭内置缩放控件
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        btn_close_web = (Button) findViewById(R.id.btn_close_web);
        btn_close_web.setVisibility(View.VISIBLE);
        btn_close_web.setOnClickListener(this);
        btn_back.setOnClickListener(this);

        btn_share = (Button) findViewById(R.id.btn_right_bt);
        btn_share.setBackgroundResource(R.drawable.ic_share_white_36dp);
        btn_share.setScaleY(0.9f);
        btn_share.setScaleX(0.9f);
        btn_share.setOnClickListener(this);

        // Constrains the title between the close button and the share button, so a long title
        // cannot run under either of them.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleTv.getLayoutParams();
        layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btn_right_bt);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.btn_close_web);
        titleTv.setLayoutParams(layoutParams);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_right_bt:
                // Shares the current webUrl as plain text, with the title as its subject, through
                // whatever app the user picks.
                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_SUBJECT, title);
                intentShare.putExtra(Intent.EXTRA_TEXT, webUrl);
                intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentShare);
                break;
            case R.id.btn_back_btn:
                goBack();
                break;
            case R.id.btn_close_web:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    public void goBack() {
        // Steps back one page while the WebView has history; at the first page it finishes the
        // activity instead.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    private void initData() {
        Bundle bundle = null;
        if (getIntent().hasExtra("webUrl")) {
            bundle = getIntent().getExtras();
            webUrl = bundle.getString("webUrl");
            if (!webUrl.contains("http://") && !webUrl.contains("https")) {
                webUrl = "http://" + webUrl;
            }
        }

        // The app name is the fallback title; the "title" extra replaces it, and the page's own
        // title replaces either once it arrives.
        title = getString(R.string.app_name);
        if (getIntent().hasExtra("title")) {
            bundle = getIntent().getExtras();
            title = bundle.getString("title");
        }

       titleTv.setText(title);
       showData();
    }

    private void showData(){
        webView.loadUrl(webUrl);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar shows only below 80 percent: at 50 it is visible, while at 85 or 100 it
                // is hidden, even though its value is still updated.
                if (newProgress < 80) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                progressBar.setProgress(newProgress);
                progressBar.postInvalidate();
            }

            @Override
            public void onReceivedTitle(WebView view, final String receivedTitle) {
                super.onReceivedTitle(view, receivedTitle);
                final String tmpTitle = receivedTitle;
                // runOnUiThread runs the update at once when already on the UI thread, and
                // otherwise posts it there, because the view must only be changed on that thread.
                ShowWebView.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        titleTv.setText(tmpTitle);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The WebView is first removed from the layout and hidden, then destroyed, and the
            // field is set to null so that the null check above stops any second teardown.
            rootLayout.removeAllViews();
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
