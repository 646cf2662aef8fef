/*
 * Edits one text value passed in the arguments and returns it to the calling activity. initViews
 * reads the hint, initial text, line count, optional length limit and title, sizes the EditText
 * and installs a watcher. The watcher toggles the clear and Save views, trims input to the limit
 * and updates a len/max counter. Save with non-empty text and a network calls submitText, which
 * either returns the text directly or first posts it to a URL from the arguments; the result
 * intent carries every argument plus the new text under "en_data_text".
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.common.NetworkUtils;
import app.model.ApiResult;
import app.util.PayRequests;

@ContentView(R.layout.activity_input)
public class InputFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(android.R.id.input)
    public EditText editText;
    @ViewInject(android.R.id.closeButton)
    public View clearView;
    @ViewInject(R.id.toolbar_menu)
    public TextView saveView;
    @ViewInject(android.R.id.text1)
    public TextView countView;

    public String title;
    /**
     * submitText refuses to save while this is null. It is read only from the "fragment_src"
     * argument.
     */
    public String source = null;
    /**
     * This is -1 when no limit is given. Any value above 0 turns on the counter and the trimming.
     */
    public int maxLength;

    @Override
    public void initViews(View root) {
        super.initViews(root);
        saveView.setText(R.string.save);
        clearView.setOnClickListener(this);
        saveView.setOnClickListener(this);
        String hint = null;
        int line = 1;
        String text = null;
        if (arguments != null) {
            source = arguments.getString("fragment_src");
            // Defaults to one line, and a single line also switches the field to single-line mode.
            line = arguments.getInt("flag_line", 1);
            maxLength = arguments.getInt("flag_max_cont", -1);
            text = arguments.getString("en_data_text");
            title = arguments.getString("flag_title");
            hint = arguments.getString("flag_text_hint");
            countView.setVisibility(maxLength > 0 ? View.VISIBLE : View.GONE);
        }
        editText.setHint(hint);
        if (line == 1) {
            editText.setSingleLine(true);
        }
        editText.setMovementMethod(ScrollingMovementMethod.getInstance());
        editText.setMaxLines(line);
        editText.setLines(line);
        // Height grows with the line count, one setting_item_height per line.
        editText.setHeight(getResources().getDimensionPixelSize(R.dimen.setting_item_height) * line);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit clears the activated state that pressing Save with empty text sets on
                // the field.
                editText.setActivated(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int len = editText.getText().length();
                // Save is enabled only while there is text. The clear button is brought to the
                // front of its siblings whenever it becomes visible.
                if (len > 0) {
                    clearView.setVisibility(View.VISIBLE);
                    clearView.bringToFront();
                    saveView.setEnabled(true);
                } else {
                    clearView.setVisibility(View.GONE);
                    saveView.setEnabled(false);
                }
                if (maxLength > 0) {
                    // Text beyond the limit is cut from the end. With maxLength 10 and 13
                    // characters, index is 3 and delete(10, 13) leaves 10. The delete changes the
                    // Editable, so the watcher runs again with len equal to maxLength, where the
                    // deleted range is empty.
                    if (len >= maxLength) {
                        int index = len - maxLength;
                        editText.getText().delete(len - index, len);
                        len = maxLength;
                    }
                    countView.setText(String.valueOf(len) + "/" + maxLength);
                }
            }
        });
        if (text == null) {
            text = "";
        }
        // setText runs after the watcher is attached, so the initial text is also trimmed and
        // already sets the counter and the Save state.
        editText.setText(text);
        editText.invalidate();
        editText.requestFocusFromTouch();

    }

    @Override
    public void initData() {
        super.initData();
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //清空
            case android.R.id.closeButton:
                editText.setText("");
                break;
            //保存
            case R.id.toolbar_menu:
                String text = editText.getText().toString();
                // Empty text marks the field as activated instead of saving.
                if (TextUtils.isEmpty(text)) {
                    editText.setActivated(true);
                } else {
                    if (NetworkUtils.isNetworkAvailable(getContext())) {
                        submitText(text);
                    } else {
                        Toast.makeText(getContext(), R.string.title_network_err, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    public final void submitText(final String text) {
        if (source != null) {
            final Intent intent = new Intent();
            intent.putExtras(arguments);
            intent.putExtra("en_data_text", text);
            // The result carries all original arguments plus the new text. It is set just before
            // onBackPressed on the paths that count as saved.
            String url = arguments.getString("en_url");
            // encval stays null only if UTF-8 encoding throws; in that case the text is returned
            // without a request.
            String encval = null;
            try {
                encval = URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // With no URL, the text is returned at once without a server round trip.
            if (TextUtils.isEmpty(url) || encval == null) {
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().onBackPressed();
                return;
            }
            // The encoded text is appended directly to the given URL, so that URL must end where
            // the value goes, for example after "=". A failed result keeps the screen open through
            // onSuccessFail.
            x.http().post(PayRequests.buildPayParams(url + encval), new JsonCallback(null, url) {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<Object> apiResult = gson.fromJson(result, new TypeToken<ApiResult<Object>>() {
                    }.getType());
                    if (apiResult != null && apiResult.isSuccess()) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.onBackPressed();
                        }
                    } else {
                        super.onSuccessFail(apiResult);
                    }
                }
            });
        } else {
            // Without a source, no result is set and a system error toast is shown.
            Toast.makeText(getActivity(), R.string.tip_sys_err, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void handleLoadingMessage(Message msg) {

    }

    /**
     * Left empty, so opening this screen sends no request; the text comes only from the arguments.
     */
    @Override
    public void load(HttpManager http) {
    }

    @Override
    public int getStatsIdRes() {
        return 122;
    }


}
