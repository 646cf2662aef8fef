/*
 * Shows one notice passed in as JSON under the "en_json" argument. A notice of type 1 is shown by
 * loading its URL in the WebView, and any other type shows its text content in the TextView.
 * initViews and onResume both parse the argument into the message field and render it. For notices
 * that are not type 1, load fetches the content from the server by id, copies it into the held
 * notice and renders again. renderContent is the one place that chooses which view is visible.
 */
package app.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.Notice;
import app.util.PayRequests;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import java.lang.reflect.Type;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.message_detail)
public class MessageDetailFragment extends BaseFragment {

    @ViewInject(android.R.id.text1)
    public TextView textView;

    @ViewInject(android.R.id.text2)
    public WebView webView;

    public Notice message;


    @Override
    public void load(HttpManager httpManager) {
        // only text messages fetch their content from the server
        if(this.message != null && this.message.getType() != 1){
            super.load(httpManager);
            String url = "https://api.shop.example/account/message/view?id=" + this.message.getId();
            httpManager.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
                @Override
                public void onSuccess(String content) {
                    super.onSuccess(content);
                    Type type = new TypeToken<ApiResult<Notice>>(){}.getType();
                    // A null or failed result goes to onSuccessFail and leaves the notice as it
                    // was parsed from the arguments.
                    ApiResult<Notice> result = MessageDetailFragment.this.gson.fromJson(content, type);
                    if(result == null || !result.isSuccess()) {
                        super.onSuccessFail(result);
                        return;
                    }
                    Notice msg = result.getFirstItem();
                    // Only the content is copied over; id, type and URL of the held notice stay as
                    // they were parsed.
                    message.setContent(msg.getContent());
                    renderContent();
                }
            });
        }
    }

    public final void renderContent() {
        // With no notice, neither view's visibility or content is changed.
        if(this.message == null) {
            return;
        }
        if(this.message.getType() == 1) {
            webView.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            webView.loadUrl(this.message.getUrl());
        }else{
            webView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            String content = this.message.getContent();
            // A null content leaves whatever text the TextView already had, so fetched content
            // appears only once load renders again.
            if(content != null) {
                textView.setText(content);
            }
        }
    }

    @Override
    public void initViews(View rootView) {
        // The notice is parsed before super.initViews and before the first renderContent, so
        // rendering sees it.
        Bundle args = this.arguments;
        if(args != null) {
            String temp = args.getString("en_json");
            if (!TextUtils.isEmpty(temp)) {
                this.message = gson.fromJson(temp, Notice.class);
            }
        }
        super.initViews(rootView);
        renderContent();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = this.arguments;
        if(args != null) {
            String temp = args.getString("en_json");
            if (!TextUtils.isEmpty(temp)) {
                // Each resume replaces the held notice with a fresh object parsed from the
                // argument, so content copied in by load is not carried over to it.
                this.message = gson.fromJson(temp, Notice.class);
                renderContent();
            }
        }
    }

    @Override
    public void handleLoadingMessage(Message msg) {

    }

    @Override
    public int getStatsIdRes() {
        return 127;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_msg_detail;
    }
}
