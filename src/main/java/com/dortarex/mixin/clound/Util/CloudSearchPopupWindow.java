/*
 * Shows a full-screen, half-transparent search panel that queries the local cloud file database
 * for one parent id as the user types. The constructor inflates the layout and then runs
 * iniSettings, iniview, initData, initControl and iniClick in that order. Each text change calls
 * getData, which refills the shared fileList that the adapter displays, using the exact or fuzzy
 * choice from the radio group. Tapping a result sends it to the caller's Handler as message what
 * 1. The keyboard is requested 300 ms after construction.
 */
package com.dortarex.mixin.clound.Util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.clound.adapter.PicpoPupwinDowadapter;
import com.dortarex.mixin.clound.bean.CloudBaseInfo;
import com.dortarex.mixin.clound.db.CloudFilesDb;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CloudSearchPopupWindow extends PopupWindow {


    private Context mContext;
    private View mMenuView;
    private ListView listview;
    private Button bit_delete_delete;
    /**
     * getData clears and refills this same list object, which iniview passed to the adapter, and
     * then calls notifyDataSetChanged.
     */
    private List<CloudBaseInfo> fileList;
    private PicpoPupwinDowadapter adapter;

    // 界面控件
    private EditText clound_search_input;

    private CloudFilesDb cfd = null;

    /**
     * Parent id of the folder being searched; getData turns it into a string for cfd.getFileList.
     */
    private long iPid = 0;
    private InputMethodManager im = null;
    private Handler handlerFor = null;

    /**
     * Only the radio group sets this, and a change applies from the next text edit; it does not
     * rerun the current search.
     */
    private boolean isFuzzyMatching = false;// 是否模糊匹配
    private LinearLayout ll_mathing;// 文件筛选布局
    private RadioGroup search_rgroup;
    private TextView no_result_tv; // 无结果

    public CloudSearchPopupWindow(Context context, long pid, Handler hand) {
        super(context);
        mContext = context;
        iPid = pid;
        handlerFor = hand;
        cfd = new CloudFilesDb(mContext);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.cloud_search_list, null);

        im = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // 设置弹出窗体的View
        this.setContentView(mMenuView);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimBottom);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);

        // Order matters: iniview creates the adapter, the list and the input views that initData,
        // initControl and iniClick use, so calling any of those first would throw
        // NullPointerException.
        iniSettings();
        iniview();
        initData();
        initControl();
        iniClick();

        autoShowForced();
    }

    public void iniview() {
        fileList = new ArrayList<>();
        adapter = new PicpoPupwinDowadapter(mContext, fileList);
        listview = (ListView) mMenuView.findViewById(R.id.listview);
        clound_search_input = (EditText) mMenuView.findViewById(R.id.clound_search_input);
        bit_delete_delete = (Button) mMenuView.findViewById(R.id.text_seek_delete);
        ll_mathing = (LinearLayout) mMenuView.findViewById(R.id.ll_mathing);
        search_rgroup = (RadioGroup) mMenuView.findViewById(R.id.search_rgroup);
        no_result_tv = (TextView) mMenuView.findViewById(R.id.no_result);
    }

    /**
     * Coordinates of the current gesture on the background view, all reset to 0 after each
     * ACTION_UP.
     */
    float startX = 0, startY = 0, endX = 0, endY = 0;
    public void iniSettings() {
        // mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    break;

                case MotionEvent.ACTION_UP:
                    im.hideSoftInputFromWindow(clound_search_input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    endX = event.getX();
                    endY = event.getY();
                    // A move under 5 px on both axes counts as a tap. Example: down at (100, 400)
                    // and up at (102, 403) gives deltas 2 and 3, a tap; up at (100, 380) gives dy
                    // -20, a swipe.
                    if (Math.abs(endX - startX) < 5.0f && Math.abs(endY - startY) < 5.0f) {
                        int height = mMenuView.findViewById(R.id.search).getBottom();
                        int y = (int) event.getY();
                        // A tap below the bottom of the search bar closes the popup only while the
                        // adapter has no rows.
                        if (event.getAction() == MotionEvent.ACTION_UP && y > height) {
                            if (adapter.getCount() <= 0) {
                                dismiss();
                            }
                        }
                    } else {
                        // An upward drag of more than 5 px or a downward drag of more than 10 px
                        // shows the filter row; a drag between those limits changes nothing.
                        if (endY - startY < -5.0f) {
                            ll_mathing.setVisibility(View.VISIBLE);
                        } else if (endY - startY > 10.0f) {
                            ll_mathing.setVisibility(View.VISIBLE);
                        }
                    }
                    startX = 0;
                    startY = 0;
                    endX = 0;
                    endY = 0;
                default:
                    break;
                }
                // Returning true consumes every event, so the move and up events of the same
                // gesture keep arriving at this listener.
                return true;
            }
        });
    }

    private void initData() {
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                im.hideSoftInputFromWindow(clound_search_input.getWindowToken(), 0);
                // position indexes fileList directly, because it holds the same rows that the
                // adapter shows.
                CloudBaseInfo info = fileList.get(position);

                // The caller's Handler must handle what 1 with a CloudBaseInfo in msg.obj; the
                // popup stays open.
                Message msg = handlerFor.obtainMessage(1);
                msg.obj = info;
                msg.sendToTarget();
            }
        });


        listview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        im.hideSoftInputFromWindow(clound_search_input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        break;
                }
                // Returning false leaves scrolling and item clicks to the ListView; this listener
                // only hides the keyboard when a finger lifts.
                return false;
            }
        });


        search_rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.search_button_1) {
                    isFuzzyMatching = false;
                } else if (checkedId == R.id.search_button_2) {
                    isFuzzyMatching = true;
                }
            }
        });
    }

    private void initControl() {
        clound_search_input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, including the clear from the delete button, so each
                // keystroke runs a database query on the UI thread.
                getData(s + "");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void getData(String keyword) {
        fileList.clear();
        // Blank or whitespace-only input skips the query and leaves the list empty.
        if (keyword != null && !"".equals(keyword.trim())) {
            List<CloudBaseInfo> infos = cfd.getFileList(iPid + "", keyword, isFuzzyMatching);
            fileList.addAll(infos);
        }
        adapter.notifyDataSetChanged();

        // An empty field hides the no-result text; any other empty result shows it. For input of
        // two spaces the query is skipped, but the length is 2, so the no-result text appears.
        if (fileList == null || fileList.size() == 0) {
            if (keyword.length() == 0) { // 没有输入搜索内容
                no_result_tv.setVisibility(View.GONE);
            } else { // 搜索无结果
                no_result_tv.setVisibility(View.VISIBLE);
            }
        } else {
            no_result_tv.setVisibility(View.GONE);
        }

    }

    public void iniClick() {
        bit_delete_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged, which clears the results through
                // getData.
                clound_search_input.setText("");
            }
        });
    }

    /**
     * 自动弹出软键盘
     */
    private void autoShowForced() {
        Timer timer = new Timer();
        // The keyboard request runs once, 300 ms later, on the Timer's own thread rather than at
        // construction time.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                im.showSoftInput(clound_search_input, 0);
            }
        }, 300);
    }


    private final int UPDATE_LISTVIEW = 1000;
}
