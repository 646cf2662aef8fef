package app.image;

import android.support.v4.app.Fragment;

/**
 * 图片加载入口: ImageLoader.with(fragment).load(url).into(imageView); images come through
 * x.image().
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static ImageRequest with(Fragment fragment) {
        return new ImageRequest(fragment);
    }
}
