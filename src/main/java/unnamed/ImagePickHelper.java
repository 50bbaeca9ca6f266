/*
 * Asks for Android runtime permissions before starting a barcode scan, a camera capture or a
 * gallery pick, and offers a dialog to choose between the last two. When a permission is not yet
 * held, each request first shows a popup from the top explaining it, then asks through
 * PermissionUtil, and both callbacks dismiss that popup. On a grant, the camera and gallery paths
 * parse a JSON config into MainApplication.AppState before opening the picker, so those settings
 * outlive the callback.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import com.ralbetro.creator.R;
import com.ralbetro.creator.customView.NotificationMsgPopup;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.CustomCaptureActivity;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.enums.PopupAnimation;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ImagePickHelper {

    /**
     * Holds the explanation popup shown most recently. All three request paths write it, and every
     * callback dismisses it when it is not null.
     */
    public static BasePopupView permissionPopup;

    public static void requestCameraForScan(Activity activity) {
        // The popup appears only when the permission is missing, but the request below is made in
        // both cases.
        if (!PermissionUtil.isGranted(activity, "android.permission.CAMERA")) {
            //需要先提示用户的权限
            permissionPopup = new XPopup.Builder(activity)
                    .isDestroyOnDismiss(true)
                    .popupAnimation(PopupAnimation.TranslateFromTop)
                    .asCustom(new NotificationMsgPopup(activity, "相机扫描二维码/条形码申请此权限")).show();
        }
        PermissionUtil.with(activity)
                .permission("android.permission.CAMERA")
                .request(new PermissionDeniedListener() {
                    @Override
                    public void onDenied(List<String> permissions, boolean neverAsk) {
                        if (permissionPopup != null)
                            permissionPopup.dismiss();
                        // A plain denial ends silently. Only when the user has chosen not to be
                        // asked again does a toast appear, telling them to add the camera
                        // permission by hand.
                        if (neverAsk) {
                            ToastUtil.show("拒绝授权，请手动添加星辰APP应用相机权限");
                        }
                    }

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (permissionPopup !=null)
                            permissionPopup.dismiss();
                        // The scan uses CustomCaptureActivity as its screen and accepts every
                        // barcode format. initiateScan starts it for a result, which comes back to
                        // the activity's onActivityResult.
                        IntentIntegrator integrator = new IntentIntegrator(activity);
                        integrator.setCaptureActivity(CustomCaptureActivity.class);
                        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                        integrator.initiateScan();
                    }
                });
    }

    public static void requestCameraForAvatar(Context context, String config) {
        if (!PermissionUtil.isGranted(context, "android.permission.CAMERA")) {
            //需要先提示用户的权限
            permissionPopup = new XPopup.Builder(context)
                    .isDestroyOnDismiss(true)
                    .popupAnimation(PopupAnimation.TranslateFromTop)
                    .asCustom(new NotificationMsgPopup(context, "拍照上传头像申请此权限")).show();
        }
        PermissionUtil.with(context)
                .permission("android.permission.CAMERA")
                .request(new PermissionDeniedListener() {
                    @Override
                    public void onDenied(List<String> permissions, boolean neverAsk) {
                        if (permissionPopup != null)
                            permissionPopup.dismiss();
                        if (neverAsk) {
                            ToastUtil.show("拒绝授权，请手动添加星辰APP应用相机权限");
                        }
                    }

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (permissionPopup !=null)
                            permissionPopup.dismiss();
                        // The photo is written to external storage, so nothing happens unless it
                        // is mounted; otherwise a toast reports that no SD card was found.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            try {
                                // Config values are read as strings and then parsed. For example,
                                // {"Width":"300","Height":"300","Quality":"0.8"} gives imageWidth
                                // 300, imageHeight 300 and imageQuality 0.8f. A missing key or
                                // non-numeric text throws, and any fields set before it keep their
                                // new values.
                                JSONObject configJson = new JSONObject(config);
                                MainApplication.AppState.imageWidth = Integer.parseInt(configJson.getString("Width"));
                                MainApplication.AppState.imageHeight = Integer.parseInt(configJson.getString("Height"));
                                MainApplication.AppState.imageQuality = Float.parseFloat(configJson.getString("Quality"));
                                // Photos go under ckb/Img in the app's external files directory,
                                // and mkdirs also creates any missing parent folders.
                                String IMG_PATH = context.getExternalFilesDir(null).getPath() + "/ckb/Img";
                                File path = new File(IMG_PATH);
                                if (!path.exists()) {
                                    path.mkdirs();
                                }
                                // The file is named with the current time plus "_IMG.jpg" and kept
                                // in AppState so it stays reachable after this callback. Its path
                                // and the authorities string from resources are passed to
                                // openCamera.
                                MainApplication.AppState.photoFile = new File(path, AppUtils.getCurrentTime() + "_IMG.jpg");
                                AppUtils.openCamera(context, MainApplication.AppState.photoFile.getPath(),
                                        context.getString(R.string.authorities));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtil.show("系统检测不到SD卡!");
                        }
                    }
                });
    }

    public static void requestGalleryForAvatar(Context context, String config) {
        // The gallery path checks READ_MEDIA_IMAGES instead of CAMERA; its popup and denial toast
        // refer to storage.
        if (!PermissionUtil.isGranted(context, "android.permission.READ_MEDIA_IMAGES")) {
            //需要先提示用户的权限
            permissionPopup = new XPopup.Builder(context)
                    .isDestroyOnDismiss(true)
                    .popupAnimation(PopupAnimation.TranslateFromTop)
                    .asCustom(new NotificationMsgPopup(context, "选择相册照片上传头像申请此权限")).show();
        }
        PermissionUtil.with(context)
                .permission("android.permission.READ_MEDIA_IMAGES")
                .request(new PermissionDeniedListener() {
                    @Override
                    public void onDenied(List<String> permissions, boolean neverAsk) {
                        if (permissionPopup != null)
                            permissionPopup.dismiss();
                        if (neverAsk) {
                            ToastUtil.show("拒绝授权，请手动添加星辰APP应用存储权限");
                        }
                    }

                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {
                        if (permissionPopup !=null)
                            permissionPopup.dismiss();
                        // A config that is not JSON or has a non-numeric field is logged, as for the
                        // camera, and the gallery does not open.
                        try {
                            JSONObject configJson = new JSONObject(config);
                            MainApplication.AppState.imageWidth = Integer.parseInt(configJson.getString("Width"));
                            MainApplication.AppState.imageHeight = Integer.parseInt(configJson.getString("Height"));
                            MainApplication.AppState.imageQuality = Float.parseFloat(configJson.getString("Quality"));
                            // The gallery config also needs PhotoCount. Without it, openGallery is
                            // skipped even though width, height and quality have already been
                            // stored.
                            MainApplication.AppState.photoCount = Integer.parseInt(configJson.getString("PhotoCount"));
                            AppUtils.openGallery(context);
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * The positive button (take photo) runs the camera path and the neutral button (album) runs
     * the gallery path, both with the same config string. There is no negative button, so closing
     * the dialog any other way starts nothing.
     */
    public static void showPickerDialog(Context context, String config) {
        new AlertDialog.Builder(context)
                .setTitle("选取照片方式")
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestCameraForAvatar(context, config);
                    }
                })
                .setNeutralButton("相册", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestGalleryForAvatar(context, config);
                    }
                })
                .show();
    }
}
