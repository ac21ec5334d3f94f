package com.dortarex.mixin.clound;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host here hands an ordered broadcast's first receiver its result on the sending thread, so a
 * worker's ordered "download_complete" queued behind its own "download_progress" to the same
 * receiver finds the wrong result and the looper throws "Broadcast already finished". A phone
 * delivers it from the main thread: so does this shadow.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowOrderedBroadcastOnMain extends ShadowContextImpl {

	@Implementation
	@Override
	protected void sendOrderedBroadcast(final Intent intent, final String receiverPermission) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.sendOrderedBroadcast(intent, receiverPermission);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					ShadowOrderedBroadcastOnMain.super.sendOrderedBroadcast(intent, receiverPermission);
				}
			});
		}
	}
}
