// Stand-in replacement of the xUtils3 library (org.xutils): how x.image() shows an image (loading
// and failure drawables, scale types, bitmap config).
package org.xutils.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageOptions {

    int loadingDrawableId;
    int failureDrawableId;
    ImageView.ScaleType placeholderScaleType;
    ImageView.ScaleType imageScaleType;
    Bitmap.Config config;

    ImageOptions() {
    }

    public static class Builder {
        private final ImageOptions options = new ImageOptions();

        public Builder setLoadingDrawableId(int loadingDrawableId) {
            options.loadingDrawableId = loadingDrawableId;
            return this;
        }

        public Builder setFailureDrawableId(int failureDrawableId) {
            options.failureDrawableId = failureDrawableId;
            return this;
        }

        public Builder setPlaceholderScaleType(ImageView.ScaleType placeholderScaleType) {
            options.placeholderScaleType = placeholderScaleType;
            return this;
        }

        public Builder setImageScaleType(ImageView.ScaleType imageScaleType) {
            options.imageScaleType = imageScaleType;
            return this;
        }

        public Builder setConfig(Bitmap.Config config) {
            options.config = config;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
