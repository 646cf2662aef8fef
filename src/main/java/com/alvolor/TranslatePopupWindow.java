/*
 * A bottom popup lets the user pick a source language, then a target language drawn from that
 * source's own target list. setListData fills the source list and a map from each source value to
 * its targets, and setParam sets the current ids and which tab is active; both come before
 * showListPopupWindow. The first show builds the views and listeners, and later shows reuse the
 * same window. Tapping a row updates the ids and the circle images and saves each image as a PNG,
 * which setListData reloads. Dismissing restores the window, reports the choice, stores it in
 * SharedPreferences and clears the lists.
 */
package com.alvolor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.base.widget.CircleImageView;
import com.base.widget.SideBar;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.Language;

import app.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.base.ViewHolder;

import app.common.Logger;

import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.x;

import app.adapter.DataListAdapter;

/**
 * 语言list页面
 */
public class TranslatePopupWindow implements View.OnClickListener {
    /**
     * Held weakly so the popup does not keep the activity alive; several methods return early once
     * it has been cleared.
     */
    public WeakReference<Activity> mRef;
    // 数据源 左
    public List<Language> mSrcList;
    // 数据源 右
    public Map<String, List<Language>> mMapList = new HashMap<>();
    public ListView mListView;
    public PopupWindow popupWindow = null;
    public SideBar mSideBar;

    //  当前选取的 左 1，右 2
    public int srcOrDst = 1;
    /**
     * Adapter position of the last tapped row, or -1 for none; it is reset whenever the tab
     * changes or the popup is shown again.
     */
    public int selItemIndex = -1;

    public CircleImageView mSelSrc;
    public CircleImageView mSelDst;
    public SelectListener mListener;
    /**
     * Bitmaps read back from the saved PNGs by setListData; they are applied to the circles only
     * when the popup is first built, and are nulled on dismiss.
     */
    public Bitmap mSrcImage;
    public Bitmap mDstImage;
    public TranslateProgressBar mProgressBar;

    // 选中的 id
    public String srcId;
    /**
     * Values and display names of the chosen pair: seeded by setParam, changed by row taps, and
     * handed to the listener and preferences on dismiss.
     */
    public String dstId;
    public String srcLang;
    public String dstLang;

    /**
     * Receives the flag of the target that is picked automatically when a new source is tapped; it
     * shows the flag on the target circle and saves it as dst.png.
     */
    public Callback.CommonCallback<Drawable> commonCallback = new Callback.CommonCallback<Drawable>() {
        @Override
        public void onSuccess(Drawable drawable) {
            mSelDst.setImageDrawable(drawable);
            savePicture(false, drawable);
        }

        @Override
        public void onError(Throwable throwable, boolean b) {

        }

        @Override
        public void onCancelled(CancelledException e) {

        }

        @Override
        public void onFinished() {

        }
    };

    // 适配器
    public DataListAdapter<Language> mAdapter = new DataListAdapter<Language>() {
        @Override
        public View getView(int pos, View convertView, ViewGroup arg2) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                Context ctx = mRef.get();
                if (ctx == null) {
                    return convertView;
                }
                convertView = LayoutInflater.from(ctx).inflate(R.layout.item_list_translatepop, null);
                convertView.findViewById(R.id.list_language).setMinimumHeight(ImageUtils.dipToPx(ctx, 60));
                holder.countryImg = convertView.findViewById(R.id.country_img);
                holder.tvLanguage = convertView.findViewById(R.id.tv_language);
                holder.ivLanguage = convertView.findViewById(R.id.iv_language);
                holder.bottomLine = convertView.findViewById(R.id.bottom_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Language language = (Language) getItem(pos);
            holder.tvLanguage.setText(language.getName());
            holder.countryImg.setVisibility(View.VISIBLE);
            holder.bottomLine.setVisibility(View.GONE);
            // A missing image URL gets the default head drawable; otherwise xUtils binds the image
            // asynchronously, and optionsSmall shows that same drawable while loading and on
            // failure.
            if (language.getImg() != null) {
                x.image().bind(holder.countryImg, language.getImg(),
                        optionsSmall);
            } else {
                holder.countryImg.setImageResource(R.drawable.translate_list_head);
            }

            if (selItemIndex != -1) {
                if (selItemIndex == pos) {
                    holder.ivLanguage.setVisibility(View.VISIBLE);
                } else {
                    holder.ivLanguage.setVisibility(View.GONE);
                }
            }

            // The check mark marks the row whose value matches srcId on the source tab (srcOrDst
            // 1) or dstId on the target tab (2). For example, with srcOrDst 2 only the row whose
            // value equals dstId shows it.
            if ((TextUtils.equals(language.getValue(), srcId) && srcOrDst == 1)
                    || (TextUtils.equals(language.getValue(), dstId) && srcOrDst == 2)) {
                holder.ivLanguage.setVisibility(View.VISIBLE);
            } else {
                holder.ivLanguage.setVisibility(View.GONE);
            }
            return convertView;
        }

    };

