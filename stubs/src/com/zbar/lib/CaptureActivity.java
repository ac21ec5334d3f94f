/* Stand-in for the ZBar QR scanner screen (not served; the camera is a device). It returns the
 * text it is given through the "result" extra that its callers read: the text comes from the
 * starting intent's "result" extra, or else from nextResult, which a test sets. With neither it
 * returns RESULT_CANCELED, as a scan that was left does. */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CaptureActivity extends Activity {
	public static String nextResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = getIntent().getStringExtra("result");
		if (text == null) {
			text = nextResult;
		}
		nextResult = null;
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("result", text));
		}
		finish();
	}
}
