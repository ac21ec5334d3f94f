/*
 * Builds a custom toast from the toastwarn layout with an optional icon and a message, centres it
 * on screen and returns it for the caller to show. One static ToastShow and one LayoutParams are
 * reused across calls. Each call therefore replaces the view, gravity and duration of the same
 * toast object.
 */
package com.dortarex.mixin.clound.Util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.R;

public class ToastShow extends Toast {

	private static ToastShow result = null;

	public ToastShow(Context context) {
		super(context);
	}

	private static int mScreenWidth = 0;
	private static int mScreenHeight = 0;
	private static LinearLayout.LayoutParams params = null;

	public static ToastShow makeText(Context context, int imageContent, String content, int showTime){
		// The toast and params are recreated when either size field is not positive or either
		// object is null; otherwise the toast built with an earlier context is reused.
		if( mScreenWidth <= 0 || mScreenHeight <= 0 || params == null || result == null ) {
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			result = new ToastShow( context );
		}

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toastwarn, null);
		LinearLayout ll_param = (LinearLayout) layout.findViewById(R.id.ll_param);
		ll_param.setLayoutParams( params );
		ImageView iv_content = (ImageView) layout.findViewById(R.id.iv_content);
		TextView tv_content1 = (TextView) layout.findViewById(R.id.tv_content1);
		// An id of 0 or less hides the icon. With an icon, the text is centred horizontally.
		if( imageContent <= 0) {
			iv_content.setVisibility( View.GONE );
		} else {
			iv_content.setImageResource( imageContent );
			tv_content1.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		tv_content1.setText( content );		// 输出提示信息

		result.setView( layout );		// 显示整个内容布局
		result.setGravity(Gravity.CENTER, 0, 0);
		result.setDuration( showTime );		// 显示的时间
		return result;
    }

	/**
	 * For example, a 1080×1920 display gives 540 and 384.
	 */
	private static void calcScreenSize(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		mScreenWidth = (int) Math.floor(dm.widthPixels * 0.5);			// 屏幕宽度的一半
		mScreenHeight = (int) Math.floor(dm.heightPixels * 0.2);			// 屏幕高度的五分之一
	}

}
