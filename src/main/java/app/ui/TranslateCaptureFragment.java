/*
 * Runs a photo-translation screen: a picture is taken with CameraView or picked from the gallery,
 * written to one fixed JPEG file, sent base64-encoded for image translation, and the translated
 * lines are then drawn over a darkened copy of the picture. Both image sources end by posting a
 * message with what 3 and the file path; handleLoadingMessage's case 3 decodes that file, shows it
 * and starts the request with nlpCallback. nlpCallback passes a successful result to
 * renderTranslation and then posts what 4, which switches the layout to the result controls. The
 * bitmaps, the translating flag, the language ids and labels, and the concatenated bitext strings
 * are shared by all these paths. The language list is fetched once by load and handed to the
 * language popups.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.widget.ZoomImageView;
import com.google.gson.reflect.TypeToken;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.alvolor.DataImage;
import com.alvolor.NlpUtils;
import com.alvolor.TranslatePopupWindow;
import com.alvolor.TranslateProgressBar;
import com.alvolor.TranslateResult;
import com.elmevik.ws.myapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.common.Logger;
import app.common.NetworkUtils;
import app.model.ApiResult;
import app.model.Language;
import app.util.ImageUtils;
import app.util.PayRequests;

@ContentView(R.layout.fragment_translate_capture)
public class TranslateCaptureFragment extends BaseFragment implements View.OnClickListener, ZoomImageView.OnPhotoTapListener {

    /**
     * Language ids sent with every translation request; initViews sets them to "zh" and "en" when
     * either label is missing from the arguments.
     */
    public String srcLanguageId;
    public String dstLanguageId;

    @ViewInject(R.id.btn_language_src)
    public TextView srcLanguageButton;
    @ViewInject(R.id.btn_language_dst)
    public TextView dstLanguageButton;
    @ViewInject(R.id.line_text)
    public TextView lineText;
    @ViewInject(R.id.iv_flash)
    public ImageView flashIcon;
    @ViewInject(R.id.select_image)
    public ZoomImageView selectedImage;
    @ViewInject(R.id.layout_capture)
    public LinearLayout captureLayout;
    @ViewInject(R.id.layout_more)
    public LinearLayout moreLayout;
    @ViewInject(R.id.translate_image_close)
    public ImageView closeButton;

    public TranslateProgressBar progressBar;
    public CameraView cameraView;
    public int screenWidth;
    public int screenHeight;
    /**
     * Decoded picture currently on screen; null while the camera preview is showing, and
     * translateSelectedImage does nothing while it is null.
     */
    public Bitmap originalBitmap;
    /**
     * Picture with the translation drawn on it; it is recycled before each replacement and in
     * onDestroy.
     */
    public Bitmap resultBitmap;
    /**
     * Path of the saved JPEG; each translation re-encodes this file, not the bitmap in memory.
     */
    public String imagePath;
    public boolean flashOn = false;
    /**
     * Gates rendering in nlpCallback; it is set when an image is loaded or retranslated, and
     * cleared by the close buttons.
     */
    public boolean translating = true;
    public String srcText;
    public String dstText;
    /**
     * Created lazily by getWorkHandler and quit in onDestroy.
     */
    public Handler workHandler;
    public boolean languagesLoaded = false;
    /**
     * Source and target texts joined from the last rendered result; when both are empty,
     * btn_bitext shows the no-text toast instead of opening the detail screen.
     */
    public String srcBitextText = "";
    public String dstBitextText = "";
    /**
     * Stays null until load succeeds; the language popups receive it as it is.
     */
    public List<Language> languageList = null;
    /**
     * Tap-toggle state: when true, the next tap on the image shows originalBitmap; when false, it
     * shows resultBitmap.
     */
    public boolean showingOriginal = true;

    /**
     * Once a fetch has succeeded, later calls only set the loading state and make no request.
     * Otherwise it posts translateType=image and stores the list only when status is 1; any other
     * result goes to onSuccessFail.
     */
    @Override
    public void load(HttpManager httpManager) {
        if (languagesLoaded) {
            setLoadingState(true);
            return;
        }

        String url = "https://api.translate.example/translation/support/language/list";
        RequestParams params = PayRequests.buildPayParams(url);
        params.addBodyParameter("translateType", "image");
        httpManager.post(params, new JsonCallback(this, url) {
            public void onSuccess(String res) {
                ApiResult<Language> result = (ApiResult<Language>) gson.fromJson(res, new TypeToken<ApiResult<Language>>() {
                }.getType());
                if (result != null && result.status == 1) {
                    languageList = result.getResults();
                    languagesLoaded = true;
                } else
                    this.onSuccessFail(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                // Hides the progress bar only if it is showing, then reports the network error.
                if (progressBar.isVisible())
                    progressBar.hide();
                Toast.makeText(getContext(), R.string.title_network_err, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes the captured bytes unchanged to img_translate.jpg in the app's external pictures
     * directory, overwriting the previous capture or gallery copy.
     */
    public CameraListener cameraCallback = new CameraListener() {
        @Override
        public void onPictureTaken(byte[] bytes) {
            File photoFile = new File(getContext().getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES), "img_translate" + ".jpg");

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(photoFile);
                fos.write(bytes);
                fos.close();

                // The message is sent only after a successful write; an IOException skips it, so
                // the screen stays on the camera preview.
                Message message = handler.obtainMessage(3);
                message.obj = photoFile.getPath();
                handler.sendMessage(message);

            } catch (IOException e) {
                e.printStackTrace();
                Logger.i("Save picture error. Cannot write to " + photoFile);
            } finally {
                // Closes the stream when the write throws before the explicit close.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            super.onPictureTaken(bytes);
        }
    };

    /**
     * Does nothing for a null result, and shows the retry toast for a failed one. On success it
     * needs originalBitmap, builds resultBitmap at the same size, and draws each record's target
     * text in white at the record's position. The progress bar is not hidden on success; the what
     * 4 message does that.
     */
    public final void renderTranslation(TranslateResult result) {
        if (result == null) {
            return;
        }

        if (result.isOk()) {
            if (originalBitmap == null) {
                if (progressBar.isVisible()) {
                    progressBar.hide();
                }
                Logger.e("bitmap is null!!");
                return;
            }

            // Frees the previous overlay before allocating the new one.
            if (resultBitmap != null)
                resultBitmap.recycle();
            resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_4444);

            Paint paint2 = new Paint();
            paint2.setColor(getResources().getColor(R.color.gc_black_50));

            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(originalBitmap, 0, 0, new Paint());
            // Covers the whole copy with the gc_black_50 colour so the white text stays readable
            // over the photo.
            canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint2);

            //在canvas上绘制文字
            TextPaint paint = new TextPaint();
            paint.setDither(true);
            paint.setAntiAlias(true);
            paint.setFilterBitmap(false);
            paint.setColor(Color.WHITE);
            paint.setTextSize(32);

            // With no records, the new resultBitmap is never shown, and srcBitextText and
            // dstBitextText keep the values from the previous result.
            if (result.data == null || result.data.image_records == null || result.data.image_records.size() == 0) {
                Logger.e("result is null!!");
                Toast.makeText(getContext(), R.string.translate_no_text, Toast.LENGTH_SHORT).show();
                return;
            }

            // Texts are appended with no separator between records.
            StringBuffer srcText = new StringBuffer();
            StringBuffer dstText = new StringBuffer();
            for (DataImage imageText : result.data.image_records) {
                srcText.append(imageText.source_text);

                String text = imageText.target_text;
                dstText.append(text);

                // drawText treats y as the text baseline, so each line is drawn upward from the
                // record's y coordinate.
                int x = imageText.x;
                int y = imageText.y;

                float width = paint.measureText(text);
                // Shrinks the size one step at a time until the text fits the record's width or
                // the size reaches 15. For example, text 400 px wide at size 32 in a 300 px box
                // fits at about size 24, since 32 × 300 / 400 = 24. At size 15 it stops even if
                // the text is still too wide.
                if (width > imageText.width) {
                    int i = 32;
                    while (paint.measureText(text) > imageText.width) {
                        i--;
                        paint.setTextSize(i);
                        if (i <= 15)
                            break;
                    }
                    canvas.drawText(text, x, y, paint);
                    // Resets to the starting size so the next record is measured from 32 again.
                    paint.setTextSize(32);
                } else {
                    canvas.drawText(text, x, y, paint);
                }
            }
            canvas.save();
            canvas.restore();

            // The overlay replaces the original on screen; the tap toggle can bring the original
            // back.
            selectedImage.setImageBitmap(resultBitmap);

            srcBitextText = srcText.toString();
            dstBitextText = dstText.toString();
        } else {
            if (progressBar.isVisible()) {
                progressBar.hide();
            }
            Toast.makeText(getContext(), getString(R.string.translate_retry), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates one HandlerThread named "TakePicture" on first use and reuses its looper afterwards.
     * onDestroy quits it and clears the field, so a later call would start a new thread.
     */
    public final Handler getWorkHandler() {
        if (workHandler == null) {
            HandlerThread ht = new HandlerThread("TakePicture");
            ht.start();
            workHandler = new Handler(ht.getLooper());
        }
        return workHandler;
    }

    /**
     * Re-sends the current image after the languages change; it is a no-op while the camera
     * preview is showing. The original is shown again first, so the old overlay disappears while
     * the new request runs.
     */
    public final void translateSelectedImage() {
        if (originalBitmap != null) {
            translating = true;
            selectedImage.setImageBitmap(originalBitmap);
            // Without a network connection only a toast is shown, and translating stays set.
            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                Toast.makeText(getContext(), R.string.title_network_err, Toast.LENGTH_SHORT).show();
            } else {
                progressBar.show(true);
                String imgBase64 = ImageUtils.encodeImageToBase64(imagePath);
                if (TextUtils.isEmpty(imgBase64)) {
                    progressBar.hide();
                    Logger.i("imgBase64 is empty!!");
                    return;
                }

                NlpUtils.getInstance().translateImage(imgBase64, srcLanguageId, dstLanguageId, nlpCallback);
            }
        }
    }

    /**
     * Handles only RESULT_OK results; super is called in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request codes above 2 are reduced modulo 2 before dispatch: 5 becomes 1 (gallery
            // pick) and 4 becomes 0 (language choice). Code 2 is left unchanged and matches no
            // case.
            if (requestCode > 2) {
                int code = requestCode;
                requestCode %= 2;
                Logger.e("onActivityResult:" + code + "->" + requestCode);
            }

            switch (requestCode) {
                case 1:
                    saveSelectedPicture(data);
                    break;
                case 0: {
                    // en_select tells which side was chosen: 1 sets the source and 2 sets the
                    // target. Unlike the popup listener, this path does not retranslate.
                    int selectType = data.getIntExtra("en_select", 0);
                    String inputId = data.getStringExtra("en_id");
                    String inputName = data.getStringExtra("en_data_text");

                    if (selectType == 1) {
                        srcLanguageId = inputId;
                        srcText = inputName;
                        srcLanguageButton.setText(inputName);
                    } else if (selectType == 2) {
                        dstText = inputName;
                        dstLanguageButton.setText(inputName);
                        dstLanguageId = inputId;
                    } else {
                        Logger.e("selectFail: type=" + selectType + ",id=" + inputId + ",name=" + inputName);
                    }
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The popup returns both languages at once, so all four fields are replaced before the current
     * image is retranslated.
     */
    public TranslatePopupWindow.SelectListener selectListener = new TranslatePopupWindow.SelectListener() {
        @Override
        public void onSelectResult(String srcId, String dstId, String srcVal, String dstVal) {
            srcText = srcVal;
            dstText = dstVal;
            srcLanguageId = srcId;
            dstLanguageId = dstId;
            srcLanguageButton.setText(srcText);
            dstLanguageButton.setText(dstText);
            translateSelectedImage();
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Swaps ids and labels together so they stay paired, then retranslates any image on
            // screen.
            case R.id.btn_exchange:
                String temp = srcLanguageId;
                srcLanguageId = dstLanguageId;
                dstLanguageId = temp;

                temp = srcLanguageButton.getText().toString();
                srcLanguageButton.setText(dstLanguageButton.getText());
                srcText = dstLanguageButton.getText().toString();
                dstLanguageButton.setText(temp);
                dstText = temp;

                translateSelectedImage();
                break;
            case R.id.btn_language_src: {
                // The trailing flag is true for the source button and false for the target button;
                // languageList is still null if load has not succeeded.
                TranslatePopupWindow window = new TranslatePopupWindow(getActivity(), selectListener);
                window.setParam(srcLanguageId, dstLanguageId, srcText, dstText, true);
                window.setListData(languageList);
                window.showListPopupWindow(srcLanguageButton);
            }
            break;
            case R.id.btn_language_dst: {
                TranslatePopupWindow window = new TranslatePopupWindow(getActivity(), selectListener);
                window.setParam(srcLanguageId, dstLanguageId, srcText, dstText, false);
                window.setListData(languageList);
                window.showListPopupWindow(dstLanguageButton);
            }
            break;

            case R.id.iv_choose_image:
                // When the permission is missing, checkStoragePermission only requests it and the
                // user has to tap again. Request code 1 matches the gallery case in
                // onActivityResult.
                if (checkStoragePermission()) {
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.iv_capture:
                // The picture arrives asynchronously in cameraCallback.onPictureTaken.
                cameraView.capturePicture();
                break;
            case R.id.iv_flash:
                // Toggles between Flash.OFF and Flash.TORCH; flashOn mirrors the state so case 3
                // can turn the torch off after a capture.
                if (flashOn) {
                    cameraView.setFlash(Flash.OFF);
                    flashIcon.setImageResource(R.drawable.torch_off);
                    flashOn = false;
                } else {
                    cameraView.setFlash(Flash.TORCH);
                    flashIcon.setImageResource(R.drawable.torch_on);
                    flashOn = true;
                }
                break;
            case R.id.btn_bitext:
                // Opens the detail screen when at least one of the two joined texts is non-empty.
                if (TextUtils.isEmpty(srcBitextText) && TextUtils.isEmpty(dstBitextText)) {
                    Toast.makeText(getContext(), R.string.translate_no_text, Toast.LENGTH_SHORT).show();
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("translate_src_language_id", srcLanguageId);
                bundle.putString("translate_dst_language_id", dstLanguageId);
                bundle.putString("translate_src_text", srcBitextText);
                bundle.putString("translate_dst_text", dstBitextText);
                startDetail(TranslateBitextFragment.class, bundle);
                break;
            case R.id.dismiss_image:
            // Clearing translating makes nlpCallback drop any reply still in flight.
            // originalBitmap is dropped without being recycled, and resultBitmap is kept until the
            // next image or onDestroy.
            case R.id.translate_image_close:
                progressBar.hide();
                translating = false;
                originalBitmap = null;
                closeButton.setVisibility(View.GONE);
                moreLayout.setVisibility(View.GONE);
                selectedImage.setVisibility(View.GONE);
                captureLayout.setVisibility(View.VISIBLE);
                cameraView.setVisibility(View.VISIBLE);
                cameraView.start();
                lineText.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * A null result counts as a network error and a failed one asks the user to retry. Any other
     * id, or a reply after close, only hides the progress bar.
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
            } else if (!result.isOk()) {
                progressBar.hide();
                Logger.i("NLP Fail:" + result);
                showToast(R.string.translate_retry);
                return;
            }

            // Results are drawn only for id 2 while translating is set. Closing the image
            // clears translating, so a reply that arrives after the user dismissed it is dropped.
            if (id == NlpUtils.ID_IMAGE && translating) {
                renderTranslation(result);
                // Sent after rendering so handleLoadingMessage swaps the close button for the
                // more-options layout.
                Message msg = handler.obtainMessage(4);
                handler.sendMessage(msg);
            } else if (progressBar.isVisible()) {
                progressBar.hide();
            }
        }
    };

    /**
     * Tap trace: after a render, showingOriginal is true, so a tap shows the original and sets it
     * false; the next tap shows resultBitmap and sets it true. When the wanted bitmap is null, the
     * flag is left unchanged and nothing changes on screen.
     */
    @Override
    public void onPhotoTap(View view, float x, float y) {
        if (showingOriginal) {
            Bitmap bmp = originalBitmap;
            if (bmp != null) {
                selectedImage.setImageBitmap(bmp);
                showingOriginal = false;
                return;
            }
        }
        if (!showingOriginal) {
            Bitmap bmp = resultBitmap;
            if (bmp != null) {
                selectedImage.setImageBitmap(bmp);
                showingOriginal = true;
            }
        }
    }

    /**
     * Returns true only when READ_EXTERNAL_STORAGE is already granted; otherwise it starts a
     * permission request with code 2 and returns false.
     */
    public final boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The listener is removed before the camera is destroyed. Both bitmaps are recycled and
        // the worker looper is quit.
        cameraView.removeCameraListener(cameraCallback);
        cameraView.destroy();
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (resultBitmap != null) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
        if (workHandler != null) {
            workHandler.getLooper().quit();
            workHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // The preview follows the fragment lifecycle, and it is also restarted on resume while a
        // still image is being shown.
        cameraView.start();
        super.onResume();
    }

    @Override
    public void onPause() {
        cameraView.stop();
        super.onPause();
    }

    /**
     * Must run before any click or callback, because it creates progressBar and cameraView and
     * attaches cameraCallback. The screen size it reads is the target for downsampling gallery
     * pictures.
     */
    @Override
    public void initViews(View vInflate) {
        super.initViews(vInflate);

        srcLanguageButton.setOnClickListener(this);
        dstLanguageButton.setOnClickListener(this);
        vInflate.findViewById(R.id.btn_exchange).setOnClickListener(this);
        vInflate.findViewById(R.id.iv_choose_image).setOnClickListener(this);
        vInflate.findViewById(R.id.iv_capture).setOnClickListener(this);
        vInflate.findViewById(R.id.iv_flash).setOnClickListener(this);
        vInflate.findViewById(R.id.btn_bitext).setOnClickListener(this);
        vInflate.findViewById(R.id.dismiss_image).setOnClickListener(this);
        vInflate.findViewById(R.id.translate_image_close).setOnClickListener(this);

        cameraView = vInflate.findViewById(R.id.camera);
        progressBar = new TranslateProgressBar(getActivity());
        selectedImage.setOnPhotoTapListener(this);

        screenHeight = getResources().getDisplayMetrics().heightPixels;
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        if (arguments != null) {
            srcLanguageId = arguments.getString("translate_src_language_id");
            dstLanguageId = arguments.getString("translate_dst_language_id");
            srcText = arguments.getString("translate_src_text");
            dstText = arguments.getString("translate_dst_text");
        }

        // If either label is missing, both sides fall back to Chinese and English, replacing any
        // ids that came in the arguments.
        if (srcText == null || dstText == null) {
            srcLanguageId = "zh";
            dstLanguageId = "en";
            srcText = getString(R.string.chinese);
            dstText = getString(R.string.english);
        }

        srcLanguageButton.setText(srcText);
        dstLanguageButton.setText(dstText);

        if (cameraView != null) {
            cameraView.addCameraListener(cameraCallback);
        }
    }

    @Override
    public int getStatsIdRes() {
        return 151;
    }

    @Override
    public boolean isActionBarEnabled() {
        return true;
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        switch (msg.what) {
            // Final step after a successful render: it hides the progress bar and the hint line
            // and shows the more layout.
            case 4: {
                progressBar.hide();
                lineText.setVisibility(View.GONE);
                closeButton.setVisibility(View.GONE);
                moreLayout.setVisibility(View.VISIBLE);
                break;
            }
            // Common entry point for both image sources; obj carries the path of the saved JPEG.
            case 3: {
                imagePath = (String) msg.obj;
                // Turns off a torch that was left on for the capture while the still image is
                // viewed.
                if (flashOn) {
                    cameraView.setFlash(Flash.OFF);
                    flashIcon.setImageResource(R.drawable.torch_off);
                    flashOn = false;
                }
                // Camera captures are decoded at full size, while gallery pictures were already
                // downsampled by saveSelectedPicture.
                originalBitmap = BitmapFactory.decodeFile(imagePath);
                showImage(originalBitmap);
                // Dropping the old overlay keeps the tap toggle from showing a translation of the
                // previous picture.
                if (resultBitmap != null) {
                    resultBitmap.recycle();
                    resultBitmap = null;
                }

                translating = true;

                // Without a network connection the picture stays on screen untranslated; changing
                // the language later retries through translateSelectedImage.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    showToast(R.string.title_network_err);
                    return;
                }

                progressBar.show(true);
                String imgBase64 = ImageUtils.encodeImageToBase64(imagePath);
                if (TextUtils.isEmpty(imgBase64)) {
                    progressBar.hide();
                    Logger.i("imgBase64 is empty!!");
                } else {
                    NlpUtils.getInstance().translateImage(imgBase64, srcLanguageId, dstLanguageId, nlpCallback);
                }
            }

        }
        super.handleLoadingMessage(msg);
    }

    /**
     * Switches from live preview to still view: it stops and hides the camera and capture
     * controls, then shows the image and the close button.
     */
    public final void showImage(Bitmap bmp) {
        cameraView.setVisibility(View.GONE);
        cameraView.stop();
        selectedImage.setImageBitmap(bmp);
        selectedImage.setVisibility(View.VISIBLE);
        captureLayout.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the worker thread. It resolves the picked URI to a file path, downsamples the
     * picture to the screen size, rewrites it as img_translate.jpg and posts the what 3 message.
     * It returns silently if the fragment is detached or the image cannot be decoded.
     */
    public void saveSelectedPicture(final Intent intent) {
        getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context == null)
                    return;

                String uriString = intent.getData().toString();
                String imagePath = uriString;
                if (uriString != null && uriString.startsWith("content://")) {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(intent.getData(), proj, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            imagePath = cursor.getString(columnIndex);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // The path can still be null if the DATA column held null, and then nothing is
                // saved.
                if (imagePath != null) {
                    Logger.e("select Pic:" + imagePath);
                    if(context == null) {
                        return;
                    }

                    try {
                        File photoFile = new File(context.getExternalFilesDir(
                                Environment.DIRECTORY_PICTURES), "img_translate" + ".jpg");
                        Bitmap bitmap = ImageUtils.decodeSampledBitmap(imagePath, screenWidth, screenHeight);
                        if (bitmap == null) {
                            return;
                        }

                        FileOutputStream fos = new FileOutputStream(photoFile);
                        // JPEG quality 80 keeps the copy small, because the whole file is later
                        // base64-encoded for the request.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                        fos.close();

                        // Uses the same message path as camera captures, so decoding, display and
                        // translation happen in case 3.
                        Message message = handler.obtainMessage(3);
                        message.obj = photoFile.getPath();
                        handler.sendMessage(message);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
