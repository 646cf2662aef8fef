package com.alvolor;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import app.util.PayRequests;

import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 翻译服务：文本、图片、语音翻译和语音合成。
 * Each call posts its parameters as body parameters to the translation paths of the app's backend,
 * with the common headers of PayRequests, and answers through Callback with its id (1 text,
 * 2 image, 3 audio, 4 tts) on the main thread. The reply is parsed into TranslateResult (see there
 * for its shape); no reply, or one that cannot be parsed, gives null.
 */
public class NlpUtils {
    public static final int ID_TEXT = 1;
    public static final int ID_IMAGE = 2;
    public static final int ID_AUDIO = 3;
    public static final int ID_TTS = 4;

    private static final String URL_TEXT = "https://api.translate.example/translation/text";
    private static final String URL_IMAGE = "https://api.translate.example/translation/image";
    private static final String URL_AUDIO = "https://api.translate.example/translation/audio";
    private static final String URL_TTS = "https://api.translate.example/translation/tts";

    private static NlpUtils instance;

    private final Gson gson = new Gson();

    public static synchronized NlpUtils getInstance() {
        if (instance == null) {
            instance = new NlpUtils();
        }
        return instance;
    }

    /**
     * 文本翻译 -> id 1
     */
    public void translateText(String text, String src, String dst, Callback callback) {
        RequestParams params = PayRequests.buildPayParams(URL_TEXT);
        params.addBodyParameter("text", text);
        params.addBodyParameter("src", src);
        params.addBodyParameter("dst", dst);
        post(ID_TEXT, params, callback);
    }

    /**
     * 图片翻译，图片为 Base64 -> id 2
     */
    public void translateImage(String image, String src, String dst, Callback callback) {
        RequestParams params = PayRequests.buildPayParams(URL_IMAGE);
        params.addBodyParameter("image", image);
        params.addBodyParameter("src", src);
        params.addBodyParameter("dst", dst);
        post(ID_IMAGE, params, callback);
    }

    /**
     * 语音翻译，the recorded file is sent as Base64 -> id 3. A file that cannot be read answers
     * null at once.
     */
    public void translateAudio(String filePath, String src, String dst, Callback callback) {
        String audio;
        try {
            audio = encodeFile(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onResult(ID_AUDIO, null);
            return;
        }
        RequestParams params = PayRequests.buildPayParams(URL_AUDIO);
        params.addBodyParameter("audio", audio);
        params.addBodyParameter("src", src);
        params.addBodyParameter("dst", dst);
        post(ID_AUDIO, params, callback);
    }

    /**
     * 语音合成，data.voice is the Base64 audio -> id 4
     */
    public void tts(String text, Callback callback) {
        RequestParams params = PayRequests.buildPayParams(URL_TTS);
        params.addBodyParameter("text", text);
        post(ID_TTS, params, callback);
    }

    private void post(final int id, RequestParams params, final Callback callback) {
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                TranslateResult res;
                try {
                    res = gson.fromJson(result, TranslateResult.class);
                } catch (JsonParseException e) {
                    res = null;
                }
                callback.onResult(id, res);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // isOnCallback means onResult itself threw; it is not called a second time.
                if (!isOnCallback) {
                    callback.onResult(id, null);
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private static String encodeFile(String filePath) throws IOException {
        File file = new File(filePath);
        byte[] bytes = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int off = 0;
            while (off < bytes.length) {
                int n = in.read(bytes, off, bytes.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
        } finally {
            in.close();
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public interface Callback {
        /**
         * @param id     1 text, 2 image, 3 audio, 4 tts
         * @param result null for a network error
         */
        void onResult(int id, TranslateResult result);
    }
}
