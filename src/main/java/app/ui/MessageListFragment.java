/*
 * Shows a pull-to-refresh list of notices fetched from the server, using a recycling adapter. Rows
 * without an image show a two-line summary, and rows with an image show the image instead. Tapping
 * a plain notice expands or collapses its summary in place, while tapping any other notice opens a
 * detail screen with the notice passed as JSON. Each load sends two requests: one that fetches the
 * list and one that marks every message as ignored.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.Notice;
import app.util.PayRequests;

public class MessageListFragment extends PullRefreshListFragment {

    /**
     * Sent as the id query value on each load; it stays empty unless it is set elsewhere.
     */
    public String messageId = "";

    public DataListAdapter<Notice> messageAdapter = new DataListAdapter<Notice>() {
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view. Its child views are
            // cached in a ViewHolder stored as the tag, and reused rows read them back from that
            // tag.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_list_message, null);
                holder = new ViewHolder();
                holder.titleView = view.findViewById(android.R.id.title);
                holder.timeView = view.findViewById(android.R.id.text1);
                holder.summaryView = view.findViewById(android.R.id.summary);
                holder.iconView = view.findViewById(android.R.id.icon);
                holder.unreadView = view.findViewById(android.R.id.icon1);
                holder.detailLayout = view.findViewById(R.id.ll_detail);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Notice message = (Notice) getItem(position);
            holder.titleView.setText(message.getTitle());
            holder.timeView.setText(message.getCreateTime());

            String imageUrl = message.getImg();
            // Rows with no image reset the summary to two lines each time they are bound. As a
            // result, a summary the user expanded collapses again once its row is rebound.
            if (TextUtils.isEmpty(imageUrl)) {
                holder.summaryView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);
                holder.summaryView.setText(message.getSummary());
                holder.summaryView.setMaxLines(2);
                // Type 0 hides the detail row only for notices without an image; notices with an
                // image always show it.
                if (message.getType() == 0) {
                    holder.detailLayout.setVisibility(View.GONE);
                } else {
                    holder.detailLayout.setVisibility(View.VISIBLE);
                }
            } else {
                holder.summaryView.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                x.image().bind(holder.iconView, imageUrl);
                holder.detailLayout.setVisibility(View.VISIBLE);
            }

            if (message.isReaded()) {
                holder.unreadView.setVisibility(View.GONE);
            } else {
                holder.unreadView.setVisibility(View.VISIBLE);
            }

            return view;
        }
    };

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions given to the listener include header views, so the header count is
            // subtracted to index the adapter; a tap on a header gives a negative value and is
            // ignored.
            position -= listView.getHeaderViewsCount();
            // Taps are also ignored while refreshEnabled is false.
            if (position < 0 || !refreshEnabled) {
                LogUtil.d("click.disable:" + position + ",supportClick=" + refreshEnabled);
                return;
            }
            Notice message = (Notice) messageAdapter.getItem(position);
            if (message == null) {
                return;
            }

            if (message.getType() == 0) {
                // Plain messages expand or collapse their summary in place
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder != null) {
                    // Toggles between two lines and unlimited lines, using the current max line
                    // count as the state.
                    if (holder.summaryView.getMaxLines() == 2) {
                        holder.summaryView.setMaxLines(Integer.MAX_VALUE);
                    } else {
                        holder.summaryView.setMaxLines(2);
                    }
                    holder.summaryView.postInvalidate();
                }
            } else {
                openMessageDetail(message);
            }
        }
    };

    @Override
    public int getStatsIdRes() {
        return 145;
    }

    @Override
    public int getTitleRes() {
        return R.string.setting_btn_msg_center;
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);

        // The inherited side bar and dialog text are hidden because this list does not use them.
        sideBar.setVisibility(View.GONE);
        dialogText.setVisibility(View.GONE);

        ImageView emptyIcon = root.findViewById(android.R.id.icon);
        emptyIcon.setImageResource(R.drawable.empty_message);

        TextView emptyText = root.findViewById(android.R.id.text1);
        emptyText.setText(R.string.empty_message);

        listView.setAdapter(messageAdapter);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(itemClickListener);

        // Turns on pull-down so the user can trigger a reload by pulling the list.
        refreshLayout.setPullDownEnable(true);
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);

        String loadPath = "https://api.walletapp.example/account/message/load?id=" + messageId;
        http.post(PayRequests.buildPayParams(loadPath), new JsonCallback(this, loadPath) {

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);

                // On success the adapter's data is replaced with the returned results; a missing
                // or failed result is passed to onSuccessFail instead.
                ApiResult<Notice> apiResult = gson.fromJson(result, new TypeToken<ApiResult<Notice>>() {}.getType());
                if (apiResult != null && apiResult.isSuccess()) {
                    messageAdapter.setData(apiResult.getResults());
                    messageAdapter.notifyDataSetChanged();
                } else {
                    super.onSuccessFail(apiResult);
                }
            }
        });

        // This request is sent in the same call as the list request, without waiting for it or
        // checking its outcome, and its reply is not handled.
        String ignoreAllPath = "https://api.walletapp.example/account/message/ignore/all";
        http.post(PayRequests.buildPayParams(ignoreAllPath), new JsonCallback(null, ignoreAllPath) {});
    }

    public final void openMessageDetail(Notice message) {
        // The detail screen is started between lockRefresh() and scheduleUnlock(), in that order.
        lockRefresh();
        Bundle args = new Bundle();
        // The notice is passed to MessageDetailFragment as JSON under the key "en_json".
        args.putString("en_json", gson.toJson(message));
        startDetail(MessageDetailFragment.class, args);
        scheduleUnlock();
    }

}
