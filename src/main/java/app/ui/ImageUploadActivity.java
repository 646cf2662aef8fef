/*
 * Edits a list of up to maxCount images and uploads them in one multipart request. initViews reads
 * the arguments: an optional sample image, a hint, and a comma-separated list of existing paths.
 * It builds one slot view per path, plus one empty slot while there is room. Tapping a slot
 * records its index in editIndex and offers camera or gallery through an action sheet. The picked
 * path then replaces that entry or is appended, and showImages rebinds the slots. Save uploads
 * every path; on success the host gets the original arguments plus the server's msg under
 * "en_data_text", and the screen closes.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.util.PayRequests;

import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.common.NetworkUtils;
import app.dialog.MessageDialog;

import java.io.File;
import java.util.ArrayList;

import org.xutils.HttpManager;
import org.xutils.x;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_input_image)
public class ImageUploadActivity extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.toolbar_menu)
    public TextView saveButton;
    @ViewInject(android.R.id.icon)
    public ImageView imageView;
    @ViewInject(android.R.id.content)
    public TextView hintView;
    @ViewInject(android.R.id.inputArea)
    public LinearLayout imageLayout;


    /**
     * Defaults to Integer.MAX_VALUE when the argument is missing, so an empty slot is then always
     * available.
     */
    public int maxCount;
    public String fragmentSrc;
    /**
     * Tag of the last tapped slot: below imagePaths.size() the pick replaces that entry, at size
     * it appends.
     */
    public int editIndex = -1;
    public File cameraFile;
    public MessageDialog actionSheet;

    public ArrayList<String> imagePaths = new ArrayList<>();

    @Override
    public int getStatsIdRes() {
        return 123;
    }

    @Override
    public int getTitleRes() {
        return R.string.upload_title;
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        if (arguments != null) {
            fragmentSrc = arguments.getString("fragment_src");
            maxCount = arguments.getInt("flag_max_count", Integer.MAX_VALUE);
            String hintText = arguments.getString("flag_text_hint");
            String flag_simple = arguments.getString("flag_simple");
            String imgData = arguments.getString("en_data_text");
            hintView.setText(hintText);
            if (!TextUtils.isEmpty(flag_simple)) {
                LogUtil.d(flag_simple);
                x.image().bind(imageView, flag_simple);
            }
            if (!TextUtils.isEmpty(imgData)) {
                // For example, "a.jpg,b.jpg" becomes two entries, which get slots tagged 0 and 1.
                String[] array = imgData.split(",");
                for (String item : array) {
                    imagePaths.add(item);
                }
            }
        }
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(this);
        imageLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        int size = imagePaths.size();
        for (int i = 0; i < size; i++) {
            View itemView = inflater.inflate(R.layout.upload_img, null);
            itemView.setTag(i);
            itemView.setOnClickListener(this);
            imageLayout.addView(itemView);
        }

        // For example, maxCount 3 with 2 paths gives slots tagged 0, 1 and an empty slot 2; with 3
        // paths no empty slot is added.
        if (size < maxCount) {
            View itemView = inflater.inflate(R.layout.upload_img, null);
            itemView.setTag(size);
            itemView.setOnClickListener(this);
            imageLayout.addView(itemView);
        }
        // showImages binds entry i to child i, so the slots must be added in list order before
        // this call.
        showImages();

        // Asks for read-storage access up front with request code 2; onRequestPermissionsResult
        // only acts on code 1.
        requestStoragePermission();
    }

    public final void showImages() {
        int size = imagePaths.size();
        for (int i = 0; i < size; i++) {
            View convertView = imageLayout.getChildAt(i);
            ImageView view = (ImageView) convertView.findViewById(R.id.iv_image);
            String uploadImage = imagePaths.get(i);
            LogUtil.d(uploadImage);
            x.image().bind(view, uploadImage);
        }
    }

    @Override
    public void onClick(final View view) {
        // Slot clicks are recognised by the id android.R.id.button1, which the inflated upload_img
        // root must carry; every branch disables the clicked view first.
        view.setEnabled(false);
        final int id = view.getId();
        if (id == android.R.id.button1) {
            // Without storage permission the request is made and no sheet is shown; the user has
            // to tap the slot again once access is granted.
            boolean saveFileSystemReady = requestStoragePermission();
            if (saveFileSystemReady) {
                editIndex = (Integer) view.getTag();
                // Built once and reused; onBackPressed drops it so a fresh sheet is built next
                // time.
                if (actionSheet == null) {
                    actionSheet = new MessageDialog(getString(R.string.upload_title), null, getString(R.string.cancel), null, getResources().getStringArray(R.array.user_img_upload_select), getContext(), Dialog2.DialogStyle.ActionSheet, new DialogClickListener() {
                        @Override
                        public void onClick(Dialog2 dialog, int position) {
                            // Without camera permission it asks with code 1, and
                            // onRequestPermissionsResult opens the camera once access is granted.
                            // Gallery picks return under request code 1, while the camera returns
                            // under 0.
                            if (position == 0) { // camera
                                if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.CAMERA}, 1);
                                } else
                                    openCamera();
                            } else if (position == 1) {
                                Intent intent = new Intent(Intent.ACTION_PICK, null);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intent, 1);
                            }
                        }
                    }).setCancelable(true);
                }
                actionSheet.show();
            }
            view.setEnabled(true);
        } else if (id == R.id.toolbar_menu) {
            final int size = imagePaths.size();
            // Saving with no images only shows a toast and re-enables the button.
            if (size < 1) {
                Toast.makeText(getContext(), "trySelect File", Toast.LENGTH_SHORT).show();
                view.setEnabled(true);
                return;
            }
            handler.sendEmptyMessage(227);
            String httpUrl = "https://api.service.example/upload/image";
            RequestParams params = PayRequests.buildPayParams(httpUrl);
            params.setMultipart(true);
            params.addBodyParameter("type", "network");
            for (int i = 0; i < size; i++) {
                String filePath = imagePaths.get(i);
                if (filePath != null && filePath.startsWith("file://")) {
                    filePath = filePath.substring(7);
                }
                File file = new File(filePath);
                params.addBodyParameter(file.getName(), file);
            }
            x.http().post(params, new JsonCallback(null, httpUrl) {
                @Override
                public void onSuccess(final String result) {
                    super.onSuccess(result);
                    ApiResult apiResult = gson.fromJson(result, ApiResult.class);
                    // Only status 1 counts as success. The returned msg is added to a copy of the
                    // original arguments, so the caller gets back the same keys plus the upload
                    // result, and then the screen goes back.
                    if (apiResult == null || apiResult.status != 1) {
                        Toast.makeText(App.requireInstance(), R.string.tip_upload_fail, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(App.requireInstance(), R.string.tip_upload_ok, Toast.LENGTH_SHORT).show();
                        Intent intentResult = new Intent();
                        intentResult.putExtras(arguments);
                        intentResult.putExtra("en_data_text", apiResult.getMsg());
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.setResult(Activity.RESULT_OK, intentResult);
                            activity.onBackPressed();
                        }
                    }
                    view.setEnabled(true);
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    super.onCancelled(cex);
                    view.setEnabled(true);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                    view.setEnabled(true);
                }

                @Override
                public void onFinished() {
                    super.onFinished();
                    // onFinished also re-enables the save button, whatever the outcome.
                    view.setEnabled(true);
                }
            });
        }
    }

    /**
     * Builds a capture intent that writes to a new .jpg in the external cache dir. Case 0 of
     * onActivityResult reads cameraFile back, so this field must still be set when the camera
     * returns.
     */
    public final void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("camerasensortype", 1);
        intent.putExtra("autofocus", true);// 自动对焦
        intent.putExtra("fullScreen", false);// 全屏预览
        intent.putExtra("showActionIcons", true);

        cameraFile = new File(getContext().getExternalCacheDir(), NetworkUtils.newFileName() + ".jpg");
        Uri uri;
        // From Android N on, the output has to be a FileProvider content URI rather than a file
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            uri = FileProvider.getUriForFile(getContext(), NetworkUtils.FILE_PROVIDER_AUTHORITY, cameraFile);
        else
            uri = Uri.fromFile(cameraFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            // Codes above 2 are reduced mod 2, so 4 maps to the camera branch and 5 to the gallery
            // branch; code 2 stays 2, matches no case and adds nothing.
            if (requestCode > 2) {
                int primaryCode = requestCode;
                requestCode = requestCode % 2;
                LogUtil.d("onActivityResult:" + primaryCode + "->" + requestCode);
            }
            String savePath = null;
            switch (requestCode) {
                case 0: //拍照文件路径
                    if (cameraFile != null) {
                        savePath = cameraFile.getAbsolutePath();
                    }
                    break;
                case 1: //掉相册
                    savePath = intent.getData().toString();
                    if (savePath != null && savePath.startsWith("content://")) {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor actualimagecursor = getActivity().getContentResolver().query(intent.getData(), proj, null, null, null);
                        if (actualimagecursor != null && actualimagecursor.moveToFirst()) {
                            int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            savePath = actualimagecursor.getString(actual_image_column_index);
                        }
                        if (actualimagecursor != null) {
                            actualimagecursor.close();
                        }
                    }
                    break;
            }
            if (savePath != null) {
                // For example, with maxCount 3 and one image, tapping the empty slot (tag 1)
                // appends, the size becomes 2, and a new empty slot tagged 2 is added. A third
                // pick fills slot 2 and adds no further slot.
                if (editIndex >= 0 && editIndex < imagePaths.size()) {
                    imagePaths.remove(editIndex);
                    imagePaths.add(editIndex, savePath);
                } else {
                    imagePaths.add(savePath);

                    if (imagePaths.size() < maxCount) {
                        View view = LayoutInflater.from(getContext()).inflate(R.layout.upload_img, null);
                        view.setTag(imagePaths.size());
                        view.setOnClickListener(this);
                        imageLayout.addView(view);
                    }
                }
                showImages();
            }
        }
        // The base class receives the request code after any mod-2 reduction.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns true only when read access is already granted; otherwise it requests it with code 2
     * and returns false.
     */
    public final boolean requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only code 1 (camera) is handled: a grant opens the camera, a denial shows a toast.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1: //camera
                    openCamera();
                    break;
            }
        } else {
            if (requestCode == 1) {
                Toast.makeText(getContext(), R.string.tip_permission_camera, Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void load(HttpManager manager) {

    }

    @Override
    public void handleLoadingMessage(Message msg) {

    }

    @Override
    public boolean onBackPressed() {
        // Dismisses the sheet before dropping the reference, so a sheet left open does not stay on
        // screen after the screen goes back.
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }
        return super.onBackPressed();
    }
}
