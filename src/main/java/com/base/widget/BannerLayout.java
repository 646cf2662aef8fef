/*
 * Each setViewUrls call builds a ViewPager of image pages and a bottom row of dots, one per
 * address. A page change updates currentPosition and dims every dot but the current one. A
 * self-reposting Runnable moves to the next page every AUTO_PLAY_MS while there are at least two
 * pages. It stops on detach and restarts on attach or rebuild, and each start first removes any
 * pending run so only one chain exists.
 */
package com.base.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import org.xutils.common.util.DensityUtil;

/**
 * 轮播图: pages of images that turn by themselves, with a row of dots at the bottom.
 * Images are drawn by the ImageLoader the screen sets; a tap reports the page position.
 */
public class BannerLayout extends RelativeLayout {

    public interface ImageLoader {
        void displayImage(Context context, String path, ImageView imageView);
    }

    public interface OnBannerItemClickListener {
        void onItemClick(int position);
    }

    /** Time a page stays before the next one. */
    public static final long AUTO_PLAY_MS = 3000;

    public ImageLoader imageLoader;
    public OnBannerItemClickListener onBannerItemClickListener;
    public ViewPager pager;
    public LinearLayout indicatorLayout;
    public List<String> urls = new ArrayList<>();
    /**
     * Index of the selected page, which updateIndicator compares each dot against.
     */
    public int currentPosition;

    /**
     * Reposts itself after each step, so one post keeps it running until it is removed or there
     * are fewer than two pages.
     */
    public final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            if (pager != null && urls.size() > 1) {
                // Wraps with modulo: with 3 pages, page 2 goes to (2+1)%3 = 0.
                pager.setCurrentItem((pager.getCurrentItem() + 1) % urls.size(), true);
                postDelayed(this, AUTO_PLAY_MS);
            }
        }
    };

    public BannerLayout(Context context) {
        super(context);
    }

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener listener) {
        this.onBannerItemClickListener = listener;
    }

    /**
     * Rebuilds the pages for the given image addresses (null counts as none).
     */
    public void setViewUrls(List<String> viewUrls) {
        // Cancels any pending step first, so a rebuild does not leave two chains running.
        removeCallbacks(autoPlay);
        // Drops the old pager and dots, along with any other child of this layout.
        removeAllViews();
        // Copies the list, so later edits to the caller's list cannot change the count the adapter
        // reports.
        urls = viewUrls == null ? new ArrayList<String>() : new ArrayList<>(viewUrls);
        currentPosition = 0;

        pager = new ViewPager(getContext());
        pager.setAdapter(new BannerAdapter());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicatorLayout = new LinearLayout(getContext());
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        indicatorLayout.setGravity(Gravity.CENTER);
        LayoutParams indicatorParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(ALIGN_PARENT_BOTTOM);
        indicatorParams.bottomMargin = DensityUtil.dip2px(8);
        addView(indicatorLayout, indicatorParams);
        int size = DensityUtil.dip2px(6);
        for (int i = 0; i < urls.size(); i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(Color.WHITE);
            dot.setBackground(shape);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            // Half the dot size on each side leaves a gap between neighbouring dots equal to one
            // dot, 6dp.
            lp.leftMargin = lp.rightMargin = size / 2;
            indicatorLayout.addView(dot, lp);
        }
        // Runs after all dots exist, so the first dot starts fully opaque.
        updateIndicator();

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateIndicator();
            }
        });
        if (urls.size() > 1) {
            postDelayed(autoPlay, AUTO_PLAY_MS);
        }
    }

    /**
     * The selected dot gets alpha 1 and the rest get 0.4; this relies on setViewUrls having
     * created indicatorLayout.
     */
    public void updateIndicator() {
        for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
            indicatorLayout.getChildAt(i).setAlpha(i == currentPosition ? 1f : 0.4f);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a fixed height the banner is half as high as it is wide.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // For example, a width of 1080 px gives a height of 540 px.
            int height = MeasureSpec.getSize(widthMeasureSpec) / 2;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removes any pending run before posting, so attaching again does not add a second chain.
        removeCallbacks(autoPlay);
        if (urls.size() > 1) {
            postDelayed(autoPlay, AUTO_PLAY_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the pending step, so a detached banner no longer turns pages.
        removeCallbacks(autoPlay);
        super.onDetachedFromWindow();
    }

    public class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onBannerItemClickListener != null) {
                        onBannerItemClickListener.onItemClick(position);
                    }
                }
            });
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (imageLoader != null) {
                // With no loader set, the page stays empty.
                imageLoader.displayImage(getContext(), urls.get(position), imageView);
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem returned, which isViewFromObject matches
            // by identity.
            container.removeView((View) object);
        }
    }
}
