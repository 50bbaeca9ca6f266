/*
 * Exposes native Android features to JavaScript running in a WebView mini app: user authorization,
 * location, camera and gallery picking, QR scanning, saving and sharing images, phone calls, page
 * navigation, key-value storage, layout metrics and card OCR. The annotated methods are called
 * from the WebView's JavaScript bridge thread rather than the UI thread, and most hand the work to
 * the hosting activity or to helper classes. The host is told apart by the activity's type: a
 * MiniAppMainActivity is host 1 (full screen) and anything else is treated as host 2 (the
 * half-screen HalfAppActivity). host() decides which static session or cache state, title and
 * authorization store are used. Device features pass two gates: first the Android runtime
 * permission, then a per-mini-app grant read through getMiniAppPermission; when that grant reads
 * "false", a confirm dialog asks the user, and accepting it writes the grant into the "empower"
 * JSON.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.ralbetro.creator.R;
import com.ralbetro.creator.customView.NotificationMsgPopup;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.miniApp.MiniAppMainActivity;
import com.ralbetro.creator.miniApp.halfMiniApp.HalfAppActivity;
import com.ralbetro.creator.miniApp.halfMiniApp.HalfScreenApp;
import com.ralbetro.creator.tool.AppUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调用权限
 */
public class MiniAppBridge {

    /**
     * Explanatory popup shown while a runtime permission request is pending. It is shared by every
     * permission flow, and each flow's callbacks dismiss whatever popup was stored last.
     */
    public BasePopupView popup = null;

    public Context context;

    public WebView webView;

    /**
     * The activity's type decides the host through host(). Several methods cast it, or context, to
     * MiniAppMainActivity or HalfAppActivity, so it must be one of the two.
     */
    public Activity activity;

    /**
     * context is used for storage, dialogs and starting activities. activity is used for type
     * checks, popups and UI-thread work. The WebView reference is only stored here.
     */
    public MiniAppBridge(Context context, Activity activity, WebView webView) {
        this.context = context;
        this.webView = webView;
        this.activity = activity;
    }

    @JavascriptInterface
    public void HalfScreenApp(String data) {
        // The half-screen popup cannot be closed by an outside touch, the back key or a drag, and
        // it opens with a 600 ms animation. The data argument is not read.
        new XPopup.Builder(activity).dismissOnTouchOutside(false).dismissOnBackPressed(false).enableDrag(false).animationDuration(600)
                .asCustom(new HalfScreenApp((FragmentActivity) activity)).show();
    }

