/*
 * Shows a set of images as swipeable pages, starting at the requested page. For each position, the
 * inner adapter inflates a page and loads that image with Glide into a zoomable PhotoView. A
 * spinner on the page is shown while the image loads and hidden when it succeeds or fails. Pages
 * are removed again when the pager discards them.
 */
package com.dortarex.mixin.app.ui.message;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.pageindicator.PhotoView;

import java.util.ArrayList;

/**
 * 图片翻页浏览。Extras "images" (paths or URLs) and "image_index" (the page shown first).
 */
public class ImagePagerActivity extends BaseActivity {

	private ArrayList<String> images;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager);
		AppManager.getAppManager().addActivity(this);
		images = getIntent().getStringArrayListExtra("images");
		// A missing extra becomes an empty list, so getCount returns 0 and the pager shows no
		// pages instead of failing.
		if (images == null) {
			images = new ArrayList<String>();
		}
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the inflated page layout itself as the key, so an identity
			// comparison matches each page to its key.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated with attachToRoot false and added by hand below, because instantiateItem
			// must add the page to the container itself.
			View imageLayout = getLayoutInflater().inflate(R.layout.item_pager_image, container, false);
			PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			// The spinner is shown when Glide starts the load and hidden on either outcome; each
			// override calls super first so the target still sets its drawable, and a failed load
			// shows app_pictures_default.
			Glide.with(ImagePagerActivity.this).load(images.get(position))
					.fitCenter()
					.error(R.drawable.app_pictures_default)
					.into(new GlideDrawableImageViewTarget(imageView) {
						@Override
						public void onLoadStarted(Drawable placeholder) {
							super.onLoadStarted(placeholder);
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadFailed(Exception e, Drawable errorDrawable) {
							super.onLoadFailed(e, errorDrawable);
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
							super.onResourceReady(resource, animation);
							spinner.setVisibility(View.GONE);
						}
					});
			container.addView(imageLayout);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// object is the layout that instantiateItem returned, so removing it undoes the
			// addView made there.
			container.removeView((View) object);
		}
	}
}
