/*
 * Exercises the text translate screen against scripted backend answers: translating, saving
 * history, copy, full screen, speech, the input byte limit, failure toasts, and the language swap
 * and picker. open answers the language list, moves the clock forward, opens TranslateFragment and
 * waits until its speech languages are loaded. Each test then switches to text mode with
 * btn_txt_audio before typing. typeAndSend fills the input and presses Enter; history reads every
 * Translation row from the local database; popup reaches the language picker by reflection through
 * its window.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvolor.TranslatePopupWindow;
import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.xutils.x;

import java.lang.reflect.Field;
import java.util.List;

import app.util.AppSettings;
import app.model.Translation;
import support.AppTest;

/** T1: text and voice translate with the language picker, against the backend stand-in. */
public class TranslateFragmentTest extends AppTest {

    /**
     * Two sources: zh with targets en then ja, en with targets zh then fr. The swap and picker
     * checks rely on this order, since picking a source resets the target to that source's first
     * target.
     */
    private static final String LANGS = "[{\"language\":\"中文\",\"languageAbbreviation\":\"zh\","
            + "\"targetLanguageList\":[{\"language\":\"English\",\"languageAbbreviation\":\"en\"},"
            + "{\"language\":\"日本語\",\"languageAbbreviation\":\"ja\"}]},"
            + "{\"language\":\"English\",\"languageAbbreviation\":\"en\","
            + "\"targetLanguageList\":[{\"language\":\"中文\",\"languageAbbreviation\":\"zh\"},"
            + "{\"language\":\"Français\",\"languageAbbreviation\":\"fr\"}]}]";

    private FragmentActivity activity;
    private TranslateFragment page;

    private void open() throws Exception {
        answerOk("/translation/support/language/list", LANGS);
        // A device has been up far longer than the 500 ms reload throttle of BaseFragment.refreshData.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity = openDetail(TranslateFragment.class, null);
        page = fragment(activity, TranslateFragment.class);
        // Only the speech language list is loaded at open; the text list follows the switch to
        // text mode.
        waitFor(() -> page.speechLangLoaded);
    }

    private void typeAndSend(String text) {
        // The text input uses android.R.id.empty as its id.
        EditText input = (EditText) activity.findViewById(android.R.id.empty);
        input.setText(text);
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private List<Translation> history() throws Exception {
        List<Translation> rows = x.getDb(AppSettings.daoConfig).findAll(Translation.class);
        // findAll may return null for an empty table; that case becomes an empty list so callers
        // can call size().
        return rows == null ? java.util.Collections.<Translation>emptyList() : rows;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Lets the work posted by the click run before the test goes on.
        settle();
    }

    @Test
    public void translatesTypedTextSavesHistoryAndSpeaksWithoutAnotherRow() throws Exception {
        open();
        // The first list request asks for speech languages; the text languages come after the mode
        // switch, checked through textLangLoaded.
        assertTrue(backend.requests("/translation/support/language/list").get(0).body.contains("translateType=speech"));
        click(R.id.btn_txt_audio);
        waitFor(() -> page.textLangLoaded);
        answer("/translation/text", "{\"status\":1,\"msg\":\"\",\"data\":{\"source_text\":\"hello\",\"target_text\":\"你好世界\"}}");
        typeAndSend("hello");
        TextView dst = (TextView) activity.findViewById(R.id.text_dst);
        waitFor(() -> "你好世界".equals(dst.getText().toString()));
        String body = backend.requests("/translation/text").get(0).body;
        // The default pair is zh→en: the first source in LANGS and its first target.
        assertTrue(body, body.contains("text=hello") && body.contains("src=zh") && body.contains("dst=en"));
        // btn_reset appears only once a result is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_reset).getVisibility());
        List<Translation> rows = history();
        assertEquals(1, rows.size());
        assertEquals("hello", rows.get(0).getSrc());
        assertEquals("你好世界", rows.get(0).getDst());
        // The saved row keeps the target language id along with both texts.
        assertEquals("en", rows.get(0).getDstId());

        click(R.id.btn_copy);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("你好世界", clip.getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.btn_full);
        Intent full = nextStarted(activity);
        // Full screen gets the result text in the en_data_text extra.
        assertEquals("你好世界", full.getStringExtra("en_data_text"));

        // Gives every media source a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare the returned audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        answer("/translation/tts", "{\"status\":1,\"msg\":\"\",\"data\":{\"voice\":\"SUQzAwAAAAAA\"}}");
        // Speaks the result shown on screen; the assertion on the tts body below only checks that
        // a text parameter was sent.
        click(R.id.btn_speak);
        waitForRequest("/translation/tts");
        waitFor(() -> page.mediaPlayer != null);
        assertTrue(backend.requests("/translation/tts").get(0).body.contains("text="));
        // Speech reuses the shown translation and must not add a second history row.
        assertEquals("a TTS result adds no history row", 1, history().size());
    }

    @Test
    public void textOf1024BytesIsRefusedAndOneByteLessIsSent() throws Exception {
        open();
        click(R.id.btn_txt_audio);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 341; i++) sb.append('中'); // 1023 bytes
        // '中' is 3 bytes in UTF-8, so 341 of them make 1023 bytes; one more "a" gives 1024, which
        // is refused.
        typeAndSend(sb.toString() + "a");
        settle();
        // The refusal is only a toast; no text request is sent.
        assertEquals(activity.getString(R.string.translate_text_long), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("/translation/text").isEmpty());
        typeAndSend(sb.toString());
        // At 1023 bytes the same text goes out.
        waitForRequest("/translation/text");
    }