    /**
     * 判断用户的信息是否存在
     * @param Data :小程序传递过来的JSON
     */
    @JavascriptInterface
    public String MiniAppAuthorization(String Data) {
        // A fresh lock object per call. It pairs this call's wait with the notify from the
        // authorization callback, so concurrent calls never wake each other.
        final Object lock = new Object();
        synchronized (lock) {
            // One-element array, so the anonymous callback can write the result that this method
            // returns. It starts as null, and null is what the method returns when no check is
            // started.
            final String[] encryptedValue = new String[1];
            // Set only after checkUserInfo is handed the callback. Without it, the method would
            // wait on the lock forever when nothing will notify it, for example after a JSON error
            // or when no user info is stored.
            boolean requested = false;

            try {
                // Expected keys are UserInfoKey, userKey, appId, secret and iv. A missing key
                // throws JSONException, which is caught below, leaving the result null.
                JSONObject jsonObject = new JSONObject(Data);
                String UserInfoKey = jsonObject.getString("UserInfoKey");

                // UserInfoKey and userKey are names of entries in the userdata MMKV store, not the
                // values themselves. Appending an empty string turns the stored object into a
                // String.
                String userInfo = AppUtils.getMmkvValue(context, context.getString(R.string.userdata), UserInfoKey, AppUtils.StorageType.String) + "";
                String userKeyName = jsonObject.getString("userKey");

                String userKey = AppUtils.getMmkvValue(context, context.getString(R.string.userdata), userKeyName, AppUtils.StorageType.String) + "";
                String appId = jsonObject.getString("appId");
                String secret = jsonObject.getString("secret");
                String iv = jsonObject.getString("iv");

                // The check runs only when stored user info is non-empty. checkUserInfo receives
                // the info, the host number and a callback that reports success or failure back to
                // this waiting call.
                if(!"".equals(userInfo)){
                    /**
                     * 校验用户信息后回调
                     */
                    AppUtils.checkUserInfo(context, userInfo, String.valueOf(host()), new AuthorizationCallback() {
                        @Override
                        public void onSuccess() {
                            synchronized (lock) {
                                // notify() is called while still holding the lock. The waiting
                                // bridge thread therefore resumes only after this synchronized
                                // block, including the encryption below, has finished and released
                                // the monitor.
                                lock.notify();
                                try {
                                    // The result is appId followed by the stored user key,
                                    // triple-DES encrypted with the caller's secret and iv. For
                                    // example, appId "a1" and user key "k9" give the input "a1k9".
                                    encryptedValue[0] = AppUtils.encryptDesede(appId + userKey, secret, iv);

                                    HalfAppActivity halfAppActivity = activity instanceof HalfAppActivity ? (HalfAppActivity) activity : null;
                                    // Recording "true" makes MiniAppGetUserInfo start returning
                                    // stored values, since it only refuses when this flag is
                                    // empty.
                                    AppUtils.putMmkvValue(context, context.getString(R.string.mini_app_name), "isAuthorization", "true");
                                    // Anything that is not a HalfAppActivity is cast to
                                    // MiniAppMainActivity to schedule its launch. The half-screen
                                    // host is told to relaunch instead.
                                    if (halfAppActivity == null) {
                                        ((MiniAppMainActivity) activity).scheduleLaunch();
                                    } else {
                                    halfAppActivity.scheduleRelaunch();
                                    }

                                } catch (Exception e) {
                                    // If encryption or the launch fails, the exception is only
                                    // printed. The value already written, or null, is still
                                    // returned to JavaScript.
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            synchronized (lock) {
                                // On failure, JavaScript receives an empty string, and the
                                // authorization flag is cleared so that MiniAppGetUserInfo returns
                                // "".
                                lock.notify();

                                encryptedValue[0] = "";
                                AppUtils.putMmkvValue(context, context.getString(R.string.mini_app_name), "isAuthorization", "");
                            }
                        }
                    });
                    requested = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // 等待并返回 encryptedValue[0]
            if (requested) {
                try {
                    // wait() releases the lock, which lets the callback enter its synchronized
                    // block. The bridge thread stays blocked until onSuccess or onFailure calls
                    // notify. If the wait is interrupted, whatever encryptedValue holds at that
                    // moment is returned.
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return encryptedValue[0];
        }
    }

    /**
     * 获取用户的userdata的信息（用户在 MiniAppAuthorization 中同意授权后才返回）
     * @param key :小程序传递过来的唯一key
     */
    @JavascriptInterface
    public String MiniAppGetUserInfo(String key) {
        // The gate is an empty isAuthorization flag in the mini_app_name store, which onFailure
        // writes. Any other value lets the lookup below through.
        if ("".equals(AppUtils.getMmkvValue(context, context.getString(R.string.mini_app_name), "isAuthorization", AppUtils.StorageType.String))) {
            return "";
        }
        // Returns the raw userdata entry for the key chosen by the mini app, cast to String.
        return (String) AppUtils.getMmkvValue(context, context.getString(R.string.userdata), key, AppUtils.StorageType.String);
    }

    /**
     * 定位
     *
     */
    @JavascriptInterface
    public void MiniAppLocation() {
        //申请权限
        if (!PermissionUtil.isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The explanatory popup appears only while the permission is not yet granted. The
            // request itself is still made, so an already-granted permission goes straight to
            // onGranted.
            popup = new XPopup.Builder(context).isDestroyOnDismiss(true).popupAnimation(PopupAnimation.TranslateFromTop)
                    .asCustom(new NotificationMsgPopup(context, "获取定位申请此权限")).show();
        }
        PermissionUtil.with(activity).permission(Manifest.permission.ACCESS_FINE_LOCATION).request(new PermissionDeniedListener() {
            @Override
            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                // Both outcomes dismiss the explanatory popup. A permanent refusal (doNotAskAgain)
                // also tells the user to enable location manually in settings.
                if (popup != null) {
                    popup.dismiss();
                }
                if (doNotAskAgain) {
                    ToastUtil.show("拒绝授权，请手动添加星河APP定位权限");
                }
            }

            @Override
            public void onGranted(List<String> permissions, boolean isAll) {
                if (popup != null) {
                    popup.dismiss();
                }
                // The system permission alone is not enough. The mini app's own location grant is
                // read for this host, and any value other than "true" or "false" does nothing.
                String gps = AppUtils.getMiniAppPermission(context, host(), "location");
                //判断小程序是否已获授权
                if ("true".equals(gps)) {
                    AppUtils.getLocation(activity);
                }else if ("false".equals(gps)) {
                    //自定义弹窗
                    new XPopup.Builder(context).dismissOnTouchOutside(false)
                            .asConfirm(appTitle() + "想访问你的位置", null, "拒绝", "允许",
                                    new OnConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            // The grant record is a JSON object stored under
                                            // "empower" in this mini app's MMKV store. "location"
                                            // is set to true and the object is written back, so
                                            // later calls skip the dialog. A record that is not
                                            // valid JSON ends in a RuntimeException.
                                            String data = (String) AppUtils.getMmkvValue(context, appStore(), "empower", AppUtils.StorageType.String);
                                            try {
                                                JSONObject jsonObject = new JSONObject(data);
                                                jsonObject.put("location", true);
                                                AppUtils.putMmkvValue(context, appStore(), "empower", jsonObject.toString());

                                                AppUtils.getLocation(activity);
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    },null,false).show();
                }
            }
        });
    }

    /**
     * 扫码
     */
    @JavascriptInterface
    public void MiniAppScanQR() {
        // Full-screen hosts scan through the activity. Otherwise context is cast to
        // HalfAppActivity, so in the half-screen host the context passed in must be that activity.
        if (activity instanceof MiniAppMainActivity) {
            ((MiniAppMainActivity) activity).startScan();
            return;
        }
        ((HalfAppActivity) context).startScan();
    }

    /**
     * 从相册或者手机相机中获取图片
     */
    @JavascriptInterface
    public void MiniAppPicture(String key) {
        // Offers two sources in one dialog: the positive button takes a photo and the neutral
        // button picks from the gallery. Each runs its own permission chain.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("选取照片方式");
        builder.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //申请权限
                if (!PermissionUtil.isGranted(context, Manifest.permission.CAMERA)) {
                    popup = new XPopup.Builder(context).isDestroyOnDismiss(true).popupAnimation(PopupAnimation.TranslateFromTop)
                            .asCustom(new NotificationMsgPopup(context, "拍摄照片上传申请此权限")).show();
                }
                // The camera request follows the same two gates as location: the system CAMERA
                // permission, then the mini app's "camera" grant.
                PermissionUtil.with(context).permission(Manifest.permission.CAMERA).request(new PermissionDeniedListener() {
                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if (popup != null) {
                            popup.dismiss();
                        }
                        if (doNotAskAgain) {
                            ToastUtil.show("拒绝授权，请手动添加星河APP应用相机权限");
                        }
                    }

                    @Override
                    public void onGranted(List<String> permissions, boolean isAll) {
                        if (popup != null) {
                            popup.dismiss();
                        }
                        String carm = AppUtils.getMiniAppPermission(context, host(), "camera");
                        //判断小程序是否已获授权
                        if ("true".equals(carm)) {
                            // key must contain a '#'. The part after the first '#' is passed to
                            // the picker, so "avatar#upload" passes "upload", and a key without
                            // '#' throws ArrayIndexOutOfBoundsException.
                            String[] arrData = key.split("#");
                            ImagePickHelper.requestCameraForAvatar(context, arrData[1]);
                        }else if ("false".equals(carm)) {
                            //自定义弹窗
                            new XPopup.Builder(context).dismissOnTouchOutside(false)
                                    .asConfirm(appTitle() + "想访问你的相机", null, "拒绝", "允许",
                                            new OnConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    String data = (String) AppUtils.getMmkvValue(context, appStore(), "empower", AppUtils.StorageType.String);
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(data);
                                                        // Accepting the dialog stores "camera": true in the
                                                        // empower record before opening the camera, so later
                                                        // requests take the "true" branch directly.
                                                        jsonObject.put("camera", true);
                                                        AppUtils.putMmkvValue(context, appStore(), "empower", jsonObject.toString());

                                                        String[] arrData = key.split("#");
                                                        ImagePickHelper.requestCameraForAvatar(context, arrData[1]);
                                                    } catch (JSONException e) {
                                                        throw new RuntimeException(e);
                                                    }
                                                }
                                            }, null, false).show();
                        }
                    }
                });
            }
        });

        builder.setNeutralButton("相册", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //申请权限
                if (!PermissionUtil.isGranted(context, Manifest.permission.READ_MEDIA_IMAGES)) {
                    popup = new XPopup.Builder(context).isDestroyOnDismiss(true).popupAnimation(PopupAnimation.TranslateFromTop)
                            .asCustom(new NotificationMsgPopup(context, "选择相册照片上传申请此权限")).show();
                }
                PermissionUtil.with(context).permission(Manifest.permission.READ_MEDIA_IMAGES).request(new PermissionDeniedListener() {
                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                        if (popup != null) {
                            popup.dismiss();
                        }
                        if (doNotAskAgain) {
                            ToastUtil.show("拒绝授权，请手动添加星河APP应用存储权限");
                        }
                    }

                    @Override
                    public void onGranted(List<String> permissions, boolean isAll) {
                        if (popup != null) {
                            popup.dismiss();
                        }
                        // The key is split before the grant check. A key without '#' fails here in
                        // both branches, including when the grant is neither "true" nor "false".
                        String[] arrData = key.split("#");
                        String photo = AppUtils.getMiniAppPermission(context, host(), "photo");
                        //判断小程序是否已获授权
                        if ("true".equals(photo)) {
                            ImagePickHelper.requestGalleryForAvatar(context, arrData[1]);
                        }else if ("false".equals(photo)) {
                            //自定义弹窗
                            new XPopup.Builder(context).dismissOnTouchOutside(false)
                                    .asConfirm(appTitle() + "想访问你的相册", null, "拒绝", "允许",
                                            new OnConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    String data = (String) AppUtils.getMmkvValue(context, appStore(), "empower", AppUtils.StorageType.String);
                                                    try {
                                                        JSONObject jsonObject = new JSONObject(data);
                                                        jsonObject.put("photo", true);
                                                        AppUtils.putMmkvValue(context, appStore(), "empower", jsonObject.toString());

                                                        ImagePickHelper.requestGalleryForAvatar(context, arrData[1]);
                                                    } catch (JSONException e) {
                                                        throw new RuntimeException(e);
                                                    }
                                                }
                                            }, null, false).show();
                            }
                    }
                });
            }
        }).show();
    }

    /**
     * 保存图片到本地
     * @param Data :含Base64字段的JSON
     */
    @JavascriptInterface
    public void MiniAppSaveBase64Image(String Data) {
        // Expects JSON with a "Base64" field. Invalid JSON or a missing field is rethrown
        // unchecked, so nothing is saved.
        String base64;
        try {
            JSONObject jsonObject = new JSONObject(Data);
            base64 = jsonObject.getString("Base64");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        //保存
        Bitmap bitmap = BitmapDecoder.decodeBase64(base64);
        // The decoded bitmap is saved through the activity. An IOException is reported to the user
        // with a toast rather than thrown back to JavaScript.
        try {
            ImageHelper.saveBitmap(activity, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.show("保存失败");
        }
    }

    /**
     * Shares the same way as the timeline variant below, except that it passes 0 where that method
     * passes 1. The raw Data string is handed on unparsed.
     */
    @JavascriptInterface
    public void MiniAppBase64ImageShareWechatSession(String Data) {
        //分享图片
        ShareHelper.shareBase64Image(context, 0, Data);
    }

    @JavascriptInterface
    public void MiniAppBase64ImageShareWechatTimeline(String Data) {
        //分享图片
        ShareHelper.shareBase64Image(context, 1, Data);
    }

    /**
     * 打电话
     * @param Data :联系人电话
     */
    @JavascriptInterface
    public void MiniAppPhoneCall(String Data) {
        // The Data string is passed to the dialer helper as the phone number, unchanged.
        SystemUtils.callPhone(context, Data);
    }

    /**
     * 调用摄像头
     */
    @JavascriptInterface
    public void MiniAppCamera() {
        // The no-argument overload opens the host activity's own camera flow. The half-screen
        // branch needs context to be a HalfAppActivity.
        if (activity instanceof MiniAppMainActivity) {
            ((MiniAppMainActivity) activity).openCamera();
            return;
        }
        ((HalfAppActivity) context).openCamera();
    }

    /**
     * 调用摄像头
     */
    @JavascriptInterface
    public void MiniAppCamera(String data) {
        // This overload checks only the mini app's camera grant, not the Android CAMERA
        // permission. Like MiniAppPicture, its data must contain a '#', and the part after it
        // selects the picker target.
        String carm = AppUtils.getMiniAppPermission(context, host(), "camera");
        //判断小程序是否已获授权
        if ("true".equals(carm)) {
            String[] arrData = data.split("#");
            ImagePickHelper.requestCameraForAvatar(context, arrData[1]);
        }else if ("false".equals(carm)) {
            //自定义弹窗
            new XPopup.Builder(context).dismissOnTouchOutside(false)
                    .asConfirm(appTitle() + "想访问你的相机", null, "拒绝", "允许",
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    String empower = (String) AppUtils.getMmkvValue(context, appStore(), "empower", AppUtils.StorageType.String);
                                    try {
                                        JSONObject jsonObject = new JSONObject(empower);
                                        jsonObject.put("camera", true);
                                        AppUtils.putMmkvValue(context, appStore(), "empower", jsonObject.toString());

                                        String[] arrData = data.split("#");
                                        ImagePickHelper.requestCameraForAvatar(context, arrData[1]);
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }, null, false).show();
        }
    }

    /**
     * 从相册查找图片
     */
    @JavascriptInterface
    public void MiniAppAlbum() {
        // The no-argument album call defers to the host activity. The half-screen path calls
        // pickImageFromGallery on context.
        if (activity instanceof MiniAppMainActivity) {
            ((MiniAppMainActivity) activity).openGallery();
            return;
        }
        ((HalfAppActivity) context).pickImageFromGallery();
    }

    /**
     * 从相册查找图片
     */
    @JavascriptInterface
    public void MiniAppAlbum(String data) {
        // Split first, so a value without '#' throws before the photo grant is read. For example,
        // "x#y" passes "y" to the gallery picker.
        String[] arrData = data.split("#");
        String photo = AppUtils.getMiniAppPermission(context, host(), "photo");
        //判断小程序是否已获授权
        if ("true".equals(photo)) {
            ImagePickHelper.requestGalleryForAvatar(context, arrData[1]);
        }else if ("false".equals(photo)) {
            //自定义弹窗
            new XPopup.Builder(context).dismissOnTouchOutside(false)
                    .asConfirm(appTitle() + "想访问你的相册", null, "拒绝", "允许",
                            new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    String empower = (String) AppUtils.getMmkvValue(context, appStore(), "empower", AppUtils.StorageType.String);
                                    try {
                                        JSONObject jsonObject = new JSONObject(empower);
                                        jsonObject.put("photo", true);
                                        AppUtils.putMmkvValue(context, appStore(), "empower", jsonObject.toString());

                                        ImagePickHelper.requestGalleryForAvatar(context, arrData[1]);
                                    } catch (JSONException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            }, null, false).show();
        }
    }

    @JavascriptInterface
    public void MiniAppClose() {
        // Closes every activity tracked by the mini-app stack.
        MiniActivityStack.finishAll();
    }

    @JavascriptInterface
    public String MiniAppOpenTimes() {
        // Full-screen hosts report the session open count. Every other host reports the cache
        // state's open count.
        return String.valueOf(host() == 1 ? MainApplication.SessionState.sessionOpenCount : MainApplication.CacheState.openCount);
    }

    /**
     * 小程序页面跳转
     */
    @JavascriptInterface
    public void MiniAppPageJump(String url) {
        // The target page is stored in static state with all double quotes stripped, so
        // "\"pages/home\"" becomes pages/home. A new activity of the same host type is then
        // started.
        if (activity instanceof MiniAppMainActivity) {
            MainApplication.SessionState.sessionPage = url.replace("\"", "");
            context.startActivity(new Intent(context, MiniAppMainActivity.class));
            return;
        }
        MainApplication.CacheState.page = url.replace("\"", "");
        Intent intent = new Intent(context, HalfAppActivity.class);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void halfMiniAppJump() {
    }

    @JavascriptInterface
    public String MiniAppGetCookieInfo(String key) {
        // Key-value storage private to mini apps, kept in the mini_app_user_data MMKV store, which
        // is separate from the userdata store used for user info.
        return (String) AppUtils.getMmkvValue(context, context.getString(R.string.mini_app_user_data), key, AppUtils.StorageType.String);
    }

    @JavascriptInterface
    public void MiniAppPutCookieInfo(String key, String value) {
        AppUtils.putMmkvValue(context, context.getString(R.string.mini_app_user_data), key, value);
    }

    @JavascriptInterface
    public String MiniAppStatusBarHeight() {
        // The status bar height is converted from pixels to dp, widened to float and returned as
        // text, for example "24.0".
        if (activity instanceof MiniAppMainActivity) {
            return String.valueOf((float) AppUtils.pxToDp(context, ((MiniAppMainActivity) activity).getStatusBarHeight()));
        }
        return String.valueOf((float) AppUtils.pxToDp(context, ((HalfAppActivity) context).getStatusBarHeight()));
    }

    @JavascriptInterface
    public String MiniAppContentHeight() {
        // WebView 只能在 UI 线程读取，桥线程等待结果
        FutureTask<String> height = new FutureTask<>(this::readContentHeight);
        activity.runOnUiThread(height);
        try {
            // get() blocks until the UI thread has run the task. An exception thrown inside
            // readContentHeight arrives as ExecutionException and is rethrown unchecked.
            return height.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Picks the WebView of the current page from static maps. When the count is 1, the key comes
     * from the item list at the current index; otherwise the count itself is the key, so a count
     * of 3 looks up "3". The result is WebView.getContentHeight() as text.
     */
    private String readContentHeight() {
        if (activity instanceof MiniAppMainActivity) {
            Object page = 1 == MainApplication.SessionState.sessionCount
                    ? MainApplication.SessionState.sessionMap.get(MainApplication.SessionState.sessionItems.get(MainApplication.SessionState.sessionIndex))
                    : MainApplication.SessionState.sessionMap.get(String.valueOf(MainApplication.SessionState.sessionCount));
            return String.valueOf(((WebView) page).getContentHeight());
        }
        if (1 == MainApplication.CacheState.loadCount) {
            return String.valueOf(((WebView) MainApplication.CacheState.cacheMap.get(MainApplication.CacheState.entries.get(MainApplication.CacheState.position))).getContentHeight());
        }
        return String.valueOf(((WebView) MainApplication.CacheState.cacheMap.get(String.valueOf(MainApplication.CacheState.loadCount))).getContentHeight());
    }

    @JavascriptInterface
    public void MiniAppShake(String data) {
        // The data argument is not read. The host activity sets up its shake sensor, and the
        // half-screen path again casts context.
        if (activity instanceof MiniAppMainActivity) {
            ((MiniAppMainActivity) activity).initShakeSensor();
            return;
        }
        ((HalfAppActivity) context).initShakeSensor();
    }

    @JavascriptInterface
    public void MiniAppGoBack(String Data) {
        String count;
        try {
            // Expects JSON with a "count" string. A parse failure is rethrown unchecked before any
            // navigation happens.
            JSONObject jsonObject = new JSONObject(Data);
            count = jsonObject.getString("count");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // "0" returns to the root of the mini-app stack. Any other value is parsed as the number
        // of steps back, so "2" calls back(2); a non-numeric count throws NumberFormatException.
        if ("0".equals(count)) {
            MiniActivityStack.backToRoot();
        }else{
            MiniActivityStack.back(Integer.parseInt(count));
        }
    }

    @JavascriptInterface
    public void MiniAppOCRIdCard(String data) {
        //申请相机权限
        if (!PermissionUtil.isGranted(context, Manifest.permission.CAMERA)) {
            popup = new XPopup.Builder(context).isDestroyOnDismiss(true).popupAnimation(PopupAnimation.TranslateFromTop)
                    .asCustom(new NotificationMsgPopup(context, "使用相机识别身份证申请此权限")).show();
        }
        // Recognition starts only after both gates pass: the CAMERA permission and the mini app's
        // "camera" grant. The caller's data, the name getOCRBase64Info and 3 are handed to the OCR
        // client.
        PermissionUtil.with(context).permission(Manifest.permission.CAMERA).request(new PermissionDeniedListener() {
            @Override
            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                if (popup != null) {
                    popup.dismiss();
                }
                if (doNotAskAgain) {
                    ToastUtil.show("拒绝授权，请手动添加星河APP应用相机权限");
                }
            }

            @Override
            public void onGranted(List<String> permissions, boolean isAll) {
                if (popup != null) {
                    popup.dismiss();
                }
                String carm = AppUtils.getMiniAppPermission(context, host(), "camera");
                //判断小程序是否已获授权
                if ("true".equals(carm)) {
                    OcrClient.recognizeIdCard(context, data, "getOCRBase64Info", 3);
                }else if ("false".equals(carm)) {
                    //自定义弹窗
                    new XPopup.Builder(context).dismissOnTouchOutside(false)
                            .asConfirm(appTitle() + "想访问你的相机", null, "拒绝", "允许",
                                    new OnConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            String empower = (String) AppUtils.getMmkvValue(context, appStore(), "empower", AppUtils.StorageType.String);
                                            try {
                                                JSONObject jsonObject = new JSONObject(empower);
                                                jsonObject.put("camera", true);
                                                AppUtils.putMmkvValue(context, appStore(), "empower", jsonObject.toString());

                                                OcrClient.recognizeIdCard(context, data, "getOCRBase64Info", 3);
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    }, null, false).show();
                }
            }
        });
    }

    @JavascriptInterface
    public void MiniAppOCRBankCard() {
        //申请相机权限
        if (!PermissionUtil.isGranted(context, Manifest.permission.CAMERA)) {
            popup = new XPopup.Builder(context).isDestroyOnDismiss(true).popupAnimation(PopupAnimation.TranslateFromTop)
                    .asCustom(new NotificationMsgPopup(context, "使用相机识别银行卡申请此权限")).show();
        }
        // Same gating as ID card recognition, but no caller data is passed to the bank-card OCR.
        PermissionUtil.with(context).permission(Manifest.permission.CAMERA).request(new PermissionDeniedListener() {
            @Override
            public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                if (popup != null) {
                    popup.dismiss();
                }
                if (doNotAskAgain) {
                    ToastUtil.show("拒绝授权，请手动添加星河APP应用相机权限");
                }
            }

            @Override
            public void onGranted(List<String> permissions, boolean isAll) {
                if (popup != null) {
                    popup.dismiss();
                }
                String carm = AppUtils.getMiniAppPermission(context, host(), "camera");
                //判断小程序是否已获授权
                if ("true".equals(carm)) {
                    OcrClient.recognizeBankCard(context, "getOCRBase64Info", 3);
                }else if ("false".equals(carm)) {
                    //自定义弹窗
                    new XPopup.Builder(context).dismissOnTouchOutside(false)
                            .asConfirm(appTitle() + "想访问你的相机", null, "拒绝", "允许",
                                    new OnConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            String data = (String) AppUtils.getMmkvValue(context, appStore(), "empower", AppUtils.StorageType.String);
                                            try {
                                                JSONObject jsonObject = new JSONObject(data);
                                                jsonObject.put("camera", true);
                                                AppUtils.putMmkvValue(context, appStore(), "empower", jsonObject.toString());

                                                OcrClient.recognizeBankCard(context, "getOCRBase64Info", 3);
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }
                                        }
                                    }, null, false).show();
                }
            }
        });
    }

    /** 宿主：全屏小程序 1，半屏 2（AppUtils.getMiniAppPermission 的类型） */
    private int host() {
        // Returns 1 for a MiniAppMainActivity and 2 for any other activity. These are the host
        // numbers passed to getMiniAppPermission and checkUserInfo.
        return activity instanceof MiniAppMainActivity ? 1 : 2;
    }

    private String appTitle() {
        // The title shown in the grant dialogs, as in "<title>想访问你的相机", is taken from the session
        // state for host 1 and from the cache state otherwise.
        return host() == 1 ? MainApplication.SessionState.sessionAppName : MainApplication.CacheState.title;
    }

    /** 小程序授权记录所在的 MMKV */
    private String appStore() {
        // The store name is "miniapp" followed by the session id or cache name; id "abc" gives
        // "miniappabc". Every grant dialog reads and writes the empower record here.
        return "miniapp" + (host() == 1 ? MainApplication.SessionState.sessionId : MainApplication.CacheState.name);
    }
}
