/*
 * Displays a decrypted image in a zoomable PhotoView. Glide loads it from the path that showFile
 * reads, scales it to fit, and shows a default picture on error.
 */
package com.dortarex.mixin.app.util.FileBrower;

import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.pageindicator.PhotoView;

/**
 * 查看解密后的图片(含GIF)。
 */
public class ImageViewActivity extends DecryptedFileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFile(R.layout.activity_image_view);

		PhotoView imageView = (PhotoView) findViewById(R.id.iv_image_view);
		Glide.with(this).load(path).fitCenter().error(R.drawable.app_pictures_default).into(imageView);
	}
}
