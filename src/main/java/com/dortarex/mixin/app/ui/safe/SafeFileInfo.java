/*
 * Shows one vault file's details and lets the user edit its name and remark. initView runs after
 * the annotated views are bound. It looks the file up by the login user and the "fileId" extra,
 * fills the fields and registers the screen with AppManager. The back button and the system back
 * key both go through goBack, which saves name and remark through SafeService, copies them onto
 * the held file and hands that object back as the result.
 */
package com.dortarex.mixin.app.ui.safe;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.service.SafeService;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.clound.Util.UnitConversion;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 保险箱文件信息：名称、备注(可编辑)、大小、时间、来源。The file comes from the "fileId" extra.
 * Leaving saves name and remark and returns RESULT_OK with the file as "safeFile".
 */
@EActivity(R.layout.safe_file_info)
public class SafeFileInfo extends BaseActivity {

	@ViewById(R.id.btn_back_btn)
	Button backBt;
	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	@ViewById(R.id.et_file_info_name)
	EditText nameEt;
	@ViewById(R.id.et_file_info_mark)
	EditText markEt;
	@ViewById(R.id.tv_file_info_size)
	TextView sizeTv;
	@ViewById(R.id.tv_file_info_time)
	TextView timeTv;
	@ViewById(R.id.tv_safe_file_where)
	TextView fromTv;

	private SafeFile file;

	@AfterViews
	void initView() {
		titleTv.setText(R.string.cloud_detail_info_text);
		// A missing extra gives id 0, which is passed to the lookup unchanged.
		long fileId = getIntent().getLongExtra("fileId", 0);
		file = SafeService.getSafeService(ac).getSafeFileDetails(ac.getLoginUserId(), fileId);
		nameEt.setText(file.getName());
		markEt.setText(file.getMarkInfo());
		sizeTv.setText(UnitConversion.getConverValue(file.getSize()));
		timeTv.setText(UnitConversion.dateCurrentToDate(file.getCreateTime(), null));
		fromTv.setText(LinkInfo.getFromText(this, file.getFromName()));
		AppManager.getAppManager().addActivity(this);
	}

	@Click(R.id.btn_back_btn)
	void onClick() {
		goBack();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * An empty name is refused and the screen stays open.
	 */
	private void goBack() {
		// The name is trimmed before the empty check and before saving, so "  a  " is stored as
		// "a"; the remark is saved exactly as typed.
		String name = nameEt.getText().toString().trim();
		if (name.length() == 0) {
			showShortToast(R.string.safe_file_file_name_not_null);
			return;
		}
		String mark = markEt.getText().toString();
		SafeService.getSafeService(ac).saveFileNameAndMark(ac.getLoginUserId(), file.getFileId(), name, mark);
		// The same values are set on the held file so the "safeFile" extra matches what was just
		// saved.
		file.setName(name);
		file.setMarkInfo(mark);
		Intent data = new Intent();
		data.putExtra("safeFile", file);
		setResult(RESULT_OK, data);
		finish();
	}
}
