/*
 * Shows a centred modal dialog in two variants and reports the result through IShowDialog.save or
 * cancel. The edit variant (Show, then builder) has a text box prefilled with oldFileName, while
 * the prompt variant (Show_Public, then builder_public) has only confirm and cancel. Constructor
 * values are held in fields that are read when the dialog is built, and the dialog width is 80% of
 * the width passed in. After either button handler, clean drops the view, dialog and listener
 * references and resets the sizes and prefill; context, title, content and the length limit are
 * kept.
 */
package com.dortarex.mixin.clound.Util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.util.StringUtils;

/***
 * 展示一个弹出框供用户选择
 */
public class ShowDialog {
	private Context context;
	private View view;
	private int width = 0, height = 0;
	private String oldFileName = "";
	private IShowDialog dialogs = null;
	private AlertDialog dialog = null;
	private String title1 = "";
	private String content = "";
	/**
	 * Length limit for the edit dialog. At 0 or less, the input filter, the colour warning and the
	 * length check on confirm are all off.
	 */
	private int contentLengthWran = 0;
	/**
	 * Attached only by builder_public, and only if it is set before Show_Public.
	 */
	private DialogInterface.OnDismissListener mDisMissListener = null;

	public ShowDialog(Context context, int width, int height, String title,
			String content, String oldFileName, int contentLengthWran, IShowDialog dialog) {
		this.context = context;
		this.width = width;
		this.height = height;
		this.oldFileName = oldFileName;
		dialogs = dialog;
		title1 = title;
		this.content = content;
		this.contentLengthWran = contentLengthWran;
	}

	public ShowDialog(Context context, int width, int height, String title,
			String content, IShowDialog dialog) {
		this(context, width, height, title, content, "", 0, dialog);
	}

	public ShowDialog(Context context, int width, int height, String title,
			String content, String oldFileName, IShowDialog dialog) {
		this(context, width, height, title, content, oldFileName, 0 , dialog);
	}

	private void builder() {
		dialog = new AlertDialog.Builder(context).create();
		view = LayoutInflater.from(context).inflate(
				R.layout.dialog_choise_info, null);
		TextView textsubject = (TextView) view
				.findViewById(R.id.text_content_complete_b);
		TextView textrename = (TextView) view
				.findViewById(R.id.text_headline_complete_a);
		final EditText eit_text_name = (EditText) view
				.findViewById(R.id.eit_text_name);
		// The LengthFilter caps the number of chars that can be typed or pasted.
		if (contentLengthWran > 0) {
			eit_text_name.setFilters(new InputFilter[] { new android.text.InputFilter.LengthFilter(contentLengthWran) });
		}
		Button cancelButton = (Button) view
				.findViewById(R.id.bit_complete_cancel);// 取消按钮
		Button confirmButton = (Button) view
				.findViewById(R.id.bit_complete_confirm);// 确定按钮
		textrename.setText(title1);
		textsubject.setText(content);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogs.cancel();
				clean();
			}
		});
		eit_text_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Recolours the whole text after every edit: the warning colour once
				// StringUtils.byteLength exceeds the limit, black otherwise. Old
				// ForegroundColorSpans are removed first so only one colour span covers the text.
				// The watcher is detached while it edits s so its own span changes are not handled
				// as another edit.
				if(contentLengthWran > 0) {
					eit_text_name.removeTextChangedListener(this);
					String str = s.toString();
					int color = Color.BLACK;
					if(StringUtils.byteLength(str) > contentLengthWran) {
						color = context.getResources().getColor(R.color.edit_text_color_warn);
					}
					for (ForegroundColorSpan old : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
						s.removeSpan(old);
					}
					s.setSpan(new ForegroundColorSpan(color),
							0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					eit_text_name.addTextChangedListener(this);
				}
			}
		});
		// Set after the watcher is added so that a prefilled name is coloured too, and the cursor
		// is then moved to the end.
		eit_text_name.setText(oldFileName);
		eit_text_name.setSelection(eit_text_name.getText().length());
		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks use the trimmed text, length first and then emptiness. On failure a toast
				// is shown and the dialog stays open. Text that passes is handed to save
				// untrimmed.
				if(contentLengthWran > 0 && StringUtils.byteLength(eit_text_name.getText().toString().trim()) > contentLengthWran) {
					Toast.makeText(context, context.getString(R.string.cloud_rename_name_length_warn, contentLengthWran), Toast.LENGTH_SHORT).show();
				}else if(eit_text_name.getText().toString().trim().length() <= 0) {
					Toast.makeText(context, context.getString(R.string.cloud_rename_name_not_null), Toast.LENGTH_SHORT).show();
				} else {
					dialog.dismiss();
					String newFolderName = eit_text_name.getText().toString();
					dialogs.save(newFolderName);
					clean();
				}
			}
		});
		dialog.show();

		// An AlertDialog with no editable view of its own blocks the soft keyboard, so these flags
		// are cleared and the keyboard is asked to show for the EditText.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// A width of 1080 gives 864 px. Size and content are applied after show() because
		// AlertDialog installs its own layout when it is first shown.
		android.view.WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = (int) (width * 0.8);
		dialog.getWindow().setAttributes(params);
		dialog.getWindow().setContentView(view);

	}

	public void Show() {
		builder();
	}

	public void clean() {
		view = null;
		width = 0;
		height = 0;
		oldFileName = "";
		dialogs = null;
		dialog = null;
	}

	public void Show_Public() {
		builder_public();
	}

	public void builder_public() {
		dialog = new AlertDialog.Builder(context).create();
		if (mDisMissListener != null) {
			dialog.setOnDismissListener(mDisMissListener);
		}
		view = LayoutInflater.from(context).inflate(
				R.layout.dialog_choise_not_edit, null);
		TextView title_tv1 = (TextView) view
				.findViewById(R.id.text_headline_hint);
		TextView title_tv2 = (TextView) view
				.findViewById(R.id.text_content_content);
		Button btn_confirm = (Button) view
				.findViewById(R.id.dialog_bit_confirm);
		Button btn_cancel = (Button) view
				.findViewById(R.id.dialog_bit_cancel);
		// 设置两个textView中显示的内容
		title_tv2.setText(content);
		title_tv1.setText(title1);
		btn_cancel.setText(R.string.cancel);
		btn_confirm.setText(R.string.confirm);
		btn_confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The prompt has no input field, so confirm reports an empty name.
				dialogs.save("");
				clean();
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogs.cancel();
				clean();
			}
		});
		dialog.show();
		android.view.WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = (int) (width * 0.8);
		dialog.getWindow().setAttributes(params);
		dialog.getWindow().setContentView(view);
	}

	/**
	 * 弹出框事件监听
	 */
	public interface IShowDialog {
		public void save(String newName);

		public void cancel();
	}

	public void setOnDisMissListener(DialogInterface.OnDismissListener disMissListener) {
		mDisMissListener = disMissListener;
	}
}
