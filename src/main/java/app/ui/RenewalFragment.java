package app.ui;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.AmountDisplay;
import app.model.ExpiringCard;
import app.model.Order;
import app.util.PayRequests;

import com.base.widget.SettingItem;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import org.xutils.HttpManager;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_renewal)
public class RenewalFragment extends HireFragment implements View.OnClickListener {

    @ViewInject(R.id.tv_hire_expire)
    public TextView hireExpireView;
    @ViewInject(R.id.tv_remain_date)
    public TextView remainDateView;
    @ViewInject(R.id.tv_user)
    public TextView userView;
    @ViewInject(R.id.tv_date)
    public TextView dateView;
    @ViewInject(R.id.ll_over_time)
    public View overTimeView;

    @ViewInject(R.id.btn_order_payment)
    public SettingItem paymentItem;
    @ViewInject(R.id.btn_hire_time)
    public SettingItem hireTimeItem;
    @ViewInject(R.id.tv_ok)
    public View confirmView;

    public String expireDateFormat;
    public String remainDaysFormat;
    public String cardNum;
    public String rentId;
    public ExpiringCard rentInfo = new ExpiringCard();

    @ViewInject(R.id.tv_card_name)
    public TextView cardNameView;
    @ViewInject(R.id.tv_card_simid)
    public TextView cardSimIdView;
    @ViewInject(R.id.iv_icon)
    public ImageView cardImageView;

    public ImageOptions imageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.sim_card)
            .setFailureDrawableId(R.drawable.sim_card)
            .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
            .setImageScaleType(ImageView.ScaleType.FIT_XY)
            .build();

    @Override
    public void load(HttpManager http) {
        super.load(http);
        final String addr = String.format("https://api.service.example/lease/continue/info?cardNum=%s&id=%s", cardNum, rentId);
        http.post(PayRequests.buildPayParams(addr), new JsonCallback(this, addr) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<ExpiringCard> cards = gson.fromJson(result, new TypeToken<ApiResult<ExpiringCard>>() {
                }.getType());
                if (cards != null && cards.isSuccess()) {
                    rentInfo = cards.getFirstItem();
                    renderRentInfo();
                } else {
                    super.onSuccessFail(cards);
                }
            }
        });
    }

    public final void renderRentInfo() {
        if (rentInfo == null) {
            cardSimIdView.setText("");
            cardNameView.setText("");
            userView.setText("");
            return;
        }
        cardSimIdView.setText(rentInfo.getCardNum());
        cardNameView.setText(rentInfo.getCardName());
        userView.setText(rentInfo.getUser());
        x.image().bind(cardImageView, rentInfo.getCardImg(), imageOptions);
        String user = rentInfo.getUser();
        String username = App.requireInstance().getAccount().getUsername();
        if (user == null) {
            userView.setText("");
        } else if (TextUtils.equals(user, username)) {
            userView.setText(getString(R.string.hire_user, getString(R.string.current_user)));
        } else {
            userView.setText(getString(R.string.hire_user, user));
        }

        hireExpireView.setText(String.format(expireDateFormat, rentInfo.getExpireDate()));
        if (rentInfo.isExpire()) {
            remainDateView.setVisibility(View.VISIBLE);
            overTimeView.setVisibility(View.VISIBLE);
            String pattern = String.format(remainDaysFormat, rentInfo.getExpireDays());
            remainDateView.setText(pattern);
            dateView.setText(pattern);
            paymentItem.setTipText(rentInfo.getAmount());
        } else {
            remainDateView.setVisibility(View.GONE);
            overTimeView.setVisibility(View.GONE);
        }
    }

    public final void createRenewalOrder(AmountDisplay million) {
        if (million == null) {
            return;
        }
        String addr = String.format("https://api.service.example/lease/continue?cardNum=%s&durationId=%s&id=%s",
                cardNum, million.getId(), rentId);
        x.http().post(PayRequests.buildPayParams(addr), new JsonCallback(this, addr) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<Order> orderRes = gson.fromJson(result, new TypeToken<ApiResult<Order>>() {
                }.getType());
                if (orderRes != null && orderRes.isSuccess()) {
                    String id = orderRes.getFirstItem().getOrderCode();
                    openPayment(id);
                } else {
                    super.onSuccessFail(orderRes);
                }
            }
        });
    }

    @Override
    public int getStatsIdRes() {
        return 185;
    }

    @Override
    public int getTitleRes() {
        return R.string.renewal;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_hire_time) {
            showItemPicker();
        } else if (id == R.id.tv_ok) {
            createRenewalOrder(getCurrentItem());
        }
    }

    @Override
    public void initViews(View view) {
        leaseType = 1;

        if (arguments != null) {
            cardNum = arguments.getString("en_simid", "");
            rentId = arguments.getString("en_id", "");
        }
        super.initViews(view);

        hireTimeItem.setOnClickListener(this);
        confirmView.setOnClickListener(this);

        expireDateFormat = getString(R.string.expire_date);
        remainDaysFormat = getString(R.string.hire_remain_over_days);

        renderRentInfo();
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        if (msg.what == 194) {
            AmountDisplay item = (AmountDisplay) msg.obj;
            hireTimeItem.setTipText(item.getName());
        } else {
            super.handleLoadingMessage(msg);
        }
    }
}
