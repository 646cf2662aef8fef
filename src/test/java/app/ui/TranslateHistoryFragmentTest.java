/*
 * Checks the translation history screen against rows saved straight into the local database before
 * it opens. The first test saves two rows with different timestamps, expects the newer one on top,
 * and works the copy, full-screen and speak buttons of the older row. The second checks that
 * clearing after confirming removes only Translation rows and leaves the account table, and that
 * pressing clear again on an empty list brings a dialog without a confirm button.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.xutils.DbManager;
import org.xutils.x;

import java.util.List;

import app.model.Translation;
import app.util.AppSettings;
import support.AppTest;

/** T3: translation history list, its row actions and clearing. */
public class TranslateHistoryFragmentTest extends AppTest {

    @Test
    public void listsHistoryRowsAndTheirButtonsActOnTheTranslation() throws Exception {
        DbManager db = x.getDb(AppSettings.daoConfig);
        Translation older = new Translation("zh", "en", "你好", "hello");
        // Timestamps 1000 and 2000: the list puts the newer row, en→fr, first.
        older.timestamp = 1000;
        Translation newer = new Translation("en", "fr", "good", "bon");
        newer.timestamp = 2000;
        db.save(older);
        db.save(newer);

        FragmentActivity activity = openDetail(TranslateHistoryFragment.class, null);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // ListView creates child rows only once it is measured and laid out, so getChildAt needs
        // this exact 720×2000 size first.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2000);
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("bon", ((TextView) first.findViewById(R.id.text_dst)).getText().toString());
        View second = list.getChildAt(1);
        assertEquals("你好", ((TextView) second.findViewById(R.id.text_src)).getText().toString());
        // The older row's speak button is shown.
        assertEquals(View.VISIBLE, second.findViewById(R.id.btn_speak).getVisibility());

        second.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy takes the row's target text, "hello", not its source.
        assertEquals("hello", clip.getPrimaryClip().getItemAt(0).getText().toString());

        second.findViewById(R.id.btn_full).performClick();
        Intent full = nextStarted(activity);
        assertEquals("hello", full.getStringExtra("en_data_text"));

        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        answer("/translation/tts", "{\"status\":1,\"msg\":\"\",\"data\":{\"voice\":\"SUQzAwAAAAAA\"}}");
        second.findViewById(R.id.btn_speak).performClick();
        // The speech request carries the row's target text.
        assertTrue(waitForRequest("/translation/tts").body.contains("text=hello"));
        TranslateHistoryFragment page = fragment(activity, TranslateHistoryFragment.class);
        // player is set once the returned audio is handed to a media player.
        waitFor(() -> page.player != null);
    }

    @Test
    public void clearingDropsOnlyTheHistoryAndAnEmptyListOnlyInforms() throws Exception {
        // The app's start reads (and without an account clears) the account table first.
        waitForRequest("/default/currency");
        DbManager db = x.getDb(AppSettings.daoConfig);
        db.save(new Translation("zh", "en", "你好", "hello"));
        // Saved after that start has run, so the account row survives it and can show that
        // clearing history leaves it.
        db.save(new app.model.UserAccount());
        FragmentActivity activity = openDetail(TranslateHistoryFragment.class, null);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        // The toolbar menu asks for confirmation before clearing.
        activity.findViewById(R.id.toolbar_menu).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, list.getAdapter().getCount());
        // text1 is the empty-list message, shown once the rows are gone.
        assertTrue(activity.findViewById(android.R.id.text1).isShown());
        // findAll may return null for an empty table, counted here as zero rows.
        assertEquals(0, db.findAll(Translation.class) == null ? 0 : db.findAll(Translation.class).size());
        assertEquals("the account table is left alone", 1, db.findAll(app.model.UserAccount.class).size());

        activity.findViewById(R.id.toolbar_menu).performClick();
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // On an empty list the dialog only informs: its confirm button is hidden.
        assertEquals(View.GONE, info.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }
}
