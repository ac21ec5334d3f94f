/*
 * Shows one stored text entry whose content, file id and creation time come from static fields
 * that setTextContent must fill before the activity is launched, because initView reads them once
 * the views are bound. Text containing emoticons is rendered as expression spans. Otherwise it is
 * shown plain, and for the LINK type its http links are rerouted so a tap opens ShowWebView_
 * inside the app. For the TEXT type an edit button hands the same static values to TextFileNewText
 * and closes this screen, while the static time counter, reset in onResume, lets a link open only
 * once per resume.
 */
package com.dortarex.mixin.app.ui.message;

import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortarex.mixin.app.AppManager;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.config.UIConfig;
import com.dortarex.mixin.app.ui.ShowWebView_;
import com.dortarex.mixin.app.ui.base.BaseActivity;
import com.dortarex.mixin.app.ui.safe.TextFileNewText;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.app.widget.SpanTextView;

import java.util.LinkedList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 显示文本信息
 * 
 */
@EActivity(R.layout.textmsg_details)
public class ShowTextMessage extends BaseActivity implements View.OnClickListener {
	
	@ViewById(R.id.btn_back_btn)
	Button btn_back;
	
	@ViewById(R.id.text_content)
	SpanTextView contentText;

	@ViewById(R.id.tv_title_prompt)
	TextView titleTv;
	
	private Button bin_right;
	
	private static String Content_Text;
	private static long file_Id=0;
	
	private static long CreateTime_long;
	
	@AfterViews
	void initView() {
		Intent intent_get = getIntent();
		// The "safeType" extra decides both how the text is rendered and whether editing is
		// offered.
		int textMsgType = intent_get.getIntExtra("safeType", 0);
		
		// The emoticon check comes first, so emoticon text of the LINK type gets no link
		// interception; the trimmed copy is what gets rendered.
		if(FacesDataPageUtil.getInstace().isFaces(Content_Text)){
			SpannableString spannableString = FacesDataPageUtil.getInstace().getExpressionString(ShowTextMessage.this, Content_Text.trim());
			contentText.setSpanText(spannableString);
		}else{
			if(textMsgType == EnumType.SafeFileType.LINK.value){
				contentText.setNormalText(Content_Text);
				// Interception must follow setNormalText because it rewrites the spans of the text
				// already in the view.
				SetLinkClickIntercept(contentText);
			}else{
				contentText.setNormalText(Content_Text);
			}
		}
		// Applied after every branch, so any rendering can be selected and copied.
		contentText.setTextIsSelectable(true);
		AppManager.getAppManager().addActivity(ShowTextMessage.this);
		bin_right = (Button) findViewById(R.id.btn_right_bt);
		// The edit button is shown only for the TEXT type; for every other type it is removed from
		// the layout.
		if (textMsgType==EnumType.SafeFileType.TEXT.value) {
			bin_right.setVisibility(View.VISIBLE);
		}else {
			bin_right.setVisibility(View.GONE);
		}
		
		bin_right.setText(ShowTextMessage.this.getString(R.string.safe_picture_list_edit));
		bin_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent_edit = new Intent(ShowTextMessage.this, TextFileNewText.class);  
		        intent_edit.putExtra("Content_Text", Content_Text);
		        intent_edit.putExtra("fileId", file_Id);
		        // Folder id and name fall back to the TEXT folder and "Text Files" when the caller
		        // supplied none, so the editor always gets both.
		        intent_edit.putExtra("folderId", getIntent().getIntExtra("folderId", EnumType.FolderId.TEXT.value));  
		        intent_edit.putExtra("folderName", getIntent().hasExtra("folderName") ? getIntent().getStringExtra("folderName") : "Text Files");
		        intent_edit.putExtra("CreateTime_long", CreateTime_long);
		        ShowTextMessage.this.startActivity(intent_edit);
		    	// This viewer closes itself, so the back stack does not keep it showing the
		    	// unedited text.
		    	ShowTextMessage.this.finish();
			}
		});
	}

	@Override
	@Click(R.id.btn_back_btn)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_btn:
			UIConfig.INFO_BACK = true;
			finish();
			break;

		default:
			break;
		}

	}
	/**
	 * Tap counter shared by all instances; MyURLSpan opens a page only when it reaches 1, so
	 * further taps do nothing until onResume sets it back to 0, for example on returning from the
	 * web view.
	 */
	public static int time=0;
	@Override
	protected void onResume() {
		super.onResume();  
		time=0;
	}
	/**
	 * Overwrites the static values for every instance; call it before starting the activity, since
	 * these values are not passed through the intent.
	 */
	public static void setTextContent(String TextContent,long file_Id_,long CreateTime){
		Content_Text = TextContent;
		file_Id = file_Id_;
		CreateTime_long = CreateTime;
	}
	/**
	 * 拦截TextView里面http链接的点击，改为在应用内打开
	 * 
	 * @param tv
	 */
	private void SetLinkClickIntercept(SpanTextView tv) {

		// Without LinkMovementMethod the view would not deliver taps to clickable spans.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = tv.getText();
		// When the view holds no Spannable text, nothing is rewritten and the view keeps its text
		// as it is.
		if (text instanceof Spannable) {
			Spannable sp = (Spannable) tv.getText();
			URLSpan[] urls = sp.getSpans(0, sp.length(), URLSpan.class);
			// The builder copies the text together with its spans, so each original http URLSpan
			// is removed and replaced by the new span.
			SpannableStringBuilder spannable = new SpannableStringBuilder(text);
			LinkedList<String> myurls = new LinkedList<String>();
			for (URLSpan uri : urls) {
				String uriString = uri.getURL();
				if (uriString.indexOf("http://") == 0)
					myurls.add(uriString);
			}
			for (URLSpan uri : urls) {
				String uriString = uri.getURL();
				if (uriString.indexOf("http://") == 0) {
					MyURLSpan myURLSpan = new MyURLSpan(uriString, myurls);
					spannable.removeSpan(uri);
					// Bounds are read from the original text, which still holds the span just
					// removed from the builder; the new span covers the same range.
					spannable.setSpan(myURLSpan, sp.getSpanStart(uri),
							sp.getSpanEnd(uri), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			tv.setSpanText(spannable);
		}
	}

	/**
	 * 
	 * 
	 * 自定义URLSpan
	 * 
	 */
	private class MyURLSpan extends ClickableSpan {

		/**
		 * The URL opened when this span is tapped.
		 */
		private String mUrl;

		/**
		 * The list of all http URLs found in the text, shared by every span created in one pass.
		 */
		private LinkedList<String> mUrls;

		MyURLSpan(String url, LinkedList<String> urls) {
			mUrl = url;
			mUrls = urls;
		}

		@Override
		public void onClick(View widget) {
			// Each tap raises the shared counter; only the first tap after a resume launches the
			// web view.
			time++;
			if (time==1) {
				String listexturl = new String();
				if (mUrls.size() == 1)
					listexturl = mUrls.get(0);
				else
					listexturl = mUrls.get(0) + MyURLSpan.this.URL_SPERATOR
							+ mUrls.get(1);
				// The URL is parsed and turned back into a string before being sent as the
				// "webUrl" extra.
				Uri uri = Uri.parse(mUrl);
				String Url_StrUrl = uri.toString();
				Intent intent = new Intent(ShowTextMessage.this,ShowWebView_.class);
				intent.putExtra("webUrl", Url_StrUrl);
				startActivity(intent);
			}
		}

		private final String URL_SPERATOR = "\n";

	}
}
