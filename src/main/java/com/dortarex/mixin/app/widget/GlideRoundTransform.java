package com.dortarex.mixin.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Glide transformation that crops the picture to the target size and rounds its corners
 * (used for avatars).
 */
public class GlideRoundTransform extends BitmapTransformation {

	/** Corner radius in dp when none is given. */
	private static final int DEFAULT_RADIUS_DP = 5;

	private final float radius;

	public GlideRoundTransform(Context context) {
		this(context, DEFAULT_RADIUS_DP);
	}

	/**
	 * @param dp corner radius in dp
	 */
	public GlideRoundTransform(Context context, int dp) {
		super(context);
		this.radius = context.getResources().getDisplayMetrics().density * dp;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		Bitmap recycled = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		Bitmap cropped = TransformationUtils.centerCrop(recycled, toTransform, outWidth, outHeight);
		if (recycled != null && recycled != cropped && !pool.put(recycled)) {
			recycled.recycle();
		}

		Bitmap result = pool.get(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
		if (result == null) {
			result = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(0f, 0f, cropped.getWidth(), cropped.getHeight()), radius, radius, paint);
		if (cropped != toTransform && !pool.put(cropped)) {
			cropped.recycle();
		}
		return result;
	}

	@Override
	public String getId() {
		return getClass().getName() + Math.round(radius);
	}
}
