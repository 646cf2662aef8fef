/*
 * Runs a screen that translates between two chosen languages from typed text or recorded speech,
 * opens a separate capture screen for the camera, and can speak results aloud. initViews restores
 * the language pair from shared preferences and starts in speech mode. switchMode and the
 * text/audio button then move between text entry (mode 1) and recording (mode 2), and each mode
 * fetches its own supported-language list once and caches it. Text and audio requests go to
 * NlpUtils with nlpCallback, which shows the result, saves it to the xUtils database and, for
 * speech results into zh or en, chains a TTS request. TTS audio is written to a file on a
 * background handler thread and passed back by message to handleLoadingMessage, which plays it
 * with a MediaPlayer that is released on the next playback or in onDestroy.
 */
package app.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zeffect.view.recordbutton.RecordButton;

import com.google.gson.reflect.TypeToken;
import com.alvolor.NlpUtils;
import com.alvolor.TranslatePopupWindow;
import com.alvolor.TranslateProgressBar;
import com.alvolor.TranslateResult;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.FullTextActivity;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.Language;
import app.model.Translation;
import app.util.AppSettings;
import app.util.PayRequests;

import app.common.CodecUtils;
import app.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.xutils.HttpManager;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * The view fields are filled by xUtils view injection from the fragment_translate layout, and this
 * one listener serves every button click.
 */
