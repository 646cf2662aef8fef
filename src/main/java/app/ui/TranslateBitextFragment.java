/*
 * Shows a source text and its translation between two languages, and lets the user edit and send
 * the text again. initViews takes the language ids and both texts from the arguments, or else uses
 * the names of Chinese and English with ids "zh" and "en", and fills the input and result views.
 * Sending from the keyboard passes the input to NlpUtils with translateCallback, which replaces
 * both stored texts and the shown result. Focus on the input hides the toolbar and result, and
 * losing focus shows them again. The edit button returns focus and the keyboard, and the copy
 * button copies targetText.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvolor.NlpUtils;
import com.alvolor.TranslateResult;
import com.elmevik.ws.myapp.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import app.base.BaseFragment;
import app.common.Logger;
import app.common.NetworkUtils;
import app.util.ImageUtils;

@ContentView(R.layout.fragment_translate_bitext)
public class TranslateBitextFragment extends BaseFragment implements View.OnFocusChangeListener, View.OnClickListener {

    @ViewInject(R.id.et_org_language)
    public EditText inputEditText;
    @ViewInject(R.id.toolbar_bitext)
    public LinearLayout toolbarLayout;
    @ViewInject(R.id.tv_translate_result)
    public TextView resultTextView;

    /**
     * Found by id in initViews rather than injected. Each margin change checks it for null first.
     */
    public LinearLayout resultLayout;
    public String sourceLanguageId;
    public String targetLanguageId;

    /**
     * The latest text pair, from the arguments at first and from each translation afterwards;
     * targetText is what the copy button copies.
     */
    public String sourceText;
    public String targetText;

    /**
     * A null result is reported as a network error and a failed result as a prompt to retry. In
     * both cases the shown text is left as it was.
     */
    public NlpUtils.Callback translateCallback = new NlpUtils.Callback() {
        @Override
        public void onResult(int id, TranslateResult result) {
            if (result == null) {
                Toast.makeText(getContext(), R.string.title_network_err, Toast.LENGTH_SHORT).show();
                return;
            } else if (!result.isOk()) {
                Logger.info("NLP Fail:" + result);
                Toast.makeText(getContext(), R.string.translate_retry, Toast.LENGTH_SHORT).show();
                return;
            }

            // Only responses tagged with id 1 update the result. Both texts are replaced
            // with what the service returned, so copy uses the latest translation.
            if (id == NlpUtils.ID_TEXT) {
                // The result view is cleared before the new target text is set.
                resultTextView.setText("");
                sourceText = result.data.source_text;
                targetText = result.data.target_text;
                resultTextView.setText(targetText);
            }
        }
    };

    @Override
    public void initViews(View view) {
        super.initViews(view);
        Bundle dataBundle = this.arguments;
        if (dataBundle != null) {
            sourceLanguageId = dataBundle.getString("translate_src_language_id");
            targetLanguageId = dataBundle.getString("translate_dst_language_id");
            sourceText = dataBundle.getString("translate_src_text");
            targetText = dataBundle.getString("translate_dst_text");

        } else {
            // With no arguments, the input shows the name of Chinese and the result the name of
            // English, and the ids are set to match.
            sourceText = getString(R.string.chinese);
            targetText = getString(R.string.english);
            sourceLanguageId = "zh";
            targetLanguageId = "en";
        }
        resultLayout = (LinearLayout) view.findViewById(R.id.showtest);
        inputEditText.setText(sourceText);
        resultTextView.setText(targetText);
        // Lets a long translation scroll inside the result view.
        resultTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        inputEditText.setOnFocusChangeListener(this);

        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handle = false;
                // Only ACTION_DOWN is handled, so the matching key-up does not send a second
                // request. A Done action delivered with a null event is also handled.
                if ((event == null && actionId == EditorInfo.IME_ACTION_DONE) ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        (actionId == EditorInfo.IME_ACTION_DONE ||
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    // Checked on every qualifying action: empty input sends nothing, and the
                    // action still counts as handled.
                    String srcText = inputEditText.getText().toString();
                    if (!TextUtils.isEmpty(srcText)) {
                        // The limit counts the bytes of the trimmed text in the default charset
                        // (UTF-8 on Android), not its characters. For example, 400 characters of 3
                        // bytes each make 1200 bytes and are rejected.
                        if (srcText.trim().getBytes().length >= 1024) {
                            Toast.makeText(TranslateBitextFragment.this.getContext(),
                                    R.string.translate_text_long, Toast.LENGTH_SHORT).show();
                        } else {
                            NlpUtils.getInstance().translateText(srcText, sourceLanguageId, targetLanguageId, translateCallback);
                            exitActivity();
                            // Taking focus from the input triggers onFocusChange, which shows the
                            // toolbar and result area where the translation will appear.
                            disableInput();
                            if (resultLayout != null) {
                                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) resultLayout.getLayoutParams();
                                // After sending, the result block gets a 98 dp bottom margin,
                                // compared with 10 dp while editing.
                                lp.setMargins(ImageUtils.dipToPx(getContext(), 28), ImageUtils.dipToPx(getContext(), 30),
                                        ImageUtils.dipToPx(getContext(), 28), ImageUtils.dipToPx(getContext(), 98));
                                resultLayout.setLayoutParams(lp);
                            }
                        }
                    }
                    // True for every qualifying action, even when nothing was sent, so the editor
                    // does not run its default action.
                    handle = true;
                }
                return handle;
            }
        });

        view.findViewById(R.id.iv_copy).setOnClickListener(this);
        view.findViewById(R.id.iv_edit).setOnClickListener(this);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
    }

    /**
     * Makes the field non-focusable, so it cannot be edited again until enableInput.
     */
    public final void disableInput() {
        inputEditText.setFocusable(false);
        inputEditText.setFocusableInTouchMode(false);
        inputEditText.clearFocus();
    }

    /**
     * Undoes disableInput. requestFocus triggers onFocusChange, which hides the toolbar and result
     * while the user edits.
     */
    public final void enableInput() {
        inputEditText.setFocusable(true);
        inputEditText.setFocusableInTouchMode(true);
        inputEditText.requestFocus();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            toolbarLayout.setVisibility(View.GONE);
            resultTextView.setVisibility(View.GONE);
        } else {
            toolbarLayout.setVisibility(View.VISIBLE);
            resultTextView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.iv_back) {
            getActivity().onBackPressed();

        } else if (i == R.id.iv_copy) {
            // Copies targetText, which is either the latest translation or the text from the
            // arguments.
            NetworkUtils.copyText(targetText);
            Toast.makeText(getContext(), R.string.copy_success, Toast.LENGTH_SHORT).show();

        } else if (i == R.id.iv_edit) {
            // While editing, the result block's bottom margin shrinks to 10 dp, from the 98 dp set
            // after sending.
            if (resultLayout != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) resultLayout.getLayoutParams();
                lp.setMargins(ImageUtils.dipToPx(getContext(), 28), ImageUtils.dipToPx(getContext(), 30),
                        ImageUtils.dipToPx(getContext(), 28), ImageUtils.dipToPx(getContext(), 10));
                resultLayout.setLayoutParams(lp);
            }
            enableInput();
            showKeyboard(inputEditText);
        }
    }
}
