/*
 * Holds a closable banner image that stays hidden until it is given a non-empty URL. The image is
 * loaded asynchronously through xUtils. Tapping the close icon hides the view and sets isClose,
 * and callers can query that flag.
 */
package com.elmevik.ws.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elmevik.ws.myapp.R;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class BannerCloseView extends RelativeLayout{

    /**
     * True after the user taps close or after an empty URL is set. A later non-empty URL resets it
     * to false.
     */
    public boolean isClose = false;
    public ImageView iv_banner;

    public BannerCloseView(Context context) {
        super(context);
        init();
    }

    public BannerCloseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BannerCloseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Starts hidden, so nothing shows until setBannerUrl receives a real URL.
        setVisibility(View.GONE);
        // The layout is inflated directly into this view, so both image views are found among its
        // children.
        View item = RelativeLayout.inflate(getContext(), R.layout.layout_banner_close, this);
        ImageView iv = (ImageView) item.findViewById(R.id.iv_banner_close);
        iv_banner = (ImageView) item.findViewById(R.id.iv_banner);

        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BannerCloseView.this.setVisibility(View.GONE);
                isClose = true;
            }
        });
    }

    public boolean isClose(){
        return isClose;
    }

    public void setBannerUrl(String url,int defImg){
        // Null and "" are treated the same way: the banner hides and counts as closed.
        if(TextUtils.isEmpty(url)){
            this.isClose = true;
            setVisibility(View.GONE);
        }else{
            // A new non-empty URL shows the banner again even if the user closed it before.
            this.isClose =  false;
            setVisibility(View.VISIBLE);
            // defImg is used as both the loading and failure placeholder, and images and
            // placeholders alike are stretched with FIT_XY.
            ImageOptions options = new ImageOptions.Builder().setFailureDrawableId(defImg)
                    .setLoadingDrawableId(defImg).setImageScaleType(ImageView.ScaleType.FIT_XY)
                    .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY).build();
            x.image().bind(iv_banner, url, options);
        }
    }

}
