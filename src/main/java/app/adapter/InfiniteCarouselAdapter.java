/*
 * Presents a list of countries as an endless carousel. getCount reports Integer.MAX_VALUE whenever
 * there is data, and getItem reduces any position modulo the real size to pick a country. Each
 * page loads the country's image through xUtils, using a default drawable while loading and on
 * failure, and draws the page at currentPos at full scale while other pages shrink to 80%.
 * setCurrentPos redraws only when the selected page changes.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elmevik.ws.myapp.R;

import app.model.Country2;

import app.common.Logger;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class InfiniteCarouselAdapter extends DataListAdapter<Country2> {

    public int currentPos;
    public ImageOptions imageOptions;

    public InfiniteCarouselAdapter() {
        currentPos = 0;
        imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.country_all_top_default)
                .setFailureDrawableId(R.drawable.country_all_top_default)
                .setImageScaleType(ImageView.ScaleType.FIT_XY).build();
    }


    @Override
    public Country2 getItem(int position) {
        int c = super.getCount();
        if (c <= 0) {
            return null;
        }
        // With 5 countries, position 12 maps to index 2.
        return super.getItem(position % c);
    }

    public void setCurrentPos(int pos) {
        pos = fixPos(pos);
        if (currentPos != pos) {
            currentPos = pos;
            notifyDataSetChanged();
        }
    }

    public final int fixPos(int pos) {
        // This calls the overridden getCount, so c is Integer.MAX_VALUE and any position below it
        // comes back unchanged; -1 means there is no data.
        int c = getCount();
        if (c <= 0) {
            return -1;
        }
        return pos % c;
    }

    @Override
    public int getCount() {
        int c = super.getCount();
        if (c <= 0) {
            return 0;
        }
        return Integer.MAX_VALUE;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vp_countrylist, null);
        }
        ImageView iv_countrys = (ImageView) convertView.findViewById(R.id.iv_countrys);

        // pos stays the raw adapter position, so it is compared with the raw position kept by
        // setCurrentPos, while getItem still picks the country modulo the real size.
        int pos = fixPos(position);
        if (pos < 0) {
            Logger.i("pos=" + pos);
            return convertView;
        }
        Country2 country = getItem(pos);
        if (country == null) {
            Logger.i("pos=" + pos + " country is null");
            return convertView;
        }
        x.image().bind(iv_countrys, country.getImgM(), imageOptions);
        // Non-current pages are scaled to 0.8, so a 100-pixel image shows at 80 pixels.
        if (currentPos == pos) {
            iv_countrys.setScaleY(1);
            iv_countrys.setScaleX(1);
        } else {
            iv_countrys.setScaleY(0.8f);
            iv_countrys.setScaleX(0.8f);
        }
        return convertView;
    }
}
