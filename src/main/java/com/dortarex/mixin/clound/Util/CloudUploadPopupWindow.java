/*
 * Builds a bottom sheet from the shared alert layout and reuses its download and delete buttons as
 * add-picture and add-video buttons, both reporting to the caller's listener. The remove button is
 * hidden. The cancel button, or a tap above the sheet's panel, dismisses the popup. The popup
 * fills the width, wraps its content height, takes focus and slides in with the bottom animation.
 */
package com.dortarex.mixin.clound.Util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dortarex.mixin.app.R;

public class CloudUploadPopupWindow extends PopupWindow {
    private Button cloud_btn_upload_picture, cloud_btn_upload_video, cloud_btn_remove;
    private Button btn_cancel;
    private View mMenuView;

    public CloudUploadPopupWindow(Context context, View.OnClickListener itemsOnClick) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.cloud_alert_dialog, null);
        // The ids differ from the field names: the download button becomes upload picture and the
        // delete button becomes upload video, so the listener must tell them apart by
        // R.id.cloud_btn_download and R.id.cloud_btn_delete.
        cloud_btn_upload_picture = (Button) mMenuView.findViewById(R.id.cloud_btn_download);
        cloud_btn_upload_video = (Button) mMenuView.findViewById(R.id.cloud_btn_delete);
        cloud_btn_remove = (Button) mMenuView.findViewById(R.id.cloud_btn_remove);
        btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
        //取消按钮
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //销毁弹出框
                dismiss();
            }
        });
        //设置按钮文字和监听
        cloud_btn_upload_picture.setText(R.string.cloud_upload_picture_add);
        cloud_btn_upload_video.setText(R.string.cloud_upload_video_add);
        cloud_btn_upload_picture.setOnClickListener(itemsOnClick);
        cloud_btn_upload_video.setOnClickListener(itemsOnClick);

        cloud_btn_remove.setVisibility(View.GONE);

        //设置弹出窗体的View
        this.setContentView(mMenuView);
        //设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        //设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置弹出窗体可点击
        this.setFocusable(true);
        //设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimBottom);
        //实例化一个ColorDrawable
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.bottom_dialog_cancel_btn_text_col));
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Top of the panel inside the full content view; a finger lift above it, such as y
                // 120 against a top of 300, closes the popup, and returning true consumes the
                // touch.
                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }
}
