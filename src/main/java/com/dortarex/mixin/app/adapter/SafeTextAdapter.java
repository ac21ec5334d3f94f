/*
 * Binds rows of a protected file list shown by TextFileListActivity. Text, link and link-video
 * rows decrypt their text in getView. The item's random key is first decrypted with the list
 * password, and that result decrypts the stored text; for link types, that text is then read for
 * content, linkUrl and title. Other types show name, creation time and size. A DecryptHandler
 * registered with the FileDecryptManager receives decrypted SafeFile messages and refreshes
 * matching picture or video rows through updateView, which reads the ListView given to
 * setListView. Taps on the info button and four option icons reach listeners with the row
 * position.
 */
package com.dortarex.mixin.app.adapter;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dortarex.mixin.app.R;
import com.dortarex.mixin.app.bean.SafeFile;
import com.dortarex.mixin.app.config.EnumType;
import com.dortarex.mixin.app.ui.safe.TextFileListActivity;
import com.dortarex.mixin.app.util.FacesDataPageUtil;
import com.dortarex.mixin.app.util.FileDecryptManager;
import com.dortarex.mixin.app.util.JsonUtil;
import com.dortarex.mixin.app.util.aes.AESFileUtils;
import com.dortarex.mixin.app.widget.OtherFaceTextView;
import com.dortarex.mixin.clound.Util.ImageTypeIcon;
import com.dortarex.mixin.clound.Util.UnitConversion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件列表Adapter
 */
@SuppressLint("HandlerLeak")
public class SafeTextAdapter extends BaseAdapter {

    /**
     * Text shown for a link row; written during getView and used only within that same bind.
     */
    private String title;
    /**
     * Decrypts each item's random key; the constructor replaces this default with the caller's
     * value.
     */
    private String password = "";
    /**
     * Maps row position to checked state. An empty map hides and unchecks check boxes; a non-empty
     * map shows them, and positions missing from it are unchecked.
     */
    private Map<Integer, Boolean> checkStateList = new HashMap<Integer, Boolean>();
    /**
     * Must be set through setListView before decryption messages arrive, since updateView reads it
     * to locate rows.
     */
    private ListView fileLv = null;
    private TextFileListActivity mContext = null;
    private List<SafeFile> files = new ArrayList<SafeFile>();
    /**
     * Per-bind flag, reset at the start of each getView. It is true when a link row has blank
     * content and shows its title, and it later picks link icons over the note icon.
     */
    private Boolean isLINK = false;
    private DecryptHandler mHandler;
    private OptionListener optionListener = null;
    private onInfoClickListener infoClickListener = null;

    public SafeTextAdapter(TextFileListActivity mContext, List<SafeFile> files, String password,
                           FileDecryptManager mFileDecryptManager) {
        this.mContext = mContext;
        this.files = files;
        this.password = password;
        // 在拿到Activity之后再创建Handler，否则弱引用持有的是null
        mHandler = new DecryptHandler(mContext);
        mFileDecryptManager.setHandler(mHandler);
    }

    public void setListView(ListView listView) {
        this.fileLv = listView;
    }

    public void setCheckState(Map<Integer, Boolean> list) {
        this.checkStateList = list;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public SafeFile getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.safe_text_list_item, parent, false);
            new ViewHolder(convertView);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        final SafeFile file = getItem(position);
        // Reset on each bind so one row's link state does not carry into the next row.
        isLINK = false;