    @Test
    public void failuresShowRetryOrNetworkError() throws Exception {
        open();
        click(R.id.btn_txt_audio);
        // Status 0 is a failed translate: a retry toast, and the result view stays hidden.
        answer("/translation/text", "{\"status\":0,\"msg\":\"busy\"}");
        typeAndSend("hello");
        waitFor(() -> activity.getString(R.string.translate_retry).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.view_dst).getVisibility());
        // With the server stopped the request cannot connect, which gives the network error toast
        // instead of the retry one.
        backend.stop();
        // Called directly to clear the failed state before the second attempt.
        page.resetInput();
        typeAndSend("again");
        waitFor(() -> activity.getString(R.string.title_network_err).equals(ShadowToast.getTextOfLatestToast()));
        // Neither failure saves a history row.
        assertEquals(0, history().size());
    }

    @Test
    public void swapExchangesThePairAndPickingASourceResetsTheTarget() throws Exception {
        open();
        click(R.id.btn_txt_audio);
        // Swapping turns zh→en into en→zh; the target button shows the app's own Chinese label,
        // not the list's "中文".
        click(R.id.btn_exchange);
        TextView src = (TextView) activity.findViewById(R.id.btn_language_src);
        TextView dstButton = (TextView) activity.findViewById(R.id.btn_language_dst);
        assertEquals("English", src.getText().toString());
        assertEquals(activity.getString(R.string.chinese), dstButton.getText().toString());
        answer("/translation/text", "{\"status\":1,\"msg\":\"\",\"data\":{\"source_text\":\"hi\",\"target_text\":\"嗨\"}}");
        typeAndSend("hi");
        String body = waitForRequest("/translation/text").body;
        // The request carries the swapped pair.
        assertTrue(body, body.contains("src=en") && body.contains("dst=zh"));

        // Pick Chinese as the source in the picker: the target resets to Chinese's first target.
        click(R.id.btn_language_src);
        TranslatePopupWindow popup = popup();
        ListView list = popup.mListView;
        // The picker's list is never drawn here, so it is measured and laid out by hand before a
        // row view is built and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 720, 2000);
        // Row 0 is "中文", the first source in LANGS.
        View row = list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        // The window is dismissed by hand before settling and reading the buttons.
        popup.popupWindow.dismiss();
        settle();
        assertEquals("中文", src.getText().toString());
        assertEquals("English", dstButton.getText().toString());
        // Picking zh as the source resets the target to en, zh's first target, even though the
        // pair before was en→zh.
        assertEquals("zh", page.srcLangId);
        assertEquals("en", page.dstLangId);
        // The chosen target id is also stored in the translate_user_selected_lang preferences.
        assertEquals("en", RuntimeEnvironment.getApplication()
                .getSharedPreferences("translate_user_selected_lang", Context.MODE_PRIVATE)
                .getString("translate_dst_language_id", null));
    }

    private TranslatePopupWindow popup() throws Exception {
        // The picker is only held by its window's listeners; find it through the dismiss listener.
        android.widget.PopupWindow window = (android.widget.PopupWindow) shadowOf(
                RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // PopupWindow keeps its dismiss listener in the private field mOnDismissListener, read
        // here by reflection.
        Field f = android.widget.PopupWindow.class.getDeclaredField("mOnDismissListener");
        f.setAccessible(true);
        Object listener = f.get(window);
        // Returns the value of the first field of the listener's class whose type is
        // TranslatePopupWindow.
        for (Field outer : listener.getClass().getDeclaredFields()) {
            if (outer.getType() == TranslatePopupWindow.class) {
                outer.setAccessible(true);
                return (TranslatePopupWindow) outer.get(listener);
            }
        }
        // Reached when the listener holds no TranslatePopupWindow field.
        throw new AssertionError("no picker");
    }
}
