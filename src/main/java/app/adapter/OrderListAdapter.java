/*
 * Binds each order summary to a list row: order time, status, a mask for canceled orders, and up
 * to two product slots filled from the order's goods. Rows are recycled through a ViewHolder
 * stored as the view tag, so every bind must reset each view it may have changed earlier. Status
 * colours are read from resources once, on the first inflation, and kept in the two colour fields.
 * Product images load through the xUtils image loader with one shared ImageOptions.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import app.base.ViewHolder;
import app.model.OrderGoods;
import app.model.OrderSummary;
import app.util.AppSettings;

import java.util.List;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class OrderListAdapter extends DataListAdapter<OrderSummary.OrderItem> {

    /**
     * Resolved lazily in getView; zero means not yet loaded, which is why that value serves as the
     * check.
     */
    public int colorRed;
    public int colorBlack;

    /**
     * Shared by every image bind; loading and failure both show default_pak, stretched to the view
     * with FIT_XY.
     */
    public ImageOptions imageOptions = new ImageOptions.Builder().setLoadingDrawableId(R.drawable.default_pak)
            .setFailureDrawableId(R.drawable.default_pak)
            .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
            .setImageScaleType(ImageView.ScaleType.FIT_XY).build();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A new row is inflated and its child views looked up once; a recycled row reuses the
        // holder from its tag.
        if (convertView == null) {
            if (colorRed == 0) {
                Context context = parent.getContext();
                colorRed = context.getResources().getColor(R.color.gc_red);
                colorBlack = context.getResources().getColor(R.color.gc_black);
            }
            // Inflated without a parent, so the root's layout params from the XML are not applied
            // against the list.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_order, null);

            holder = new ViewHolder();
            holder.orderDate = (TextView) convertView.findViewById(R.id.tv_order_date);
            holder.statusView = (TextView) convertView.findViewById(R.id.tv_order_status);
            holder.maskView = convertView.findViewById(R.id.view_mask);
            holder.productLayout = (ViewGroup) convertView.findViewById(R.id.layout_procuct);
            holder.image = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.price = (TextView) convertView.findViewById(R.id.tv_price);
            holder.count = (TextView) convertView.findViewById(R.id.tv_count);
            holder.product2Layout = convertView.findViewById(R.id.layout_product_2);
            holder.image2 = (ImageView) convertView.findViewById(R.id.iv_image_2);
            holder.title2 = (TextView) convertView.findViewById(R.id.tv_title_2);
            holder.price2 = (TextView) convertView.findViewById(R.id.tv_price_2);
            holder.count2 = (TextView) convertView.findViewById(R.id.tv_count_2);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderSummary.OrderItem orderItem = getData().get(position);
        holder.orderDate.setText(orderItem.getOrderTime());
        holder.statusView.setText(orderItem.getOrderStatusName());

        String status = orderItem.getOrderStatus();
        // Pending states def, unconfirmed and write colour the status red; any other value falls
        // back to black. The switch matches case exactly, while the canceled check below ignores
        // case.
        switch (status) {
            case "def" :
            case "unconfirmed" :
            case "write" :
                holder.statusView.setTextColor(colorRed);
                break;
            default :
                holder.statusView.setTextColor(colorBlack);
        }
        if ("canceled".equalsIgnoreCase(status)) {  // if order is canceled, show the mask view
            holder.maskView.setVisibility(View.VISIBLE);
        } else {
            // Hiding explicitly matters because a recycled row may still carry the mask from a
            // canceled order.
            holder.maskView.setVisibility(View.GONE);
        }

        List<OrderGoods> goodsList = orderItem.getGoods();
        // With no goods, the row returns after clearing the first product slot and hiding the second.
        if (goodsList == null || goodsList.isEmpty()) {
            holder.product2Layout.setVisibility(View.GONE);
            holder.image.setImageResource(R.drawable.default_pak);
            holder.title.setText("");
            holder.price.setText("");
            holder.count.setText("");
            return convertView;
        }

        // One item hides the second slot; two or more show it.
        int goodsCount = goodsList.size();
        if (goodsCount <= 1) {
            holder.product2Layout.setVisibility(View.GONE);
        } else {
            holder.product2Layout.setVisibility(View.VISIBLE);
        }
        OrderGoods order;
        String price, imgUrl, name, count;
        for (int i = 0; i < goodsCount; i++) {
            order = goodsList.get(i);
            // The price comes from the order's currency and total fee, not from the goods entry,
            // so both slots show the same text: the currency prefix followed by the fee with two
            // decimals.
            price = orderItem.getCurrency() + AppSettings.TWO_DECIMAL_FORMAT.format(orderItem.getOrderFee());
            imgUrl = order.getGoodsImg();
            name = order.getGoodsName();
            count = String.valueOf(order.getCount());
            // With three goods, i=0 and i=1 fill the slots and i=2 returns the row at once,
            // leaving later goods unread.
            if (i == 0) {
                x.image().bind(holder.image, imgUrl, imageOptions);
                holder.title.setText(name);
                holder.count.setText(count);
                holder.price.setText(price);
            } else if (i == 1) {
                x.image().bind(holder.image2, imgUrl, imageOptions);
                holder.title2.setText(name);
                holder.count2.setText(count);
                holder.price2.setText(price);
            } else {
                // only the first two products are shown
                return convertView;
            }
        }

        return convertView;
    }

}
