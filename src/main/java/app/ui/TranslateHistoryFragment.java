/*
 * Shows the saved translations read from the local database, sorted by timestamp in descending
 * order. Each row has speak, copy and full-text buttons that act on the translated text stored in
 * the button's tag. Speaking shows a progress bar and asks NlpUtils for speech. The callback
 * decodes the voice data and writes it to a file on a "TTS" worker thread created on first use,
 * then sends message 1 with the path, or 15 if the write fails. handleLoadingMessage plays the
 * file with a single MediaPlayer. The toolbar trash button empties the list and drops the table
 * after a confirmation, and onDestroy releases the player and the worker.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.DataListAdapter;
import app.base.ViewHolder;
import app.common.CodecUtils;
import app.common.Logger;
import app.model.Translation;
import app.util.AppSettings;
import app.util.ImageUtils;

import com.alvolor.NlpUtils;
import com.alvolor.TranslateProgressBar;
import com.alvolor.TranslateResult;
import com.elmevik.ws.activitys.FullTextActivity;
import com.elmevik.ws.myapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.HttpManager;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

@ContentView(R.layout.fragment_translate_history)
public class TranslateHistoryFragment extends PullRefreshListFragment implements View.OnClickListener {

    /**
     * Created at the end of initViews; the speak button, the callback and the handler messages all
     * use it, so they rely on initViews having run.
     */
    public TranslateProgressBar progressBar;
    /**
     * Holds at most one player: each new playback releases the old one, and onDestroy releases the
     * last.
     */
    public MediaPlayer player = null;
    /**
     * Created on first use by obtainWorkerHandler; onDestroy quits its looper and clears the
     * field.
     */
    public Handler workerHandler = null;

    public DataListAdapter<Translation> historyAdapter = new DataListAdapter<Translation>(){
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // A row is inflated only when there is no view to reuse, and its listeners are
            // attached once, because they read the text from tags that are reset on every bind.
            if(convertView == null){
                holder = new ViewHolder();
                view = LayoutInflater.from(TranslateHistoryFragment.this.getContext()).inflate(R.layout.item_translate, null);

                holder.srcText = (TextView) view.findViewById(R.id.text_src);
                holder.dstText = (TextView) view.findViewById(R.id.text_dst);
                holder.speakButton = (ImageView) view.findViewById(R.id.btn_speak);
                holder.copyButton = (ImageView) view.findViewById(R.id.btn_copy);
                holder.fullButton = (ImageView) view.findViewById(R.id.btn_full);

                holder.speakButton.setOnClickListener(itemClickListener);
                holder.copyButton.setOnClickListener(itemClickListener);
                holder.fullButton.setOnClickListener(itemClickListener);

                view.setTag(holder);
            }else{
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            Translation data = (Translation) this.getItem(position);
            holder.srcText.setText(data.getSrc());
            holder.dstText.setText(data.getDst());
            // Tags are rewritten on every bind so that the buttons of a reused row act on the
            // current item's translated text.
            holder.speakButton.setTag(data.getDst());
            holder.copyButton.setTag(data.getDst());
            holder.fullButton.setTag(data.getDst());
            // Speech is offered only when the target language id is "en" or "zh"; for example "ja"
            // hides the button.
            if(isLanguageSupported(data.getDstId())){
                holder.speakButton.setVisibility(View.VISIBLE);
            }else{
                holder.speakButton.setVisibility(View.GONE);
            }
            return view;
        }
    };

    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String text = (String) view.getTag();
            // A null or empty tag makes the click do nothing.
            if(TextUtils.isEmpty(text)){
                return;
            }
            switch (view.getId()){
                case R.id.btn_speak:
                    // The bar is hidden later by the callback on failure or by handler messages 1
                    // and 15.
                    progressBar.show();
                    NlpUtils.getInstance().tts(text, translateCallback);
                    break;
                case R.id.btn_copy:
                    ClipboardManager clipManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipManager.setPrimaryClip(ClipData.newPlainText("text", text));
                    Toast.makeText(getContext(), R.string.copy_success, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.btn_full:
                    Intent intent = new Intent(getContext(), FullTextActivity.class);
                    intent.putExtra("en_data_text", text);
                    startActivity(intent);
                    break;
            }
        }
    };

    public NlpUtils.Callback translateCallback = new NlpUtils.Callback() {
        @Override
        public void onResult(int id, final TranslateResult result) {
            // A null result shows a network-error toast, and a result that is not ok is logged and
            // shows a retry toast; both hide the bar if it is showing. Only results with the TTS
            // id go on to playback.
            if(result == null){
                if(progressBar.isVisible()){
                    progressBar.hide();
                }
                Toast.makeText(getContext(), R.string.title_network_err, Toast.LENGTH_SHORT).show();
            }else if(!result.isOk()){
                Logger.logError("NLP Fail:" + result);
                if(progressBar.isVisible()){
                    progressBar.hide();
                }
                Toast.makeText(getContext(), R.string.translate_retry, Toast.LENGTH_SHORT).show();
            }else if(id == NlpUtils.ID_TTS){
                // write the synthesized voice to a file off the UI thread, then play it via message 1
                obtainWorkerHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // Decoding also runs on the worker. The voice is written to a fixed file
                        // name in the app's external music directory, so each request overwrites
                        // the previous file.
                        final byte[] data = CodecUtils.decode(result.data.voice);
                        final File file = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC), "yyb_voice.mp3");
                        final String path = file.getPath();
                        OutputStream os = null;
                        try{
                            os = new FileOutputStream(file);
                            os.write(data);
                            os.close();
                            // The path goes back through the fragment's handler, so playback
                            // happens in handleLoadingMessage rather than on the worker thread.
                            Message msg = handler.obtainMessage(1);
                            msg.obj = path;
                            handler.sendMessage(msg);
                        } catch (IOException e) {
                            // A write failure sends message 15, which only hides the bar; the
                            // error is logged without a toast.
                            Message msg = handler.obtainMessage(15);
                            handler.sendMessage(msg);
                            Logger.logError("Save voice error. Cannot write to " + file);
                        } finally {
                            if(os != null){
                                try {
                                     os.close();
                                }catch (IOException ignore) {}
                            }
                        }
                    }
                });
            }
        }
    };


    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);

        TextView emptyView = (TextView) rootView.findViewById(android.R.id.text1);
        emptyView.setText(R.string.empty_trans_history);

        ImageView toolbarMenu = (ImageView) rootView.findViewById(R.id.toolbar_menu);
        toolbarMenu.setImageResource(R.drawable.translate_trash);
        toolbarMenu.setVisibility(View.VISIBLE);
        toolbarMenu.setOnClickListener(this);

        loadHistory();

        listView.setAdapter(historyAdapter);
        listView.setEmptyView(emptyView);
        listView.setDivider(ContextCompat.getDrawable(getContext(), R.color.background));
        listView.setDividerHeight(ImageUtils.dipToPx(getContext(), 10.0F));

        progressBar = new TranslateProgressBar(getActivity());
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        switch (msg.what) {
            case 15:
                progressBar.hide();
                break;
            case 1:
                String path = (String) msg.obj;
                // The previous player is released before a new one is made, so only one plays at a
                // time.
                if(player != null){
                    player.release();
                }
                player = new MediaPlayer();
                try {
                    player.setDataSource(path);
                    // prepare is synchronous; if it or setDataSource throws IOException, the bar
                    // is hidden and the player is released and cleared.
                    player.prepare();
                    progressBar.hide();
                    player.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    progressBar.hide();
                    player.release();
                    player = null;
                }
                break;
            case 2:
                historyAdapter.clear();
                break;
            default:
                break;
        }
        // super runs after this switch for every message, so the parent's handling, including
        // message 3327, still applies.
        super.handleLoadingMessage(msg);
    }

    @Override
    public void load(HttpManager httpManager) {}

    @Override
    public int getStatsIdRes() {
        return 152;
    }

    @Override
    public int getTitleRes() {
        return R.string.translate_history;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.toolbar_menu) {
            // With rows present, a confirmation dialog offers deletion; with none, a notice dialog
            // offers only cancel.
            if(historyAdapter != null && historyAdapter.getCount() > 0){
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.translate_tips));
                builder.setMessage(getString(R.string.translate_delete));

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The on-screen list is cleared first, and a failure to drop the table is
                        // only logged.
                        historyAdapter.clear();
                        try {
                            DbManager manager = x.getDb(AppSettings.daoConfig);
                            manager.dropTable(Translation.class);
                        } catch (DbException e) {
                            e.printStackTrace();
                            Logger.logError(e.getLocalizedMessage());
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.show();
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.translate_tips));
                builder.setMessage(getString(R.string.empty_trans_history));
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                builder.show();
            }
        }
    }

    @Override
    public void onDestroy() {
        if(this.player != null) {
            this.player.stop();
            this.player.release();
            this.player = null;
        }
        if(this.workerHandler != null) {
            // Quitting the looper ends the "TTS" HandlerThread; a later obtainWorkerHandler call
            // would start a new one.
            this.workerHandler.getLooper().quit();
            this.workerHandler = null;
        }
        super.onDestroy();
    }

    public final boolean isLanguageSupported(String lang) {
        // TextUtils.equals handles null, so a null language id returns false and hides the speak
        // button.
        return TextUtils.equals(lang, "en") || TextUtils.equals(lang, "zh");
    }

    public final void loadHistory() {
        try {
            DbManager manager = x.getDb(AppSettings.daoConfig);
            // The second argument of orderBy marks the order as descending; on DbException the
            // adapter keeps its previous data.
            List<Translation> list = manager.selector(Translation.class).orderBy("timestamp", true).findAll();
            historyAdapter.setData(list);
        } catch (DbException e) {
            e.printStackTrace();
            Logger.logError(e.getMessage());
        }
    }

    public final Handler obtainWorkerHandler() {
        if(workerHandler == null){
            HandlerThread workerThread = new HandlerThread("TTS");
            workerThread.start();
            // The handler is bound to the worker's looper, so runnables posted to it run on the
            // "TTS" thread, not on the UI thread.
            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }
}