    // 显示语言的图标
    public ImageOptions optionsSmall = new ImageOptions.Builder().setLoadingDrawableId(R.drawable.translate_list_head)
            .setFailureDrawableId(R.drawable.translate_list_head).setImageScaleType(ImageView.ScaleType.FIT_XY).build();

    /**
     * The progress overlay is built here, straight from the activity, so the activity must already
     * have its window content in place.
     */
    public TranslatePopupWindow(Activity activity, SelectListener listener) {
        mRef = new WeakReference<>(activity);
        mListener = listener;
        mProgressBar = new TranslateProgressBar(activity);
    }

    /**
     * The window is dimmed first, even if the activity has gone. The first call inflates, wires
     * and shows the popup at the bottom. Later calls only resync the tab highlight, clear the
     * tapped row and redraw, then show the same window as a drop-down below parentView.
     */
    public void showListPopupWindow(View parentView) {
        // 设置背景颜色变暗
        lightoff();
        if (popupWindow == null) {
            Context ctx = mRef.get();
            if (ctx == null) {
                return;
            }
            // 加载popupWindow的布局文件
            View contentView = View.inflate(ctx, R.layout.popupwindow_translate, null);
            mListView = contentView.findViewById(R.id.translate_language_list);
            contentView.findViewById(R.id.translate_hide).setOnClickListener(this);
            mSelSrc = contentView.findViewById(R.id.translate_src_sel);
            mSelSrc.setOnClickListener(this);
            // The bitmaps loaded by setListData reach the circles only on this first build; a
            // reshow does not reapply them.
            if (mSrcImage != null && mSelSrc != null) {
                mSelSrc.setImageBitmap(mSrcImage);
            }
            mSelDst = contentView.findViewById(R.id.translate_dst_sel);
            mSelDst.setOnClickListener(this);
            if (mDstImage != null && mSelDst != null) {
                mSelDst.setImageBitmap(mDstImage);
            }
            //实例化SlideBar和TextView
            mSideBar = contentView.findViewById(R.id.sidebar);
            TextView dialogTextView = contentView.findViewById(R.id.dialog);

            mSideBar.setTextView(dialogTextView);

            //设置右侧触摸监听
            mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
                @Override
                public void onTouchingLetterChanged(char s) {
                    Logger.e("Selected pos = " + s);
                    //该字母首次出现的位置
                    int position = mAdapter.getPositionForSection(s);
                    if (position != -1) {
                        mListView.setSelection(position);
                    }
                }
            });
            mSideBar.bringToFront();
            // 高度为屏幕的四分之三
            int height = (int) (mRef.get().getWindowManager().getDefaultDisplay().getHeight() / 4.0) * 3;
            // 创建一个PopuWidow对象
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, height);

            // 设置popupWindow的背景，这是 必要的步骤.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // 取得focus
            popupWindow.setFocusable(true);
            // 设置popupWindow外面可以点击
            popupWindow.setOutsideTouchable(true);
            // 显示PopupWindow，其中：
            // 第一个参数是PopupWindow的锚点，指定是以哪个控件为基准，在这个控件的某个方向上显示PopupWindow。
            // 第二个参数是出现在PopupWindow的锚点方向，使用Gravity定义.这里是靠下居中.
            // 第三第四个参数表示个偏移量,这里没有偏移.
            popupWindow.showAtLocation(parentView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            // 设置popWindow的消失事件
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // 设置背景颜色变亮
                    lighton();
                    mListener.onSelectResult(srcId, dstId, srcLang, dstLang);
                    saveLanguageInfo();
                    if (mSrcImage != null)
                        mSrcImage = null;
                    if (mDstImage != null)
                        mDstImage = null;
                    if (mSrcList != null) {
                        mSrcList.clear();
                        mSrcList = null;
                    }

                    if (mMapList != null) {
                        mMapList.clear();
                    }
                }
            });

            mListView.setAdapter(mAdapter);
            Drawable divider = ContextCompat.getDrawable(ctx, R.color.background);
            //设置分割线
            mListView.setDivider(divider);
            //设置分割线高度
            mListView.setDividerHeight(ImageUtils.dipToPx(ctx, 1));
            // The target tab shows the targets of srcId. With an empty srcId the adapter keeps
            // whatever setListData gave it.
            if (srcOrDst == 2) {
                // 目标
                mSelDst.setSelected(true);
                mSelSrc.setSelected(false);
                if (!TextUtils.isEmpty(srcId)) {
                    if (mMapList != null)
                        mAdapter.setData(mMapList.get(srcId));
                }

            } else {
                mSelDst.setSelected(false);
                mSelSrc.setSelected(true);

            }
            mAdapter.notifyDataSetChanged();
            // 选择监听
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    Language language = (Language) mAdapter.getItem(pos);
                    Logger.e("select:" + language);
                    // Tapping the already selected row does nothing.
                    if (pos != selItemIndex) {
                        // 原图标
                        View imgView = parent.getChildAt(selItemIndex);
                        if (imgView != null) {
                            imgView.findViewById(R.id.iv_language).setVisibility(View.GONE);
                        }
                        // 如果选中的和上次不同
                        selItemIndex = pos;
                        view.findViewById(R.id.iv_language).setVisibility(View.VISIBLE);
                        mAdapter.notifyDataSetChanged();
                        ImageView img = view.findViewById(R.id.country_img);

                        Drawable drawable = img.getDrawable();

                        // Picking a source also picks the first entry of its target list as the
                        // destination, and loads that entry's flag through commonCallback. This
                        // needs a non-empty target list in mMapList for the tapped value.
                        if (mSelSrc.isSelected()) {
                            srcId = language.getValue();
                            srcLang = language.getName();
                            mSelSrc.setImageDrawable(drawable);
                            savePicture(true, drawable);
                            x.image().loadDrawable(mMapList.get(srcId).get(0).getImg(), optionsSmall, commonCallback);
                            dstId = mMapList.get(srcId).get(0).getValue();
                            dstLang = mMapList.get(srcId).get(0).getName();
                        } else {
                            // Picking a target changes only the destination; the source stays as
                            // it was.
                            dstId = language.getValue();
                            dstLang = language.getName();
                            mSelDst.setImageDrawable(drawable);
                            savePicture(false, img.getDrawable());
                        }
                    }
                }
            });

        } else {
            // Reshow path: the tab highlight follows srcOrDst, which setParam may have changed
            // since the last show.
            mSelSrc.setSelected(srcOrDst == 1);
            mSelDst.setSelected(srcOrDst == 2);
            selItemIndex = -1;
            mAdapter.notifyDataSetChanged();
            //设置popupwindow产生位置
            popupWindow.showAsDropDown(parentView);
        }
    }

    @Override
    public void onClick(View view) {
        // Switching tabs swaps the adapter data (the source list, or the targets of srcId) and
        // clears the tapped row. The target case falls through into default, which only breaks.
        switch (view.getId()) {
            case R.id.translate_hide:
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                break;
            case R.id.translate_src_sel:
                // select left，change data，and change select language
                mSelSrc.setSelected(true);
                mSelDst.setSelected(false);
                // 重新刷新adapter数据
                mAdapter.setData(mSrcList);
                selItemIndex = -1;
                mAdapter.notifyDataSetChanged();
                srcOrDst = 1;
                break;
            case R.id.translate_dst_sel:
                // change data
                mSelSrc.setSelected(false);
                mSelDst.setSelected(true);
                mAdapter.setData(mMapList.get(srcId));
                selItemIndex = -1;
                mAdapter.notifyDataSetChanged();
                srcOrDst = 2;
            default:
                break;
        }
    }

    /**
     * An alpha of 0.3 on the activity window dims it behind the popup; lighton sets it back to 1.0
     * on dismiss.
     */
    private void lightoff() {
        WindowManager.LayoutParams params = mRef.get().getWindow().getAttributes();
        params.alpha = 0.3f;
        mRef.get().getWindow().setAttributes(params);
    }

    private void lighton() {
        WindowManager.LayoutParams params = mRef.get().getWindow().getAttributes();
        params.alpha = 1.0f;
        mRef.get().getWindow().setAttributes(params);
    }

    /**
     * Null data shows the network error toast and leaves all state unchanged. Otherwise the source
     * list is rebuilt and each value's target list is put into the map. A repeated value keeps
     * only the last target list, although it appears twice in the source list. Keys from earlier
     * calls stay in the map unless they are overwritten.
     */
    public void setListData(List<Language> data) {
        if (data == null) {
            Context ctx = mRef.get();
            if (ctx == null) {
                return;
            }
            Toast.makeText(ctx, R.string.title_network_err, Toast.LENGTH_SHORT).show();
            return;
        }
        mProgressBar.show();
        mSrcList = new ArrayList<>();
        for (Language language : data) {
            mSrcList.add(language);
            mMapList.put(language.getValue(), language.getTargetLanguageList());
        }

        // The adapter gets the data of the active tab: the sources for 1, or the targets of srcId
        // for 2.
        if (srcOrDst == 1) {
            mAdapter.setData(mSrcList);
        } else {
            mAdapter.setData(mMapList.get(srcId));
        }
        // A missing saved PNG leaves the earlier bitmap field as it was.
        Bitmap bitmap = getPicture(true);
        if (bitmap != null) {
            mSrcImage = bitmap;
        }

        bitmap = getPicture(false);
        if (bitmap != null) {
            mDstImage = bitmap;
        }
        mAdapter.notifyDataSetChanged();
        mProgressBar.hide();
    }

    /**
     * isSrc picks the tab that opens first: true selects the source tab (1), false the target tab
     * (2).
     */
    public void setParam(String srcId, String dstId, String srcLang, String dstLang, boolean isSrc) {
        this.srcId = srcId;
        this.dstId = dstId;
        this.srcLang = srcLang;
        this.dstLang = dstLang;
        if (isSrc) {
            srcOrDst = 1;
        } else {
            srcOrDst = 2;
        }
    }

    /**
     * 保存语种信息
     */
    private void saveLanguageInfo() {
        Context ctx = mRef.get();
        if (ctx == null) {
            return;
        }
        // 保存数据
        SharedPreferences settings = ctx.getSharedPreferences("translate_user_selected_lang", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String language = ctx.getResources().getConfiguration().locale.getLanguage();
        editor.putString("translate_locale_language", language);
        editor.putString("translate_src_lang_info", srcLang);
        editor.putString("translate_dst_lang_info", dstLang);
        editor.putString("translate_dst_language_id", dstId);
        editor.putString("translate_src_language_id", srcId);
        editor.apply();
    }

    /**
     * Called once per dismiss with the current values, which stay null if neither setParam nor a
     * tap ever set them.
     */
    public interface SelectListener {
        void onSelectResult(String srcId, String dstId, String srcLang, String dstLang);
    }

    /**
     * 保存图片
     */
    private void savePicture(boolean isSrc, Drawable picture) {
        String name = isSrc ? "src.png" : "dst.png";
        FileOutputStream out = null;
        try {
            Bitmap bitmap = ((BitmapDrawable) picture).getBitmap();
            File file = new File(App.requireInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and the
     * callers treat null as having no saved image.
     */
    private Bitmap getPicture(boolean isSrc) {
        String name = isSrc ? "src.png" : "dst.png";
        // 加载图标
        Bitmap bitmap = null;
        try {
            File file = new File(App.requireInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
            bitmap = BitmapFactory.decodeFile(file.getPath());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
