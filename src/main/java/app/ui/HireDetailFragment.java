/*
 * Shows a pull-to-refresh list of lease payment records. load posts to the lease log endpoint and
 * hands the parsed results to the adapter that initViews attached to the inherited listView. The
 * adapter inflates item_hire_detail rows, caches their views in a ViewHolder and fills name, card
 * number, time, amount and payment type.
 */
package app.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.HireDetail;
import app.util.PayRequests;

public class HireDetailFragment extends PullRefreshListFragment {

    public class HireDetailAdapter extends DataListAdapter<HireDetail> {
        /**
         * The format writes minute precision in the device's default locale; a time of 1 January
         * 2020 12:05 prints as "2020-01-01 12:05".
         */
        public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its views are cached in the tag; a recycled row takes its
            // holder back from the tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_hire_detail, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_detail_name);
                holder.numberView = (TextView) convertView.findViewById(R.id.tv_detail_num);
                holder.timeView = (TextView) convertView.findViewById(R.id.tv_detail_time);
                holder.priceView = (TextView) convertView.findViewById(R.id.tv_detail_price);
                holder.payView = (TextView) convertView.findViewById(R.id.tv_detail_pay);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HireDetail item = getItem(position);
            holder.nameView.setText(item.getName());

            String cardNum = item.getCardNum();
            // Visibility is set in both branches because rows are reused, so a row hidden for an
            // empty card number must be shown again for a later item that has one.
            if (TextUtils.isEmpty(cardNum)) {
                holder.numberView.setVisibility(View.GONE);
            } else {
                holder.numberView.setText(cardNum);
                holder.numberView.setVisibility(View.VISIBLE);
            }

            // The time is read as epoch milliseconds by Date(long).
            long time = item.getTime();
            holder.timeView.setText(dateFormat.format(new Date(time)));
            holder.priceView.setText(item.getAmount());
            holder.payView.setText(item.getPaymentType());

            return convertView;
        }
    }

    public HireDetailAdapter adapter;

    @Override
    public void load(HttpManager http) {
        super.load(http);
        String url = "https://api.shop.example/lease/detail/logs";
        RequestParams params = PayRequests.buildPayParams(url);
        // The callback writes to adapter, so initViews must have created it before a response
        // arrives.
        http.post(params, new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);

                TypeToken<ApiResult<HireDetail>> type = new
                        TypeToken<ApiResult<HireDetail>>() {};
                ApiResult<HireDetail> log = gson.fromJson(result, type.getType());
                // On success the adapter's data is replaced by the result list; a null or failed
                // response goes to onSuccessFail instead.
                if (log != null && log.isSuccess()) {
                    adapter.setData(log.getResults());
                } else {
                    super.onSuccessFail(log);
                }
            }
        });
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        adapter = new HireDetailAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public int getTitleRes() {
        return R.string.hire_detail;
    }

    @Override
    public int getStatsIdRes() {
        return 183;
    }
}