        // Text-like types use the single-line detail layout with decrypted text; every other type
        // uses the name, time and size layout.
        if (file.getFileType() == EnumType.SafeFileType.TEXT.value
                || file.getFileType() == EnumType.SafeFileType.LINK.value
                || file.getFileType() == EnumType.SafeFileType.LINKVIDEO.value) {
            viewHolder.detailLayout.setVisibility(View.VISIBLE);
            viewHolder.fileInfoBt.setVisibility(View.VISIBLE);
            viewHolder.mutilDetailLayout.setVisibility(View.GONE);
            String fileText = file.getFileText();

            try {
                //randomKey解密得到的明文才能是文件的素钥,再使用此素钥解密文件
                String randomKey = AESFileUtils.decryptText(file.getRandomKey(),
                        password);
                String decryContent = AESFileUtils.decryptText(fileText,
                        randomKey);

                // For plain text both stay null and the decrypted text is shown directly; for link
                // types they hold the parsed content and linkUrl.
                String content = null;
                String islink = null;
                if (file.getFileType() == EnumType.SafeFileType.LINK.value
                        || file.getFileType() == EnumType.SafeFileType.LINKVIDEO.value) {
                    content = TextFileListActivity
                            .getLinkSafefileContent(decryContent).get("content");
                    islink = TextFileListActivity
                            .getLinkSafefileContent(decryContent).get("linkUrl");
                }

                if (islink != null) {

                    // Non-blank content makes the title content followed by linkUrl, read through
                    // this class's parser, with a toast when that parser returns null. Blank
                    // content shows the link's own title and marks the row with isLINK.
                    if (!TextUtils.isEmpty(content.trim())) {

                        isLINK = false;
                        if (getLinkSafefileContent(decryContent) != null) {
                            title = getLinkSafefileContent(decryContent).get("content")
                                    + getLinkSafefileContent(decryContent).get("linkUrl");
                        } else {
                            Toast.makeText(mContext, mContext.getString(R.string.safe_textfist_analysis), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        isLINK = true;
                        title = TextFileListActivity.getLinkSafefileContent(decryContent)
                                .get("title");
                    }

                    // Text containing face codes becomes a spannable with expression images; other
                    // text is set as is.
                    if (FacesDataPageUtil.getInstace().isFaces(title)) {

                        SpannableString expressionString = FacesDataPageUtil
                                .getInstace().getExpressionString(mContext,
                                        title.trim(),
                                        33);

                        viewHolder.textNameTv.setSpanText(expressionString);
                    } else {
                        viewHolder.textNameTv.setSpanText(title);
                    }

                } else {

                    if (FacesDataPageUtil.getInstace().isFaces(decryContent)) {

                        SpannableString expressionString = FacesDataPageUtil
                                .getInstace().getExpressionString(mContext,
                                        decryContent.trim(),
                                        33);

                        viewHolder.textNameTv.setSpanText(expressionString);
                    } else {
                        viewHolder.textNameTv.setSpanText(decryContent);
                    }

                }

            } catch (Exception e) {
                // Any failure in decrypting or parsing prints the trace and clears the row text.
                // Binding continues with the icon and check box below.
                e.printStackTrace();
                viewHolder.textNameTv.setSpanText("");
            }

        } else {
            viewHolder.mutilDetailLayout.setVisibility(View.VISIBLE);
            viewHolder.detailLayout.setVisibility(View.GONE);
            viewHolder.fileInfoBt.setVisibility(View.VISIBLE);
            viewHolder.multifileNameTv.setText(file.getName());// 将文件名设置到TextView上
            viewHolder.multifileTimeTv.setText(UnitConversion
                    .dateCurrentToDate((file.getCreateTime()), null));
            viewHolder.multifileSizeTv.setText(UnitConversion
                    .getConverValue((file.getSize())));
        }

        // A null map leaves the check box untouched, because neither branch matches it.
        if (null != checkStateList && checkStateList.size() > 0) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            if (this.checkStateList.get(position) != null) {
                viewHolder.checkBox
                        .setChecked((this.checkStateList.get(position))
                                .booleanValue());
            } else {
                viewHolder.checkBox.setChecked(false);
            }

        } else if (null != checkStateList && checkStateList.size() == 0) {
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.checkBox.setChecked(false);
        }

        // 如果有预览图则使用预览图，否则使用文件类型对应的Icon图标
        int picInt = ImageTypeIcon.getFileTypeImageBySize(file.getFileType(),
                EnumType.PictureSize.SIZE84.value);

        // Glide loads the thumbnail only when decryption is over, or for a link-type row that
        // shows its title. Link and link-video types swap in their own icon as the placeholder and
        // error image.
        if (file.getThumbPath() != null || !TextUtils.isEmpty(file.getThumbPath())) {// 当前有解密的缩略图
            if (file.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.value
                    || (EnumType.MessageType.LINK.value.equals(file
                    .getFileType() + "") && isLINK)) {
                String url = file.getThumbPath();
                if (file.getFileType() == EnumType.SafeFileType.LINKVIDEO.value) {
                    picInt = R.drawable.safetext_link_videoicon;
                } else if (EnumType.MessageType.LINK.value.equals(file
                        .getFileType() + "")) {
                    picInt = R.drawable.safetext_linkicon;
                }

                // Clears the image a recycled row still shows before Glide starts loading.
                viewHolder.textIv.setImageResource(0);
                Glide.with(mContext).load(url).placeholder(picInt)
                        .error(picInt).into(viewHolder.textIv);
            } else {
                viewHolder.textIv.setImageResource(picInt);
            }
        } else {
            viewHolder.textIv.setImageResource(picInt);
        }

        // 理新文本和链接标题用图标
        if (file.getFileType() == EnumType.SafeFileType.TEXT.value && !isLINK) {
            viewHolder.textIv.setImageResource(R.drawable.safetext_noteicon);
        } else if (file.getFileType() == EnumType.SafeFileType.LINK.value
                && isLINK) {
            if (TextUtils.isEmpty(file.getThumbPath())) {
                viewHolder.textIv.setImageResource(R.drawable.safetext_linkicon);
            }
        } else if (file.getFileType() == EnumType.SafeFileType.LINKVIDEO.value
                && isLINK) {
            if (TextUtils.isEmpty(file.getThumbPath())) {
                viewHolder.textIv
                        .setImageResource(R.drawable.safetext_link_videoicon);
            }
        }

        // This second pass runs after the first one and can override it. Text rows, and link rows
        // that show content, always get the note icon. Link rows that show a title get their link
        // icon only when there is no thumbnail.
        if (file.getFileType() == EnumType.SafeFileType.TEXT.value) {
            viewHolder.textIv.setImageResource(R.drawable.safetext_noteicon);
        } else if ((file.getFileType() == EnumType.SafeFileType.LINK.value
                || file.getFileType() == EnumType.SafeFileType.LINKVIDEO.value)
                && !isLINK) {
            viewHolder.textIv.setImageResource(R.drawable.safetext_noteicon);
        } else if (file.getFileType() == EnumType.SafeFileType.LINK.value
                && isLINK) {
            if (TextUtils.isEmpty(file.getThumbPath())) {
                viewHolder.textIv.setImageResource(R.drawable.safetext_linkicon);
            }
        } else if (file.getFileType() == EnumType.SafeFileType.LINKVIDEO.value
                && isLINK) {
            if (TextUtils.isEmpty(file.getThumbPath())) {
                viewHolder.textIv
                        .setImageResource(R.drawable.safetext_link_videoicon);
            }
        }

        // Rebound each time so the captured position fits the row a recycled view now shows.
        viewHolder.fileInfoBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoClickListener != null) {
                    infoClickListener.onInfoClick(v, position);
                }
            }
        });

        bindOptionListener(viewHolder, position);
        return convertView;
    }

    /**
     * Caches row subviews and stores itself as the view's tag. The four option icons receive
     * handlers in bindOptionListener on each bind.
     */
    public class ViewHolder {
        ImageView textIv;
        OtherFaceTextView textNameTv;
        LinearLayout fileInfoBt;
        CheckBox checkBox;
        TextView multifileNameTv;
        TextView multifileTimeTv;
        TextView multifileSizeTv;
        RelativeLayout detailLayout;
        RelativeLayout mutilDetailLayout;

        ImageView detailInfo;
        ImageView forward;
        ImageView move;
        ImageView delete;

        public ViewHolder(View view) {
            textIv = (ImageView) view.findViewById(R.id.iv_safe_text_item_text);
            textNameTv = (OtherFaceTextView) view.findViewById(R.id.tv_safe_text_item_name);
            fileInfoBt = (LinearLayout) view.findViewById(R.id.ll_safe_text_info);
            checkBox = (CheckBox) view.findViewById(R.id.iv_safe_text_item_chekbox);
            multifileNameTv = (TextView) view.findViewById(R.id.tv_safe_mutilfile_item_name);
            multifileTimeTv = (TextView) view.findViewById(R.id.tv_safe_mutilfile_item_time);
            multifileSizeTv = (TextView) view.findViewById(R.id.tv_safe_mutilfile_item_size);
            detailLayout = (RelativeLayout) view.findViewById(R.id.detail);
            mutilDetailLayout = (RelativeLayout) view.findViewById(R.id.detail_mutilfile_layout);

            detailInfo = (ImageView) view.findViewById(R.id.safe_text_item_info);
            forward = (ImageView) view.findViewById(R.id.safe_text_item_forward);
            move = (ImageView) view.findViewById(R.id.safe_text_item_move);
            delete = (ImageView) view.findViewById(R.id.safe_text_item_delete);

            view.setTag(this);
        }
    }

    /**
     * 解密Handler类，防止内存泄露
     *
     */
    class DecryptHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are pending. Once it is
         * gone, handleMessage drops incoming results.
         */
        WeakReference<TextFileListActivity> mActivity;

        DecryptHandler(TextFileListActivity activity) {
            mActivity = new WeakReference<TextFileListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TextFileListActivity theActivity = mActivity.get();
            if (theActivity != null) {
                int indext = -1;
                SafeFile curSafefile = (SafeFile) msg.obj;

                // Matches by file id, not object identity. The loop does not stop early, so if ids
                // repeat, the last match wins.
                for (int i = 0; i < files.size(); i++) {
                    if (curSafefile.getFileId() == files.get(i).getFileId()) {
                        indext = i;
                    }
                }
                if (indext < 0) {
                    notifyDataSetChanged(); // 没拿到index就刷新所有的view
                } else {
                    // Only picture and video rows are redrawn in place; a matched text or link row
                    // is left as is.
                    if (curSafefile.getFileType() == EnumType.SafeFileType.PICTURE.value
                            || curSafefile.getFileType() == EnumType.SafeFileType.VIDEO.value) {
                        updateView(indext);// 更新指定缩略图，避免闪烁
                    }
                }
            }
        }
    }

    /**
     * offset is the row relative to the first visible one; for example, index 7 with first visible
     * 3 gives child 3. Rows above the screen are skipped, and a missing child or holder triggers a
     * full refresh. A found row is rebound in the name, time and size layout with a refreshed
     * icon.
     */
    private void updateView(int index) {
        int visiblePos = fileLv.getFirstVisiblePosition();
        int offset = index - visiblePos;// 只有在可见区域才更新
        if (offset >= 0) {
            View view = fileLv.getChildAt(offset);
            if (view == null) {
                notifyDataSetChanged();// 根本就没拿到View刷新全部
            } else {
                SafeFile safefile = files.get(index);
                ViewHolder viewholder = (ViewHolder) view.getTag();

                if (viewholder == null) {
                    notifyDataSetChanged();
                } else {

                    viewholder.mutilDetailLayout.setVisibility(View.VISIBLE);
                    viewholder.detailLayout.setVisibility(View.GONE);
                    viewholder.fileInfoBt.setVisibility(View.VISIBLE);
                    viewholder.multifileNameTv.setText(safefile.getName());// 将文件名设置到TextView上
                    viewholder.multifileTimeTv.setText(UnitConversion
                            .dateCurrentToDate((safefile.getCreateTime()), null));
                    viewholder.multifileSizeTv.setText(UnitConversion
                            .getConverValue((safefile.getSize())));

                    // 如果有预览图则使用预览图，否则使用文件类型对应的Icon图标
                    int picInt = ImageTypeIcon.getFileTypeImageBySize(
                            safefile.getFileType(),
                            EnumType.PictureSize.SIZE84.value);
                    if (safefile.getThumbPath() != null
                            || !"".equals(safefile.getThumbPath())
                            || safefile.getThumbPath().length() > 0) {
                        // Glide loads the thumbnail only once decryption is over; until then, the
                        // file type icon stays.
                        if (safefile.getDecryptStatus() == EnumType.DecryptStatus.DESCRYPT_OVER.value) {
                            String url = safefile.getThumbPath();

                            viewholder.textIv.setImageResource(0);
                            Glide.with(mContext).load(url).placeholder(picInt).error(picInt).into(viewholder.textIv);
                        } else {
                            viewholder.textIv.setImageResource(picInt);
                        }

                    } else {
                        viewholder.textIv.setImageResource(picInt);
                    }
                }
            }
        }
    }

    /**
     * 获取SafefileContent的内容
     *
     * @param content
     * @return Map<String, String>
     */
    public static Map<String, String> getLinkSafefileContent(String content) {
        // Returns null unless the text contains all three words; only then does JsonUtil build the
        // map. The check is a substring test, so the words can appear anywhere in the text, not
        // only as keys.
        Map<String, String> map = null;
        if (content.contains("title") && content.contains("content")
                && content.contains("linkUrl")) {
            map = JsonUtil.stringJson2Map(content);
        }
        return map;
    }

    /**
     * 信息按钮点击监听器
     */
    public interface onInfoClickListener {
        void onInfoClick(View v, int position);
    }

    public void setInfoClickListener(onInfoClickListener clickListener) {
        this.infoClickListener = clickListener;
    }

    public void setOptionListener(OptionListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * Each option icon passes its view and the row position to optionListener; with no listener
     * set, taps do nothing.
     */
    private void bindOptionListener(ViewHolder holder, final int position) {
        holder.detailInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.detailInfo(v, position);
                }
            }
        });

        holder.forward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.forward(v, position);
                }
            }
        });

        holder.move.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.move(v, position);
                }
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (optionListener != null) {
                    optionListener.delete(v, position);
                }
            }
        });
    }

    /**
     * Implemented by the screen to act on a row's forward, delete, move and detail icons, using
     * the position given by bindOptionListener.
     */
    public interface OptionListener {
        void forward(View view, int position);

        void delete(View view, int position);

        void move(View view, int position);

        void detailInfo(View view, int position);
    }
}
