/*
 * Shows the user's profile (head image, nickname, signature, email) and lets each part be changed.
 * The profile is parsed from the en_json argument, and refreshUserInfo writes it into the views.
 * For the head image, the action sheet leads to the camera (after a camera permission check) or to
 * the gallery. Both results go through onActivityResult into startCrop, which writes the cropped
 * image to tmpFile through imageUri, and the file is then uploaded on App.threadPool. Nickname,
 * signature and email open an editor under REQUEST_EDIT_DETAIL, and applyEditResult copies the
 * returned text back. Logout navigates to main and clears the stored account.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.UserProfile;
import app.dialog.MessageDialog;
import app.common.Logger;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.util.PayRequests;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.io.File;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 用户信息
 */
@ContentView(R.layout.fragment_user)
public class UserInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request codes for activity results, 0 to 3. onActivityResult folds larger codes into this
     * range with % 4.
     */
    private static final int REQUEST_CAPTURE_PHOTO = 0;
    private static final int REQUEST_SELECT_PHOTO = 1;
    private static final int REQUEST_CROP_PHOTO = 2;
    private static final int REQUEST_EDIT_DETAIL = 3;
    /**
     * Permission request code. It is matched only in onRequestPermissionsResult, separately from
     * the activity request codes.
     */
    private static final int REQUEST_CURRENT_PERMISSIONS = 0;

    @ViewInject(R.id.iv_user_head) public ImageView headIcon;
    @ViewInject(R.id.tv_user_nick) public TextView nickText;
    @ViewInject(R.id.tv_user_sign) public TextView signText;
    @ViewInject(R.id.tv_user_email) public TextView emailText;

    /**
     * Uri of tmpFile, set in initViews. The camera and the crop both write to it, so neither may
     * start before initViews has run.
     */
    public Uri imageUri;
    /**
     * A single file in the app's external downloads directory. It is overwritten by each capture
     * and crop, and its contents are then uploaded.
     */
    public File tmpFile;
    /**
     * Built on the first head tap and kept until onBackPressed clears it.
     */
    public MessageDialog actionSheet;
    public ImageOptions headOptions;
    /**
     * initViews replaces this from the arguments. logout sets it to null, and refreshUserInfo then
     * reparses the arguments.
     */
    public UserProfile userInfo = new UserProfile();

    /**
     * 显示相机
     *
     * @param that page
     */
    public static void startCameraCaptureFrom(UserInfoFragment that) {
        // Called from inside the dialog listener, where the outer instance is passed in
        // explicitly.
        that.startCameraCapture();
    }

    @Override
    public void initViews(View contentView) {
        super.initViews(contentView);

        // The default head drawable shows while the image loads and if loading fails.
        headOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.my_head_default)
                .setFailureDrawableId(R.drawable.my_head_default)
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .build();

        contentView.findViewById(R.id.btn_user_head).setOnClickListener(this);
        contentView.findViewById(R.id.btn_user_nick).setOnClickListener(this);
        contentView.findViewById(R.id.btn_user_sign).setOnClickListener(this);
        contentView.findViewById(R.id.btn_user_email).setOnClickListener(this);
        contentView.findViewById(R.id.btn_user_logout).setOnClickListener(this);

        // The profile is parsed from the en_json string argument before the views are filled.
        Bundle args = arguments;
        if (args != null) {
            String json = args.getString("en_json");
            userInfo = gson.fromJson(json, UserProfile.class);
        }
        refreshUserInfo();

        tmpFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "tmpFile.jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(getContext(), "com.elmevik.ws.upgrade", tmpFile);
        } else {
            imageUri = Uri.fromFile(tmpFile);
        }
    }

    @Override
    public void load(HttpManager httpManager) {
    }

    @Override
    public void handleLoadingMessage(Message msg) {
    }

    @Override
    public int getStatsIdRes() {
        return 141;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_userinfo;
    }

    /**
     * 刷新用户信息的显示
     */
    public final void refreshUserInfo() {
        // After logout, userInfo is null and is rebuilt from the same arguments before the views
        // are filled.
        if (userInfo == null) {
            Bundle args = arguments;
            if (args != null) {
                String json = args.getString("en_json");
                userInfo = gson.fromJson(json, UserProfile.class);
            }
        }
        if (userInfo != null) {
            x.image().bind(headIcon, userInfo.getHeadImg(), headOptions);
            String nick = userInfo.getNickName();
            // Empty nickname and signature show a placeholder string, and an empty email shows the
            // not-bound tip.
            if (TextUtils.isEmpty(nick)) {
                nickText.setText(R.string.setting_tips_empty);
            } else {
                nickText.setText(nick);
            }

            String signature = userInfo.getSignature();
            if (TextUtils.isEmpty(signature)) {
                signText.setText(R.string.setting_tips_empty);
            } else {
                signText.setText(signature);
            }

            String email = userInfo.getEmail();
            if (TextUtils.isEmpty(email)) {
                emailText.setText(R.string.tip_no_bind);
            } else {
                emailText.setText(email);
            }
        }
    }

    /**
     * 剪切图片
     *
     * @param data photo data
     */
    public final void startCrop(Uri data) {
        // Crop request: square 180 by 180 JPEG output written to imageUri rather than returned as
        // a bitmap. When the source is the camera photo, which is also imageUri, the crop
        // overwrites it in place.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        // 设置数据Uri和类型
        intent.setDataAndType(data, "image/*");
        // 设置可裁剪
        intent.putExtra("crop", true);
        // 设置裁剪区的宽高比
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 设置输出图片的宽高
        intent.putExtra("outputX", 180);
        intent.putExtra("outputY", 180);
        // 是否需要bitmap返回值
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        // 设置剪切后图片输出到指定Uri路径下
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // 7.0及以上需要为裁剪应用授予Uri读写权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Every activity that can handle the crop intent gets read and write access to
            // imageUri. Without that grant, a content Uri on N and above cannot be opened by the
            // crop app.
            List<ResolveInfo> resInfoList =
                    getContext().getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getContext().grantUriPermission(
                        packageName, imageUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            }
        }

        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK codes above 3 are folded into 0 to 3, so 7 becomes 3 and 5 becomes 1. A
        // result other than RESULT_OK (a cancelled camera, gallery or crop) reaches no case.
        if (resultCode == Activity.RESULT_OK && requestCode > 3) {
            int nRequestCode = requestCode;
            requestCode %= 4;
            Logger.e("onActivityResult:" + nRequestCode + "->" + requestCode);
        }
        // Any result other than RESULT_OK becomes -1, which matches no case.
        switch (resultCode == Activity.RESULT_OK ? requestCode : -1) {
            case REQUEST_CAPTURE_PHOTO: // 拍摄头像
                // With EXTRA_OUTPUT set, the camera wrote the photo to imageUri, so that Uri is
                // cropped instead of the result data.
                startCrop(imageUri);
                break;

            case REQUEST_SELECT_PHOTO: // 头像从本地选择后
                // A gallery pick returns the chosen image's Uri in data. A null data is only
                // logged.
                if (data != null) {
                    //伴随着跳转系统的裁剪功能
                    startCrop(data.getData());
                } else {
                    Logger.i("selectNoData");
                }
                break;

            case REQUEST_CROP_PHOTO: {
                // ImageView.setImageURI ignores a Uri equal to the current one. Switching to the
                // default drawable first makes the same imageUri load again with the new crop.
                headIcon.setImageResource(R.drawable.my_head_default);
                headIcon.setImageURI(imageUri);

                // The upload runs on App.threadPool: a multipart post carrying type "headicon" and
                // tmpFile.
                App.threadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // 上传图片
                        RequestParams params = PayRequests.buildPayParams("https://api.service.example/upload/image");
                        params.setMultipart(true);
                        params.addBodyParameter("type", "headicon");
                        params.addBodyParameter("files", tmpFile);

                        x.http().post(params, new JsonCallback(null, "https://api.service.example/upload/image") {
                            @Override
                            public void onSuccess(String result) {
                                super.onSuccess(result);
                                ApiResult<Object> apiRlt = gson.fromJson(result, new TypeToken<ApiResult<Object>>() {
                                }.getType());
                                // A null parse or an unsuccessful result is handed to
                                // onSuccessFail.
                                if (apiRlt == null || !apiRlt.isSuccess()) {
                                    super.onSuccessFail(apiRlt);
                                }
                            }
                        });
                    }
                });
                break;
            }

            case REQUEST_EDIT_DETAIL:
                applyEditResult(data);
                break;
        }

        // super receives the folded request code, not the original.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 打开相机拍摄头像
     */
    public final void startCameraCapture() {
        // The extras other than EXTRA_OUTPUT are hints that only some camera apps read.
        // EXTRA_OUTPUT sends the full photo to imageUri.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 设置前后摄像头，需要系统相机支持
        cameraIntent.putExtra("camerasensortype", 1);
        // 设置自动对焦
        cameraIntent.putExtra("autofocus", true);
        // 设置全屏
        cameraIntent.putExtra("fullScreen", false);
        // 是否显示更多图标
        cameraIntent.putExtra("showActionIcons", true);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

        startActivityForResult(cameraIntent, REQUEST_CAPTURE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // The camera starts only for this request code when the first grant, CAMERA (first in the
        // requested array), is granted. Every other outcome goes to super.
        if (requestCode == REQUEST_CURRENT_PERMISSIONS
                && grantResults != null
                && grantResults.length >= 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCameraCapture();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        Bundle extras = null;
        Class<?> cls = null;

        switch (v.getId()) {
            case R.id.btn_user_head: // 修改头像
                // The action sheet is built once and reused until onBackPressed clears it.
                if (actionSheet == null) {
                    actionSheet = new MessageDialog(
                            getString(R.string.user_head_upload), null,
                            getString(R.string.cancel), null,
                            getResources().getStringArray(R.array.user_img_upload_select),
                            getContext(), Dialog2.DialogStyle.ActionSheet, new DialogClickListener() {
                        @Override
                        public void onClick(Dialog2 actionSheet, int resId) {
                            // resId 0 takes the camera path, which requests CAMERA and storage if
                            // CAMERA is missing. resId 1 opens a gallery pick for images.
                            if (resId == 0) {
                                int has = ContextCompat.checkSelfPermission(
                                        getContext(), Manifest.permission.CAMERA);
                                if (has != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(
                                            getActivity(), new String[]{
                                                    Manifest.permission.CAMERA,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }, REQUEST_CURRENT_PERMISSIONS);
                                } else {
                                    startCameraCaptureFrom(UserInfoFragment.this);
                                }
                            } else if (resId == 1) {
                                Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                                pickIntent.setDataAndType(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(pickIntent, REQUEST_SELECT_PHOTO);
                            }
                        }
                    }).setCancelable(true);
                }
                actionSheet.show();
                return;

            case R.id.btn_user_nick: // 修改昵称
                // Editor settings: line count, character limit 12, title, hint, current nickname,
                // and the address the new value is appended to.
                extras = new Bundle();
                extras.putInt("flag_line", 1);
                extras.putInt("flag_max_cont", 12);
                extras.putString("flag_title", getString(R.string.user_nick));
                extras.putString("flag_text_hint", getString(R.string.user_nick_hint));
                extras.putString("en_data_text", userInfo.getNickName());
                extras.putString("en_url", "https://api.service.example/account/nickname/upgrade?nickname=");
                cls = InputFragment.class;
                break;

            case R.id.btn_user_sign: // 修改个签
                extras = new Bundle();
                // Same editor as for the nickname, but with two lines, a limit of 30 and the
                // signature as the starting text.
                extras.putInt("flag_line", 2);
                extras.putInt("flag_max_cont", 30);
                extras.putString("flag_title", getString(R.string.user_sign));
                extras.putString("flag_text_hint", getString(R.string.user_sign_hint));
                extras.putString("en_data_text", userInfo.getSignature());
                extras.putString("en_url", "https://api.service.example/account/signature/upgrade?signature=");
                cls = InputFragment.class;
                break;

            case R.id.btn_user_email: // 修改邮箱
                extras = new Bundle();
                extras.putString("en_data_text", userInfo.getEmail());
                cls = EmailUpgradeActivity.class;
                break;

            case R.id.btn_user_logout:
                // Navigation to main starts first; the click thread then pauses 200 ms before the
                // account is cleared.
                App.requireInstance().goMain(this, 0);
                SystemClock.sleep(200);
                logout();
                return;
        }
        if (cls != null) {
            if (extras != null) {
                extras.putString("fragment_src", UserInfoFragment.class.getCanonicalName());
                // value_type carries the clicked button id. The editor returns it, and
                // applyEditResult uses it to choose which field to update.
                extras.putInt("value_type", v.getId());
            }
            // Result arrives as REQUEST_EDIT_DETAIL and goes to applyEditResult.
            startDetailForResult(cls, REQUEST_EDIT_DETAIL, extras);
        }
    }

    public final void logout() {
        // Signs off the analytics profile, stores a null account, drops the in-memory profile,
        // then notifies Logger.
        MobclickAgent.onProfileSignOff();
        Logger.e("onUserLogout");
        App.requireInstance().persistAccount(null);
        userInfo = null;

        Logger.onLogout();
    }

    /**
     * 获取编辑界面返回的数据
     *
     * @param data edit ret
     */
    public final void applyEditResult(Intent data) {
        if (data != null) {
            // A missing value_type gives -1, which matches no field, but refreshUserInfo still
            // runs.
            int type = data.getIntExtra("value_type", -1);
            String text = data.getStringExtra("en_data_text");
            switch (type) {
                case R.id.btn_user_nick:
                    userInfo.setNickName(text);
                    if (TextUtils.isEmpty(text)) {
                        nickText.setText(R.string.setting_tips_empty);
                    } else {
                        nickText.setText(text);
                    }
                    break;

                case R.id.btn_user_sign:
                    userInfo.setSignature(text);
                    if (TextUtils.isEmpty(text)) {
                        signText.setText(R.string.setting_tips_empty);
                    } else {
                        signText.setText(text);
                    }
                    break;

                case R.id.btn_user_email:
                    userInfo.setEmail(text);
                    if (TextUtils.isEmpty(text)) {
                        emailText.setText(R.string.tip_no_bind);
                    } else {
                        emailText.setText(text);
                    }
                    break;
            }
            // Reapplies every field from userInfo, including the head image binding.
            refreshUserInfo();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Dismissing and dropping the sheet makes the next head tap build a fresh one.
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }
        return super.onBackPressed();
    }
}
