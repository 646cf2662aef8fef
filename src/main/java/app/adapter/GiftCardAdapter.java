/*
 * Shows gift cards as rows with number, password, balance, purchase time, a bound or unbound
 * status, and an action view. Colours and label strings are loaded from resources into static
 * fields on the first getView call and then shared by every instance. The action view carries its
 * row position as its tag, so the listener set through setClickListener receives a view whose tag
 * is that position.
 */
package app.adapter;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import app.model.GiftCardList2;
import app.base.ViewHolder;

public class GiftCardAdapter extends DataListAdapter<GiftCardList2.GiftCard> {

    /**
     * Zero marks the static resources as not yet loaded; all seven are filled together while it is
     * zero.
     */
    public static int boundColor;
    public static int activeColor;
    public static int unboundColor;
    public static int whiteColor;
    public static String cardNumberLabel;
    public static String passwordLabel;
    public static String buyTimeLabel;

    public View.OnClickListener clickListener;

    /**
     * Holds the holder of the row bound most recently and is replaced on every getView call.
     */
    public ViewHolder holder;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (boundColor == 0) {
            Resources res = parent.getContext().getResources();
            boundColor = res.getColor(R.color.gc_gray_33);
            whiteColor = res.getColor(R.color.white);
            unboundColor = res.getColor(R.color.gc_red);
            activeColor = res.getColor(R.color.gc_blue);
            cardNumberLabel = res.getString(R.string.card_number);
            passwordLabel = res.getString(R.string.giftcard_psd);
            buyTimeLabel = res.getString(R.string.giftcard_buy_time);
        }

        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_giftcard_info, null);
            holder = new ViewHolder();
            holder.actionText = (TextView) convertView.findViewById(R.id.tv_use_giftcard);
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_card_number);
            holder.detailText = (TextView) convertView.findViewById(R.id.tv_card_psd);
            holder.amountText = (TextView) convertView.findViewById(R.id.tv_giftcard_amount);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_giftcard_buy_time);
            holder.statusText = (TextView) convertView.findViewById(R.id.tv_giftcard_bind);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        GiftCardList2.GiftCard data = getItem(position);
        //绑定序列号
        holder.titleText.setText(cardNumberLabel + data.getGiftNumber());
        //绑定密码
        holder.detailText.setText(passwordLabel + data.getGiftPassWord());
        //设置余额
        holder.amountText.setText(data.getTotalAmountString());

        //设置购买时间
        holder.timeText.setText(buyTimeLabel + data.getGenerateTime());
        //设置是否绑定了
        if (data.isBinding()) {
            // A bound card disables the action view and colours it white; an unbound card enables
            // it in the active colour and shows its status in gc_red.
            holder.statusText.setTextColor(boundColor);
            holder.statusText.setText(R.string.has_bind);
            holder.actionText.setEnabled(false);
            holder.actionText.setTextColor(whiteColor);
        } else {
            holder.statusText.setTextColor(unboundColor);
            holder.statusText.setText(R.string.tip_no_bind);
            holder.actionText.setEnabled(true);
            holder.actionText.setTextColor(activeColor);
        }
        // Tag and listener are set again on each bind because recycled rows still carry the
        // previous position.
        holder.actionText.setTag(position);
        holder.actionText.setOnClickListener(clickListener);
        return convertView;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        // Rows that are already bound keep the previous listener until they are bound again.
        this.clickListener = clickListener;
    }
}
