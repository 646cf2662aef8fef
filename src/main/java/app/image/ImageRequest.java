package app.image;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.ImageView;

import org.xutils.image.ImageOptions;
import org.xutils.x;

import app.imageoptions.IconOptions;

/**
 * One image load for a fragment's view: options, address, then into(ImageView) binds it through
 * x.image(). An empty address shows the fallback drawable (else the error drawable).
 */
public class ImageRequest {

    public final Fragment fragment;
    public IconOptions options = new IconOptions();
    public String url;

    public ImageRequest(Fragment fragment) {
        this.fragment = fragment;
    }

    public ImageRequest applyOptions(IconOptions options) {
        this.options = options == null ? new IconOptions() : options;
        return this;
    }

    public ImageRequest load(String url) {
        this.url = url;
        return this;
    }

    public void into(ImageView imageView) {
        int failureId = TextUtils.isEmpty(url) && options.fallbackId != 0 ? options.fallbackId : options.errorId;
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(options.placeholderId)
                .setFailureDrawableId(failureId)
                .build();
        x.image().bind(imageView, url, imageOptions);
    }
}
