package com.alvolor;

import java.util.List;

/**
 * Reply of the translation service, the same envelope as the app's other calls:
 * <pre>
 * {
 *   "status": 1,                  // 1 成功, anything else is a failure
 *   "msg": "",
 *   "data": {
 *     "source_text": "...",       // 源文本 (text, audio and image)
 *     "target_text": "...",       // 目标文本
 *     "voice": "...",             // Base64 audio (tts)
 *     "image_records": [          // text blocks of a photo (image)
 *       {"x": 10, "y": 40, "width": 200, "source_text": "...", "target_text": "..."}
 *     ]
 *   }
 * }
 * </pre>
 */
public class TranslateResult {
    public int status;
    public String msg;
    public Data data;

    public boolean isOk() {
        return status == 1;
    }

    @Override
    public String toString() {
        return "TranslateResult{" + "status=" + status + ", msg='" + msg + '\'' + '}';
    }

    public static class Data {
        public String source_text;
        public String target_text;
        public String voice;
        public List<DataImage> image_records;
    }
}
