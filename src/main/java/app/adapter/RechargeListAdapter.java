/*
 * Feeds a recharge grid with preset amounts taken from the first RechargeConfig in the list,
 * optionally followed by one extra cell holding a free amount EditText. getCount and getView agree
 * on layout: with showInput true the count is items plus one and the last position becomes the
 * input cell. Preset cells are filled by bindRechargeItem, whose colours come from
 * applySelectedStyle comparing against selectedIndex.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import app.model.RechargeConfig;

import app.util.RangeInputFilter;

import java.util.List;

import org.xutils.x;

public class RechargeListAdapter extends DataListAdapter<RechargeConfig> {

    /**
     * Only element 0 is ever read; other groups in the list are ignored.
     */
    public List<RechargeConfig> rechargeGroups;
    public boolean showInput = true;
    /**
     * Position of the highlighted cell; the default -1 matches no position, so nothing starts
     * selected.
     */
    public int selectedIndex = -1;
    public boolean clearInputPending = false; // clear the input field on its next bind

    public TextWatcher textWatcher;
    /**
     * Reassigned on every getView, so it refers to the EditText of the row bound most recently,
     * not necessarily the input cell.
     */
    public EditText amountInput;

    /**
     * The context argument is unused; only the flag is set, and getView consumes it once, the next
     * time the input cell is bound.
     */
    public void requestClearInput(Context context) {
        clearInputPending = true;
    }

    // binds a single preset recharge item
    public final void bindRechargeItem(int position, ViewGroup parent, View rechargeItem, TextView account, TextView price,
                                  ImageView promotionTag, View line, TextView tipView, Context context) {
        if (null == rechargeGroups) {
            return;
        }

        String currency = rechargeGroups.get(0).getCurrency();
        RechargeConfig.RechargeItem item = rechargeGroups.get(0).getItems().get(position);
        applySelectedStyle(position, rechargeItem, parent.getContext(), price, account, tipView, line);
        // show the promotion tag image if the item is flagged
        if (item.isShowActFlag()) {
            promotionTag.setVisibility(View.VISIBLE);
            x.image().bind(promotionTag, item.getActImg());
        } else {
            promotionTag.setVisibility(View.GONE);
        }

        // show price if so
        String priceValue = item.getDonationPrice();
        // A missing donation price or one parsing to zero, such as "0.00", hides the price and
        // shows the divider line in its place; otherwise the text is the price label, a colon, the
        // currency and the raw price string.
        if (TextUtils.isEmpty(priceValue) || Double.valueOf(priceValue) == 0) {
            price.setVisibility(View.GONE);
            line.setVisibility(View.VISIBLE);
        } else {
            price.setVisibility(View.VISIBLE);
            line.setVisibility(View.GONE);
            price.setText(parent.getContext().getResources().getString(R.string.price) + ":" + currency + priceValue);
        }

        tipView.setText(context.getString(R.string.recharge_tip));
        account.setText(item.getItemName());
    }

    public void setShowInput(boolean showInput) {
        this.showInput = showInput;
    }

    public void setTextWatcher(TextWatcher textWatcher) {
        this.textWatcher = textWatcher;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void configureInput(final EditText inputView, RechargeConfig config) {
        // The range filter is installed only when both limits are present; its lower bound is
        // fixed at "1" and the upper at the configured maximum.
        if (!TextUtils.isEmpty(config.getMaxAmount()) && !TextUtils.isEmpty(config.getMinAmount())) {
            RangeInputFilter filter = new RangeInputFilter("1", config.getMaxAmount(), inputView.getContext());
            inputView.setFilters(new InputFilter[]{filter});
        }
        // The cursor stays hidden until the first touch-down; returning false leaves the touch for
        // the EditText's own handling, so focus and the keyboard still work.
        inputView.setCursorVisible(false);
        inputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    inputView.setCursorVisible(true);
                }
                return false;
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = View.inflate(parent.getContext(), R.layout.item_wallet_recharge, null);
        }

        View rechargeItem = convertView.findViewById(R.id.rl_recharge_bg);
        TextView rechargeAccount = (TextView) convertView.findViewById(R.id.tv_account);
        TextView rechargePrice = (TextView) convertView.findViewById(R.id.tv_recharge_price);
        ImageView ivPromotionTag = (ImageView) convertView.findViewById(R.id.iv_left_top);
        amountInput = (EditText) convertView.findViewById(R.id.et_input_recharge);
        View lineView = convertView.findViewById(R.id.view_horizontal_line);
        TextView tipView = (TextView) convertView.findViewById(R.id.tv_recharge);
        Context context = parent.getContext();
        // Visibilities are reset first because a recycled view may have served as the input cell
        // earlier.
        amountInput.setVisibility(View.GONE);
        rechargeAccount.setVisibility(View.VISIBLE);

        if (showInput) {
            // With 4 presets and showInput true, getCount is 5: positions 0 to 3 bind presets and
            // position 4 becomes the input.
            if (position < getCount() - 1) {
                bindRechargeItem(position, parent, rechargeItem, rechargeAccount, rechargePrice, ivPromotionTag, lineView, tipView, context);
            } else {
                // Removing before adding keeps one copy of the watcher attached when the same view
                // is rebound.
                amountInput.removeTextChangedListener(textWatcher);
                amountInput.addTextChangedListener(textWatcher);
                amountInput.setVisibility(View.VISIBLE);
                if (clearInputPending) {
                    amountInput.setText("");
                    clearInputPending = false;
                }
                rechargeAccount.setVisibility(View.GONE);
                configureInput(amountInput, rechargeGroups.get(0));
            }
        } else {
            bindRechargeItem(position, parent, rechargeItem, rechargeAccount, rechargePrice, ivPromotionTag, lineView, tipView, context);
        }

        return convertView;
    }

    public final void applySelectedStyle(int position, View rechargeItam, Context context, TextView tvPrice, TextView tvAccount, TextView tvTip, View lineView) {
        // The selected cell gets the blue rounded background with all text and the divider white;
        // the others get a gray outline, a blue item name and gray price and tip.
        if (position == selectedIndex) {
            rechargeItam.setBackgroundResource(R.drawable.shape_bg_gcblue_corner);
            tvPrice.setTextColor(Color.WHITE);
            tvAccount.setTextColor(Color.WHITE);
            tvTip.setTextColor(Color.WHITE);
            lineView.setBackgroundColor(Color.WHITE);
        } else {
            rechargeItam.setBackgroundResource(R.drawable.shape_d8gray_corner_rect);
            int selectedColor = context.getResources().getColor(R.color.gc_blue);
            int unSelecteColor = context.getResources().getColor(R.color.gc_gray_33);
            tvPrice.setTextColor(unSelecteColor);
            tvAccount.setTextColor(selectedColor);
            lineView.setBackgroundColor(context.getResources().getColor(R.color.gc_gray_99));
            tvTip.setTextColor(unSelecteColor);
        }
    }

    @Override
    public int getCount() {
        if (null != rechargeGroups) {
            List<RechargeConfig.RechargeItem> rechargeItems = rechargeGroups.get(0).getItems();
            if (showInput) {

                // The extra one is the input cell; a null item list gives zero cells even with
                // showInput set.
                return rechargeItems != null ? rechargeItems.size() + 1 : 0;
            } else {
                return rechargeItems != null ? rechargeItems.size() : 0;
            }
        }
        return 0;
    }

    @Override
    public void setData(List<RechargeConfig> data) {
        // Replaces the groups and redraws; selectedIndex is not reset here.
        this.rechargeGroups = data;
        notifyDataSetChanged();
    }
}
