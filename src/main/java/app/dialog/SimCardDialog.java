/*
 * Lets the user pick cards from a list in a dialog: one card by default, or, after setMaxSelect,
 * up to a cap of refundable cards. The adapter draws each card and reflects selectedCards, and the
 * item click handler edits that set and refreshes the list. bindViews wires the list, buttons and
 * height from the title, mode and card count held when it runs. getSelectedCards returns the live
 * set itself.
 */
package app.dialog;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.ViewHolder;
import app.model.HireCard;

import java.util.HashSet;
import java.util.List;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class SimCardDialog extends BaseDialog<List<HireCard>> {
    public ImageOptions imageOptions;
    public int titleRes;
    /**
     * -1 means single choice; zero or more caps how many cards may be picked.
     */
    public int maxSelect;
    public ListView cardList;
    public TextView okButton;

    // 是否是退卡页面.
    public boolean refundMode;
    /**
     * Membership uses HireCard's equals and hashCode; the adapter, the click handler and
     * getSelectedCards all share this one set.
     */
    public HashSet<HireCard> selectedCards;
    public DataListAdapter<HireCard> cardAdapter = new DataListAdapter<HireCard>() {
        // Holds the holder of the row bound last, taken back from each recycled row's tag.
        private ViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its views cached in a tag holder; a recycled row brings
            // its holder back, so each row view is looked up only once.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_dialog_card_list, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon_slogn);
                holder.cardNumber = (TextView) convertView.findViewById(R.id.tv_card_simid);
                holder.current = (TextView) convertView.findViewById(R.id.tv_current);
                holder.defaultIcon = (ImageView) convertView.findViewById(R.id.iv_address_default);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HireCard card = getItem(position);
            if (card != null) {
                x.image().bind(holder.icon, card.getIcon(), imageOptions);

                // 显示卡号.
                String cardNum = card.getCardName();
                // A card name, when present, is shown as it is; otherwise the card number is
                // grouped and masked.
                if (TextUtils.isEmpty(cardNum)) {
                    StringBuffer sb = new StringBuffer(30);

                    sb.append(card.getCardNum());
                    // Numbers of 15 characters or fewer are shown unmasked. Tabs go in from the
                    // highest index down so the lower positions stay valid: 1234567890123456789
                    // becomes 12345\t67890\t12345\t6789, and replacing indices 6 to 16 leaves
                    // 12345\t ***** \t ***** \t6789, so only the first five digits and those after
                    // the fifteenth remain.
                    if (sb.length() > 15) {
                        sb.insert(15, "\t");
                        sb.insert(10, "\t");
                        sb.insert(5, "\t");
                        sb.replace(6, 17, " ***** \t ***** ");
                    }
                    cardNum = sb.toString();
                }
                holder.cardNumber.setText(cardNum);

                if (card.getCurrent()) {
                    holder.current.setVisibility(View.VISIBLE);
                } else {
                    holder.current.setVisibility(View.GONE);
                }

                // Selection is drawn through the indicator's enabled state: disabled when
                // selected, enabled otherwise.
                if (selectedCards.contains(card)) {
                    holder.defaultIcon.setEnabled(false);
                } else {
                    holder.defaultIcon.setEnabled(true);
                }
                // In refund mode the indicator is hidden for cards that cannot be refunded;
                // outside refund mode its visibility is left unchanged.
                if (refundMode) {
                    if (card.canRefund()) {
                        holder.defaultIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.defaultIcon.setVisibility(View.GONE);
                    }
                }
            }
            return convertView;
        }
    };

    public SimCardDialog(Activity activity, View.OnClickListener listener) {
        super(activity, listener);

        // A blank card drawable stands in while an icon loads and when loading fails.
        imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.me_gift_card_bg_blank)
                .setFailureDrawableId(R.drawable.me_gift_card_bg_blank)
                .build();

        titleRes = R.string.dialog_card_select;
        // 默认-1，单选模式.
        maxSelect = -1;
        refundMode = false;
        selectedCards = new HashSet<>(8);
    }

    @Override
    public void bindViews(View v) {
        // 设置标题.
        TextView title = (TextView) v.findViewById(R.id.tv_title);
        // A zero title resource keeps the layout's own title.
        if (titleRes != 0 && title != null) {
            title.setText(titleRes);
        }

        cardList = (ListView) v.findViewById(R.id.lv_sim_card);
        okButton = (TextView) v.findViewById(R.id.view_ok);
        TextView newBtn = (TextView) findViewById(R.id.tv_use_new);

        int cardCount = cardAdapter.getCount();

        // A cap hides the new-card button; in single mode with cards, the first card starts
        // selected so OK has a choice before any tap.
        if (maxSelect >= 0) {
            // 隐藏使用新卡按钮.
            newBtn.setVisibility(View.GONE);
        }else if (cardCount > 0){
            // 默认选择第一个.
            selectedCards.add(cardAdapter.getItem(0));
        }

        // OK is usable only when there is at least one card.
        if (cardCount > 0) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(false);
        }

        cardList.setAdapter(cardAdapter);
        cardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HireCard card = cardAdapter.getItem(position);

                // In refund mode, taps on cards that cannot be refunded are ignored.
                if (refundMode && !card.canRefund()) {
                    return;
                }

                if (maxSelect >= 0) {
                    if (selectedCards.contains(card)) {
                        selectedCards.remove(card);
                    } else {
                        // With a cap a tap toggles the card, but adding stops at the cap: with
                        // maxSelect 2 and two chosen, a third tap changes nothing until one is
                        // removed, and a cap of 0 allows no picks.
                        if (selectedCards.size() < maxSelect) {
                            selectedCards.add(card);
                        }
                    }
                } else {
                    // 始终只有一个选择.
                    selectedCards.clear();
                    selectedCards.add(card);
                }

                // Redraws the rows so every indicator matches the set.
                cardAdapter.notifyDataSetChanged();
            }
        });
        // Both buttons report to the same listener given to the constructor.
        newBtn.setOnClickListener(listener);
        okButton.setOnClickListener(listener);

        updateListHeight(cardCount);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        inflateLayout(R.layout.dialog_pick_sim_card);
    }

    public HashSet<HireCard> getSelectedCards() {
        return selectedCards;
    }

    /**
     * Measuring with 0, 0 asks for the first row's unconstrained size. The list height is that row
     * height times at most five rows: 60 px rows with 8 cards give 300 px, with 3 cards 180 px.
     * The dialog root wraps its content below five cards and is fixed at 492 dp from five up.
     */
    public final void updateListHeight(int count) {
        View v = cardAdapter.getView(0, null, cardList);

        v.measure(0, 0);
        int height = v.getMeasuredHeight() ;
        int showCount = count > 5
                ? 5
                : count;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height * showCount);
        cardList.setLayoutParams(params);

        // 更新高度
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        if (count < 5) {
            layoutParams.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        }else {
            layoutParams.height= DensityUtil.dip2px(492);
        }
    }

    /**
     * If OK is already bound, it is enabled only for a non-empty list; the list height is not
     * recomputed here.
     */
    public void setCards(List<HireCard> cards) {
        cardAdapter.setData(cards);

        if (okButton != null) {
            if (cards != null && cards.size() > 0) {
                okButton.setEnabled(true);
            } else {
                okButton.setEnabled(false);
            }
        }
    }

    /**
     * Setting a cap also turns on refund mode, so multi-select always comes with refund filtering.
     */
    public void setMaxSelect(int count) {
        maxSelect = count;
        refundMode = true;
    }

    /**
     * Copies into the existing set rather than replacing it; null just clears it.
     */
    public void setSelectedCards(HashSet<HireCard> cards) {
        selectedCards.clear();
        if (cards != null) {
            selectedCards.addAll(cards);
        }
    }

    public void setTitle(@StringRes int titleRes) {
        this.titleRes = titleRes;
    }
}
