/*
 * Shows a GIF passed in the Intent. onCreate registers the activity with AppManager, sets the
 * title, decodes the content extra from Base64 into bytes, hands the decoded Movie to the GifView
 * and unpauses it. The back button finishes the activity.
 */
package com.dortarex.mixin.app.function;

import android.graphics.Movie;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.util.aes.Base64;
import com.dortarex.mixin.app.widget.GifView;

/**
 * 显示GIF消息。Extra "content" is the decrypted message text, the Base64 of the GIF bytes (as
 * MessageAdapter shows stickers); "fileName" is the title.
 */
public class DisplayGifActivity extends BaseActivity implements View.OnClickListener {

	private GifView gifView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_display_gif_picture);
		AppManager.getAppManager().addActivity(this);

		gifView = (GifView) findViewById(R.id.gifView_show);
		((TextView) findViewById(R.id.tv_title_prompt)).setText(getIntent().getStringExtra("fileName"));
		findViewById(R.id.btn_back_btn).setOnClickListener(this);

		String content = getIntent().getStringExtra("content");
		// Without the extra, the view is given no movie and nothing is decoded.
		if (content != null) {
			byte[] bytes = Base64.decode(content.getBytes());
			gifView.setMovie(Movie.decodeByteArray(bytes, 0, bytes.length));
			gifView.setPaused(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_back_btn) {
			finish();
		}
	}
}
