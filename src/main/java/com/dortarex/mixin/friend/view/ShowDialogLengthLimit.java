/*
 * Shows one of two centred alert dialogs sized to 80% of a given width and reports the outcome
 * through an IShowDialog callback. Show builds a rename-style dialog whose edit box is prefilled
 * with oldFileName, colours the text when it exceeds contentLengthWran and refuses confirm when
 * the name is too long or blank; Show_Public builds a confirm/cancel dialog with no input. Each
 * button that closes a dialog dismisses it, calls save or cancel, then runs clean, which drops the
 * callback, dialog and view.
 */
package com.dortarex.mixin.friend.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dortarex.mixin.app.R;

public class ShowDialogLengthLimit {
	private View view;
	private int width = 0, height = 0;
	private String oldFileName = "";
	private IShowDialog dialogs = null;
	private AlertDialog dialog = null;
	private Context context;
	private String title1 = "";
	private String content = "";
	/**
	 * Character limit for the edit box; 0, the value the two shorter constructors pass, turns off
	 * both the colouring and the confirm length check.
	 */
	private int contentLengthWran = 0;

	public ShowDialogLengthLimit(Context context, int width, int height, String title1, String content, IShowDialog dialog) {
		this(context, width, height, title1, content, "", 0, dialog);
	}
	
	public ShowDialogLengthLimit(Context context, int width, int height, String title1, String content, String oldFileName, IShowDialog dialog) {
		this(context, width, height, title1, content, oldFileName, 0, dialog);
	}
	
	
	public ShowDialogLengthLimit(Context context, int width, int height, String title1, String content, String oldFileName, int contentLengthWran, IShowDialog dialog) {
		super();
		this.context = context;
		this.width = width;
		this.height = height;
		this.oldFileName = oldFileName;
		this.dialogs = dialog;
		this.title1 = title1;
		this.content = content;
		this.contentLengthWran = contentLengthWran;
	}

	private void builder() {
		dialog = new AlertDialog.Builder(context).create();
		view = LayoutInflater.from(context).inflate(R.layout.dialog_choise_info,
				null);
		TextView textsubject = (TextView) view
				.findViewById(R.id.text_content_complete_b);
		TextView textrename = (TextView) view
				.findViewById(R.id.text_headline_complete_a);
		final EditText eit_text_name = (EditText) view
				.findViewById(R.id.eit_text_name);

		Button cancelButton = (Button) view.findViewById(R.id.bit_complete_cancel);
		Button confirmButton = (Button) view
				.findViewById(R.id.bit_complete_confirm);
		
		textrename.setText(title1);
		textsubject.setText(content);
		
		//取消
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				dialogs.cancel();
				clean();
			}
		});
		
		//监听输入文件名的长度
		eit_text_name.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				//长度上限大于0时才检查
				if (contentLengthWran > 0) {
					// The listener detaches itself because the setText below would fire
					// afterTextChanged again and recurse; it is re-added once the text has been
					// replaced.
					eit_text_name.removeTextChangedListener(this);
					
					String str = s.toString();
					SpannableString ss = new SpannableString(str);
					int color = Color.BLACK;
					
					// The whole text takes one colour: with limit 10, an 11-character name turns
					// entirely warn-coloured, and deleting one character brings back black.
					if (str.length() > contentLengthWran) {
						color = context.getResources().getColor(R.color.edit_text_color_warn);
					}
					ss.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					//设置颜色
					int selection = eit_text_name.getSelectionEnd();
					eit_text_name.setText(ss);
					eit_text_name.setSelection(Math.min(Math.max(selection, 0), str.length()));
					eit_text_name.addTextChangedListener(this);
				}
			}
		});

		// Set after the watcher is attached, so a prefilled name already over the limit shows the
		// warn colour straight away.
		eit_text_name.setText(oldFileName);
		// 编辑框的内容长度（光标停在最末端）
		eit_text_name.setSelection(oldFileName.length());

		//确认
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Confirm checks the raw length, as the colour does. With limit 5, "abc   " shows
				// the warn colour and is refused, since it would be saved untrimmed.
				if (contentLengthWran > 0 && eit_text_name.getText().toString().length() > contentLengthWran) {
					Toast.makeText(context, context.getString(R.string.cloud_rename_name_length_warn, contentLengthWran), Toast.LENGTH_SHORT).show();
				} else if ( eit_text_name.getText().toString().trim().length() <= 0) {
					Toast.makeText(context, context.getString(R.string.cloud_rename_name_not_null), Toast.LENGTH_SHORT).show();
				} else {
					// The dialog closes before save runs, and clean only after the name has been
					// delivered.
					dialog.dismiss();
					String newFolderName = eit_text_name.getText().toString();
					dialogs.save(newFolderName);
					clean();
				}
			}
		});
		
		dialog.show();
		// Clearing these flags lets the edit box inside the AlertDialog take focus and the input
		// method, and the soft input mode opens the keyboard as the dialog appears.
		dialog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		final WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		params.gravity = Gravity.CENTER;
		// E.g. a width of 1080 gives a dialog 864 pixels wide.
		params.width = (int) (width * 0.8);
		dialog.getWindow().setAttributes(params);
		// The inflated layout becomes the window's content only after show.
		dialog.getWindow().setContentView(view);
	}

	public void Show() {
		builder();
	}
	
	/**
	 * Resets the per-dialog fields but keeps context, title, content and the length limit; with
	 * dialogs set to null, another dialog needs a new instance with its own callback.
	 */
	public void clean(){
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
		view = LayoutInflater.from(context).inflate(
				R.layout.dialog_choise_not_edit, null);
		 final TextView title_tv1 = (TextView) view.findViewById(R.id.text_headline_hint);
		 final TextView title_tv2 = (TextView) view.findViewById(R.id.text_content_content);
		 Button btn_confirm = (Button) view.findViewById(R.id.dialog_bit_confirm);
		 Button btn_cancel = (Button) view.findViewById(R.id.dialog_bit_cancel);
		title_tv2.setText(content);
		title_tv1.setText(title1);
		btn_cancel.setText( R.string.cancel);
		btn_confirm.setText(R.string.confirm);
		btn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// This dialog has no edit box, so confirm reports an empty name.
				dialogs.save("");
				clean();
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogs.cancel();
				clean();
			}
		});
		
		// Unlike builder, no focus flags or soft input mode are set here, since there is nothing
		// to type into.
		dialog.show();
		final WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		params.gravity = Gravity.CENTER;
		params.width = (int) (width * 0.8);
		dialog.getWindow().setAttributes(params);
		dialog.getWindow().setContentView(view);
	}
	
	/**
	 * save receives the entered name, or an empty one from the confirm-only dialog; cancel takes
	 * no argument.
	 */
	public interface IShowDialog {
		public void save(String name);
		public void cancel();
	}

}
