/*
 * Abstract base for list screens built from a pull-to-refresh wrapper, a ListView, an optional
 * side bar and an empty view. initViews links the empty view and the side bar's text, turns off
 * both pull directions, and routes a pull-down to load and a pull-up to onLoadComplete. Each pull
 * is reported finished with SUCCEED right away. lockRefresh clears the refreshEnabled flag, and
 * scheduleUnlock sets it back by posting message 3327, which handleLoadingMessage handles.
 * onDestroyView releases the refresh layout.
 */
package app.ui;

import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.base.BaseFragment;

import com.base.widget.SideBar;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.elmevik.ws.myapp.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_list)
public abstract class PullRefreshListFragment extends BaseFragment {

    @ViewInject(R.id.pull_to_refresh)
    public PullToRefreshLayout refreshLayout;

    @ViewInject(android.R.id.list)
    public ListView listView;

    @ViewInject(R.id.sidebar)
    public SideBar sideBar;

    @ViewInject(R.id.dialog)
    public TextView dialogText;

    /**
     * Starts true; lockRefresh clears it and message 3327 sets it back.
     */
    public boolean refreshEnabled = true;

    public void lockRefresh() {
        refreshEnabled = false;
    }

    public void scheduleUnlock() {
        // message 3327 re-enables refreshing after a short delay
        handler.sendEmptyMessageDelayed(3327, 300L);
    }

    @Override
    public void onDestroyView() {
        if(this.refreshLayout != null) {
            refreshLayout.release();
            // Nulling the field after release means a second onDestroyView skips the release.
            this.refreshLayout = null;
        }
        super.onDestroyView();
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        // Layouts without a side bar leave this field null and skip the hookup.
        if(sideBar != null) {
            sideBar.setTextView(dialogText);
        }
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        if(refreshLayout != null) {
            // Both directions start off, so the listener below fires only after a subclass enables
            // one.
            refreshLayout.setPullUpEnable(false);
            refreshLayout.setPullDownEnable(false);
            refreshLayout.setOnPullListener(new PullToRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                    PullRefreshListFragment.this.load(x.http());
                    // Finish is reported as soon as load returns, not when any request it starts
                    // completes.
                    refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                }

                @Override
                public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                    PullRefreshListFragment.this.onLoadComplete(x.http());
                    refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                }
            });
        }
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        super.handleLoadingMessage(msg);
        switch (msg.what) {
            case 3327:
                refreshEnabled = true;
                break;
        }
    }

    @Override
    public int getStatsIdRes() {
        return -15;
    }
}