@ContentView(R.layout.fragment_translate)
public class TranslateFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Holds the manager passed to load, and switchMode reuses it for later language-list requests.
     */
    public HttpManager httpManager;

    /**
     * Language codes such as "zh" or "en" go to NlpUtils and the popups, while the names are the
     * labels on the two buttons and in the hints. initViews, the exchange button and
     * selectListener always change them together.
     */
    public String srcLangId;
    public String srcLangName;
    public String dstLangId;
    public String dstLangName;

    @ViewInject(R.id.view_dst)
    public View dstView;
    @ViewInject(R.id.btn_language_src)
    public TextView srcLangButton;
    @ViewInject(R.id.btn_language_dst)
    public TextView dstLangButton;
    @ViewInject(R.id.text_src)
    public TextView srcText;
    @ViewInject(R.id.text_dst)
    public TextView dstText;
    /**
     * True while the text box is shown with the keyboard. The language popups then call
     * exitActivity() first, and selectListener shows the keyboard again after a choice.
     */
    public boolean editing = false;

    @ViewInject(android.R.id.empty)
    public EditText inputEdit;
    @ViewInject(R.id.translate_tips)
    public TextView tipsText;
    @ViewInject(R.id.btn_record)
    public RecordButton recordButton;
    @ViewInject(R.id.btn_txt_audio)
    public Button txtAudioButton;
    @ViewInject(R.id.btn_capture)
    public Button captureButton;
    @ViewInject(R.id.btn_reset)
    public View resetButton;
    @ViewInject(R.id.btn_speak)
    public ImageView speakButton;
    @ViewInject(R.id.recode_tips)
    public TextView recordTips;

    /**
     * Created in initViews. It is shown while a text, audio or TTS request is pending, and hidden
     * by nlpCallback or by the voice messages.
     */
    public TranslateProgressBar progressBar;

    // 1 for text, 2 for audio
    public int mode;

    //语种初始化状态
    public boolean textLangLoaded = false;
    /**
     * Once a flag is set, loadLanguages reuses the cached list for that mode instead of asking the
     * server again.
     */
    public boolean speechLangLoaded = false;

    /**
     * Points at whichever of the two lists belongs to the current mode and is the list handed to
     * the language popups. It may be null until the first list arrives.
     */
    public List<Language> currentLanguages = null;
    public List<Language> textLanguages = null;
    public List<Language> speechLanguages = null;

    /**
     * Its parity picks the mode on each text/audio button press: odd goes to text, even goes back
     * to speech.
     */
    public int clickCount = 0;

    /**
     * Owned by this fragment: it is released before each new playback and in onDestroy.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * Lazily created by getCameraHandler and used to write TTS audio files off the main thread.
     */
    public Handler cameraHandler;

    private static final int REQUEST_PERMISSION = 1;
    /**
     * Camera must stay first, because onRequestPermissionsResult only looks at grantResults[0].
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * 语音合成文件的路径
     */
    private static final int MSG_OPEN_VOICE = 240;
    /**
     * Handler message codes. MSG_OPEN_VOICE carries the written TTS file path in obj; the other
     * two carry nothing.
     */
    private static final int MSG_WRITE_VOICE_FAIL = 241;
    private static final int MSG_LANGUAGE_DATA_NULL = 242;

    @Override
    public void handleLoadingMessage(Message msg) {
        switch (msg.what) {
            case MSG_OPEN_VOICE: {
                String path = (String) msg.obj;
                // Only one player exists at a time: the previous one is released before a new one
                // is built for the file.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(path);
                    // prepare() is synchronous, so the progress bar comes down and playback starts
                    // straight after it.
                    mediaPlayer.prepare();
                    progressBar.hide();
                    mediaPlayer.start();
                } catch (IOException e) {
                    // A file that cannot be opened drops the player, so onDestroy has nothing left
                    // to release, and the user is asked to retry.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    progressBar.hide();
                    showToast(R.string.translate_retry);
                    e.printStackTrace();
                }
                break;
            }
            // Code 229 is handled the same as an empty language list, with a network-error toast.
            case 229:
            case MSG_LANGUAGE_DATA_NULL:
                showToast(R.string.title_network_err);
                break;
            case MSG_WRITE_VOICE_FAIL:
                progressBar.hide();
                showToast(R.string.translate_retry);
                break;
            default:
                super.handleLoadingMessage(msg);
                break;
        }
    }

    @Override
    public void load(HttpManager httpManager) {
        // Stores the manager, then fetches the list for the current mode. Once the speech list is
        // cached, it only sets the loading state, whatever the mode.
        this.httpManager = httpManager;
        final String translateType;
        if (speechLangLoaded) {
            setLoadingState(true);
            return;
        }
        // Mode 1 requests the "text" list; any other mode requests the "speech" list.
        if (mode == 1) {
            translateType = "text";
            loadLanguages(httpManager, translateType);
        } else {
            translateType = "speech";
            loadLanguages(httpManager, translateType);
        }
    }

    /**
     * Opens the image translation screen with the chosen languages.
     */
    public final void openCaptureScreen() {
        // The id keys match the ones read from preferences in initViews, while the names travel
        // under separate _text keys.
        Bundle bundle = new Bundle();
        bundle.putString("translate_src_language_id", srcLangId);
        bundle.putString("translate_dst_language_id", dstLangId);
        bundle.putString("translate_src_text", srcLangName);
        bundle.putString("translate_dst_text", dstLangName);
        startDetail(TranslateCaptureFragment.class, bundle);
    }

    /**
     * 检查相机权限是否开启
     */
    public final boolean checkCameraPermission() {
        // Only the camera permission is checked, but when it is missing all three PERMISSIONS are
        // requested. The answer arrives in onRequestPermissionsResult with REQUEST_PERMISSION.
        int cameraState = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        if (cameraState == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(getActivity(), PERMISSIONS, REQUEST_PERMISSION);
        // Returning false means the capture screen waits for the permission answer.
        return false;
    }

    public final Handler getCameraHandler() {
        // Creates the "TakePicture" HandlerThread on first use and reuses it afterwards. onDestroy
        // quits its looper and clears the field, so a later call would start a new thread.
        if (cameraHandler == null) {
            HandlerThread thread = new HandlerThread("TakePicture");
            thread.start();
            cameraHandler = new Handler(thread.getLooper());
        }
        return cameraHandler;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A null or empty result counts as a refusal. grantResults[0] is the camera entry because
        // of the order in PERMISSIONS.
        if (null == grantResults || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_PERMISSION) {
                Toast.makeText(getContext(), R.string.tip_permission_camera, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (requestCode == REQUEST_PERMISSION) {
                // On grant, the result screen opens as from switchMode(2).
                openCaptureScreen();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public final boolean isSupportedLang(String langId) {
        // Only the codes "en" and "zh" pass. This decides whether the speak button is shown after
        // a result, and btn_speak repeats the same test inline.
        return TextUtils.equals(langId, "en") || TextUtils.equals(langId, "zh");
    }

    /**
     * 加载语种列表
     */
    public final void loadLanguages(HttpManager httpManager, String translateType) {
        // The mode field, not translateType, picks the cache. switchMode always passes the type
        // that matches the mode it just set, and load does the same.
        if (mode == 2 && speechLangLoaded) {
            currentLanguages = speechLanguages;
            setLoadingState(true);
            return;
        } else if (mode == 1 && textLangLoaded) {
            currentLanguages = textLanguages;
            setLoadingState(true);
            return;
        }

        final String url = "https://api.service.example/translation/support/language/list";
        RequestParams params = PayRequests.buildPayParams(url);

        // The type is sent as a form field, and the reply is parsed as an ApiResult whose results
        // are the language list.
        params.addBodyParameter("translateType", translateType);
        // Captured now so the reply is filed under what was asked for, not under the mode at reply
        // time.
        final boolean speechRequest = "speech".equals(translateType);
        httpManager.post(params, new JsonCallback(TranslateFragment.this, url) {
            @Override
            public void onSuccess(String result) {
                ApiResult<Language> res = TranslateFragment.this.gson.fromJson(result, new TypeToken<ApiResult<Language>>() {
                }.getType());
                // Status 1 with a list fills the cache; any other status goes to
                // JsonCallback.onSuccessFail.
                if (res != null && res.status == 1) {
                    if (res.getResults() != null) {
                        // The list is filed under the type that was requested.
                        if (speechRequest) {
                            speechLanguages = res.getResults();
                            speechLangLoaded = true;
                        } else {
                            textLanguages = res.getResults();
                            textLangLoaded = true;
                        }
                        // The reply becomes the popup list only if it still matches the mode.
                        // Example: a text request answered after the user switched to speech gives
                        // false == true, which is false, so only textLanguages is filled.
                        if (speechRequest == (mode == 2)) {
                            currentLanguages = res.getResults();
                        }
                    } else {
                        // A success status with no list posts MSG_LANGUAGE_DATA_NULL, which shows
                        // a network-error toast. Neither flag is set, so the next load asks again.
                        Message msg = TranslateFragment.this.handler.obtainMessage(MSG_LANGUAGE_DATA_NULL);
                        TranslateFragment.this.handler.sendMessage(msg);
                        Logger.i("Server return null language list. Please check server.");
                    }
                } else {
                    super.onSuccessFail(res);
                }
            }
        });
    }

    /**
     * Returns to an empty text box with the keyboard up, hiding the tips, the previous result and
     * the reset button. It is used by btn_reset and, in text mode, after the languages are
     * swapped.
     */
    public final void resetInput() {
        tipsText.setVisibility(View.GONE);
        inputEdit.setVisibility(View.VISIBLE);
        inputEdit.setText("");
        dstView.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        showKeyboard(inputEdit);
        editing = true;
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);

        srcLangButton.setOnClickListener(this);
        dstLangButton.setOnClickListener(this);

        view.findViewById(R.id.btn_exchange).setOnClickListener(this);
        view.findViewById(R.id.btn_speak).setOnClickListener(this);
        view.findViewById(R.id.btn_full).setOnClickListener(this);
        view.findViewById(R.id.btn_copy).setOnClickListener(this);
        view.findViewById(R.id.toolbar_menu).setOnClickListener(this);

        txtAudioButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // Each text view scrolls within ten visible lines instead of growing.
        srcText.setMovementMethod(ScrollingMovementMethod.getInstance());
        dstText.setMovementMethod(ScrollingMovementMethod.getInstance());
        srcText.setMaxLines(10);
        dstText.setMaxLines(10);

        progressBar = new TranslateProgressBar(getActivity());

        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                boolean processed = false;
                // A key-down event or an editor action delivered without a KeyEvent is handled.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Done from the soft keyboard or the Enter key submits. The action is reported
                    // as handled even when the box is empty, so the editor does not run its
                    // default action.
                    if (id == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        String text = inputEdit.getText().toString();
                        if (!TextUtils.isEmpty(text)) {
                            // The limit is on bytes of the trimmed text, not on characters. With
                            // Android's UTF-8 default, 342 Chinese characters take 1026 bytes and
                            // are refused, while 1023 ASCII letters pass. The untrimmed text is
                            // what gets sent.
                            if (text.trim().getBytes().length >= 1024) {
                                Toast.makeText(getContext(), R.string.translate_text_long, Toast.LENGTH_SHORT).show();
                            } else {
                                progressBar.show();
                                // The result comes back to nlpCallback with NlpUtils.ID_TEXT.
                                NlpUtils.getInstance().translateText(text, srcLangId, dstLangId, nlpCallback);
                                exitActivity();
                                editing = false;
                            }
                        }
                        processed = true;
                    }
                }
                return processed;
            }
        });

        recordButton.setTooShortTip(getString(R.string.trans_record_short));
        recordButton.setTips(getString(R.string.trans_record_cancel), getString(R.string.trans_record_release));
        // 15 * 1000 = 15000 is handed to the button as its maximum length; onMaxLength does
        // nothing here.
        recordButton.setMaxLength(15 * 1000);
        // Recordings go to the app's external cache directory with this suffix, and the finished
        // path reaches recordListener.onFinishedRecord.
        recordButton.setSaveDir(getContext().getExternalCacheDir().getAbsolutePath());
        recordButton.setFileSuffix("tamr3wb");
        recordButton.setOnFinishedRecordListener(recordListener);

        //加载语言偏好设置
        SharedPreferences sp = App.requireInstance().getSharedPreferences("translate_user_selected_lang", Context.MODE_PRIVATE);
        // All stored values are strings: the four language entries plus the locale language the
        // pair was chosen under.
        Map<String, String> map = (Map<String, String>) sp.getAll();
        Configuration config = getResources().getConfiguration();

        //保证设置了多国语言 以及选择的某国语言后选择了其他国家的语言设置，恢复使用默认语种指选
        if (map != null && !map.isEmpty() && map.get("translate_locale_language") != null
                && map.get("translate_locale_language").equals(config.locale.getLanguage())) {
            // Example: a pair saved under locale "zh" is restored only while the device language
            // is still "zh". After a switch to "en", the defaults below apply.
            srcLangName = map.get("translate_src_lang_info");
            dstLangName = map.get("translate_dst_lang_info");
            srcLangId = map.get("translate_src_language_id");
            dstLangId = map.get("translate_dst_language_id");
        }
        // Falls back to Chinese to English when either name is missing, which also covers the
        // locale mismatch above.
        if (srcLangName == null || dstLangName == null) {
            srcLangName = getString(R.string.chinese);
            dstLangName = getString(R.string.english);
            srcLangId = "zh";
            dstLangId = "en";
        }
        srcLangButton.setText(srcLangName);
        dstLangButton.setText(dstLangName);
        tipsText.setText(getString(R.string.input_voice, srcLangName, dstLangName));
        inputEdit.setHint(getString(R.string.input_text, srcLangName, dstLangName));
        // switchMode(0) sets mode 2 again and loads the speech list. A clickCount of 0 makes the
        // first text/audio press go to text.
        clickCount = 0;
        mode = 2;
        switchMode(0);
    }

    /**
     * 模式切换
     *
     * @param m 0指语音，1指文本，2指相机
     */
    public final void switchMode(int m) {
        // m uses different numbers from the mode field: 0 sets mode 2 (speech), 1 sets mode 1
        // (text), and 2 opens the camera screen. Each branch hides any shown result.
        switch (m) {
            case 0:
                dstView.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
                mode = 2;
                exitActivity();
                editing = false;
                inputEdit.setVisibility(View.GONE);
                tipsText.setText(getString(R.string.input_voice, srcLangName, dstLangName));
                inputEdit.setHint(getString(R.string.input_text, srcLangName, dstLangName));
                tipsText.setVisibility(View.VISIBLE);
                txtAudioButton.setText(R.string.translate_word);

                loadLanguages(httpManager, "speech");
                break;
            // The camera branch leaves mode unchanged. With permission already granted the capture
            // screen opens at once; otherwise it opens after a grant in
            // onRequestPermissionsResult.
            case 2:
                dstView.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
                //调用相机
                if (checkCameraPermission()) {
                    openCaptureScreen();
                }
                break;
            case 1:
                dstView.setVisibility(View.GONE);
                resetButton.setVisibility(View.GONE);
                mode = 1;
                tipsText.setText(getString(R.string.input_text, srcLangName, dstLangName));
                tipsText.setVisibility(View.GONE);
                inputEdit.setVisibility(View.VISIBLE);
                inputEdit.setHint(getString(R.string.input_text, srcLangName, dstLangName));
                inputEdit.requestFocus();
                inputEdit.findFocus();
                showKeyboard(inputEdit);
                editing = true;
                txtAudioButton.setText(R.string.translate_voice);

                loadLanguages(httpManager, "text");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Read once for the copy, full-text and speak buttons, which all act on the translation
        // currently shown.
        final String dstContent = dstText.getText().toString();
        switch (v.getId()) {
            case R.id.btn_capture: {
                switchMode(2);
                break;
            }
            case R.id.toolbar_menu: {
                startDetail(TranslateHistoryFragment.class, null);
                break;
            }
            case R.id.btn_txt_audio: {
                // Pre-increment, then & 1: clickCount 0→1 gives 1 (text), 1→2 gives 0 (speech),
                // and so on. The parity still alternates if the int wraps.
                switchMode(++clickCount & 1);
                break;
            }
            case R.id.btn_exchange: {
                // The ids swap through a temporary. The names are taken from the button labels,
                // which initViews and selectListener keep equal to the name fields.
                final String tempId = srcLangId;
                srcLangId = dstLangId;
                dstLangId = tempId;
                final String tempName = srcLangButton.getText().toString();
                srcLangButton.setText(dstLangButton.getText());
                srcLangName = dstLangButton.getText().toString();

                dstLangButton.setText(tempName);
                dstLangName = tempName;
                tipsText.setText(getString(R.string.input_voice, srcLangName, dstLangName));
                inputEdit.setHint(getString(R.string.input_text, srcLangName, dstLangName));
                // In text mode the input is reset, so the box reopens empty under the swapped
                // hint.
                if (mode == 1) {
                    resetInput();
                }
                break;
            }
            case R.id.btn_copy: {
                //复制到粘贴板
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the shown translation as plain text, even when it is empty.
                ClipData clip = ClipData.newPlainText("text", dstContent);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), R.string.copy_success, Toast.LENGTH_SHORT).show();
                break;
            }
            case R.id.btn_reset: {
                resetInput();
                break;
            }
            case R.id.btn_full: {
                Intent intent = new Intent(getContext(), FullTextActivity.class);
                // FullTextActivity receives the translation under the en_data_text key, whatever
                // the target language is.
                intent.putExtra("en_data_text", dstContent);
                startActivity(intent);
                break;
            }
            case R.id.btn_speak: {
                // Same zh/en rule as isSupportedLang; other targets do nothing. The TTS reply
                // plays through nlpCallback.
                if (TextUtils.equals(dstLangId, "zh") || TextUtils.equals(dstLangId, "en")) {
                    progressBar.show();
                    NlpUtils.getInstance().tts(dstContent, nlpCallback);
                }
                break;
            }
            case R.id.btn_language_dst: {
                if (editing) {
                    exitActivity();
                }
                // Both popups anchor on the source button, and only the last setParam argument
                // tells which side is being chosen: false here, for the target.
                TranslatePopupWindow popupWindow = new TranslatePopupWindow(getActivity(), selectListener);
                popupWindow.setParam(srcLangId, dstLangId, srcLangName, dstLangName, false);
                // currentLanguages may still be null if this mode's list has not arrived yet.
                popupWindow.setListData(currentLanguages);
                popupWindow.showListPopupWindow(srcLangButton);
                break;
            }
            case R.id.btn_language_src: {
                if (editing) {
                    exitActivity();
                }
                TranslatePopupWindow popupWindow = new TranslatePopupWindow(getActivity(), selectListener);
                popupWindow.setParam(srcLangId, dstLangId, srcLangName, dstLangName, true);
                popupWindow.setListData(currentLanguages);
                popupWindow.showListPopupWindow(srcLangButton);
                break;
            }
            default:
                break;
        }
    }

    public final void saveToDatabase(Translation been) {
        try {
            // Saves through the xUtils database configured by AppSettings.daoConfig. A DbException
            // is printed, and the translation is then not kept, with no message to the user.
            x.getDb(AppSettings.daoConfig).save(been);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // currentLanguages is the same list object as speechLanguages or textLanguages, so
        // clearing it empties that list too; the later clear() calls then run on an empty list.
        if (currentLanguages != null) {
            currentLanguages.clear();
            currentLanguages = null;
        }
        if (speechLanguages != null) {
            speechLanguages.clear();
            speechLanguages = null;
        }
        if (textLanguages != null) {
            textLanguages.clear();
            textLanguages = null;
        }
        if (cameraHandler != null) {
            // Quitting the looper ends the TTS writer thread and drops any write that was posted
            // but has not yet run.
            cameraHandler.getLooper().quit();
            cameraHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Attached to recordButton in initViews; only the start, stop and finished-record callbacks do
     * anything.
     */
    public RecordButton.OnFinishedRecordListener recordListener = new RecordButton.OnFinishedRecordListener() {
        @Override
        public void onTooShort() {
        }

        @Override
        public void onRecordStart() {
            // While this runs, any earlier translation is hidden and the recording tips are shown.
            // onRecordStop() restores the button text and hides the tips.
            recordButton.setText(R.string.translate_record_release);
            //隐藏翻译结果
            dstView.setVisibility(View.GONE);
            recordTips.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRecordStop() {
            recordButton.setText(R.string.trans_record);
            recordTips.setVisibility(View.GONE);
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onMaxLength() {
        }

        //文件生成
        @Override
        public void onFinishedRecord(String filePath) {
            // The recording first goes through CodecUtils.encodeFile. The path that call returns
            // is what NlpUtils translates with the current language pair, replying to nlpCallback.
            filePath = CodecUtils.encodeFile(filePath);
            progressBar.show();
            NlpUtils.getInstance().translateAudio(filePath, srcLangId, dstLangId, nlpCallback);
        }
    };

    /**
     * 语种选择回调
     */
    public TranslatePopupWindow.SelectListener selectListener = new TranslatePopupWindow.SelectListener() {
        @Override
        public void onSelectResult(String srcLangCode, String dstLangCode, String srcResult, String dstResult) {
            // Both codes and both names are replaced at once, and then the labels and hints are
            // rebuilt to show the new pair.
            srcLangName = srcResult;
            dstLangName = dstResult;
            srcLangId = srcLangCode;
            dstLangId = dstLangCode;

            srcLangButton.setText(srcLangName);
            dstLangButton.setText(dstLangName);
            tipsText.setText(getString(R.string.input_voice, srcLangName, dstLangName));
            inputEdit.setHint(getString(R.string.input_text, srcLangName, dstLangName));

            // In text entry the keyboard is shown again once a choice is made.
            if (editing) {
                showKeyboard(inputEdit);
            }
        }
    };

    /**
     * One callback serves text, audio and TTS results, told apart by id. Null and failed results
     * only hide the progress bar and show a toast.
     */
    public NlpUtils.Callback nlpCallback = new NlpUtils.Callback() {
        @Override
        public void onResult(int id, TranslateResult result) {
            if (result == null) {
                if (progressBar.isVisible()) {
                    progressBar.hide();
                }
                showToast(R.string.title_network_err);
                return;
            }

            // These stay empty unless the text or audio branch fills them, and they are saved as
            // they are at the end.
            String dstContent = "";
            String srcContent = "";
            if (!result.isOk()) {
                Logger.i("NLP Fail:" + result);
                if (progressBar.isVisible()) {
                    progressBar.hide();
                }
                showToast(R.string.translate_retry);
                return;
            }

            if (id == NlpUtils.ID_TEXT) {
                progressBar.hide();

                dstView.setVisibility(View.VISIBLE);
                dstView.findViewById(R.id.split).setVisibility(View.VISIBLE); //只在有结果的时候显示
                srcContent = result.data.source_text;
                dstContent = result.data.target_text;
                srcText.setText(srcContent);
                dstText.setText(dstContent);
                // The input box is cleared and hidden; the reset button brings it back through
                // resetInput.
                inputEdit.setText("");
                inputEdit.setVisibility(View.GONE);
                resetButton.setVisibility(View.VISIBLE);
                if (isSupportedLang(dstLangId)) {
                    speakButton.setVisibility(View.VISIBLE);
                } else {
                    speakButton.setVisibility(View.GONE);
                }

            } else if (id == NlpUtils.ID_AUDIO) {
                progressBar.hide();
                // An audio result with an empty source or target text shows a toast and returns
                // before anything is displayed or saved.
                if (result.data.source_text.length() == 0 || result.data.target_text.length() == 0) {
                    showToast(R.string.translate_speak_lound);
                    return;
                }
                srcContent = result.data.source_text;
                dstContent = result.data.target_text;
                if (TextUtils.isEmpty(srcContent) || TextUtils.isEmpty(dstContent)) {
                    return;
                }
                dstView.setVisibility(View.VISIBLE);
                srcText.setText(srcContent);
                dstText.setText(dstContent);
                // For zh or en targets under 300 characters, the translation is spoken at once by
                // chaining a TTS request to this same callback. Example: 299 characters plays,
                // while 300 shows an error toast but is still saved below.
                if (isSupportedLang(dstLangId)) {
                    final int length = dstContent.length();
                    if(length < 300) {
                        speakButton.setVisibility(View.VISIBLE);
                        progressBar.show();
                        NlpUtils.getInstance().tts(dstContent, nlpCallback);
                    }else{
                        showToast(R.string.translate_error_longtts);
                    }
                } else {
                    speakButton.setVisibility(View.GONE);
                }
            } else if (id == NlpUtils.ID_TTS) {
                // The TTS audio is decoded and written on the background thread rather than the
                // main one.
                getCameraHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Context ctx = getContext();
                        // A detached fragment has no context, so the voice is dropped.
                        if (null == ctx)
                            return;
                        final byte[] data = CodecUtils.decode(result.data.voice);
                        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
                        // Every TTS result overwrites the same file in the app's external music
                        // directory.
                        File voiceFile = new File(dir, "tts_voice.mp3");
                        final String filePath = voiceFile.getPath();
                        OutputStream os = null;
                        try {
                            os = new FileOutputStream(voiceFile);
                            os.write(data);
                            os.close();
                            // On success the path goes to the handler as MSG_OPEN_VOICE, whose
                            // case in handleLoadingMessage plays it. A write error posts
                            // MSG_WRITE_VOICE_FAIL instead.
                            Message msg = handler.obtainMessage(MSG_OPEN_VOICE);
                            msg.obj = filePath;
                            handler.sendMessage(msg);
                        } catch (IOException e) {
                            Message msg = handler.obtainMessage(MSG_WRITE_VOICE_FAIL);
                            handler.sendMessage(msg);
                            Logger.i("Save voice error. Cannot write to " + voiceFile);
                        } finally {
                            // Closes the stream here as well, in case write threw before close was
                            // reached.
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    // ignore
                                }
                            }
                        }
                    }
                });
                // TTS results are never saved as translations.
                return;
            }
            // This runs for every successful text or voice result; TTS results (id 4) return above.
            saveToDatabase(new Translation(srcLangId, dstLangId, srcContent, dstContent));
        }
    };

    @Override
    public int getStatsIdRes() {
        return 150;
    }
}
