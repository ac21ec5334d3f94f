/* Stand-in for MuPDF's viewer screen (not served; a PDF renderer is a program of its own). It
 * opens on the file's Uri and shows the file's name and size instead of its pages. */
package com.artifex.mupdf;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;

public class MuPDFActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		Uri uri = getIntent().getData();
		if (uri != null && uri.getPath() != null) {
			File file = new File(uri.getPath());
			text.setText(file.getName() + " (" + file.length() + " bytes)");
		}
		setContentView(text);
	}
}
