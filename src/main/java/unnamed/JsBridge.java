/*
 * Exposes native features to page JavaScript through @JavascriptInterface methods, working from
 * the context, activity, WebView and fragment given to the constructor. Android delivers these
 * calls on the WebView's bridge thread, so some methods post their work to the main thread and the
 * payment call runs on a background executor. Payment results then come back through
 * resultHandler. Several methods read or write static state in MainApplication (per-tab status bar
 * settings, the mini-app session, tabUrl and a counter). Other methods keep per-page values in
 * AppUtils storage under the group named by R.string.userdata.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.alipay.sdk.app.PayTask;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.ralbetro.creator.R;
import com.ralbetro.creator.actitivy.MainActivity;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.miniApp.MiniAppMainActivity;
import com.ralbetro.creator.tool.Function;
import com.ralbetro.creator.web.PublicWeb;
import com.ralbetro.creator.web.WebActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {

    // resultStatus 为 "9000" 时打开页面
    public Handler resultHandler = new Handler() {
        // The handler uses the no-argument constructor, so it is bound to the looper of the thread
        // that builds this bridge, and payment results are handled there.
        @Override
        public void handleMessage(Message message) {
            // Only what == 1 messages are handled, and their obj is the map returned by payV2. A
            // resultStatus of "9000" opens PublicWeb with Url "48" and Jump 1; any other status is
            // ignored.
            if (message.what == 1 && "9000".equals((String) ((Map) message.obj).get("resultStatus"))) {
                Intent intent = new Intent(context, PublicWeb.class);
                Bundle bundle = new Bundle();
                bundle.putString("Url", "48");
                bundle.putInt("Jump", 1);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        }
    };
    /**
     * Used for intents, dialogs and storage. Several methods cast it to Activity or MainActivity,
     * so those methods throw ClassCastException if another kind of context is passed.
     */
    public Context context;
    public Activity activity;
    public WebView webView;
    /**
     * PageCheck, RefreshDialog and SetRightButtonTitle cast this to WebModuleFragment, so it must
     * be that type and non-null for those calls.
     */
    public Fragment fragment;

    /**
     * Stores the four references as given; nothing here checks them for null or type.
     */
    public JsBridge(Context context, Activity activity, WebView webView, Fragment fragment) {
        this.context = context;
        this.activity = activity;
        this.webView = webView;
        this.fragment = fragment;
    }

    /**
     * payV2 blocks until the payment flow ends, so it runs on BackgroundExecutor. Its result map
     * is wrapped in a what = 1 Message and sent to resultHandler, which decides whether to open
     * the follow-up page.
     */
    @JavascriptInterface
    public void Alipay(String orderInfo) {
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                message.obj = new PayTask(activity).payV2(orderInfo, true);
                resultHandler.sendMessage(message);
            }
        });
    }

    /** 在小程序页面（全屏或半屏中以 key 登记的 WebView）里执行 js */
    public static void evaluate(String key, final String js) {
        // Session WebViews win: the cache map is consulted only when the key has no session entry.
        // A key found in neither map leaves view null, and the script is dropped.
        Object found = MainApplication.SessionState.sessionMap.get(key);
        final WebView view = (WebView) (found != null ? found : MainApplication.CacheState.cacheMap.get(key));
        if (view != null) {
            // WebView calls must run on the view's own thread, and this static method can be
            // called from any thread, so the evaluation is posted to the view.
            view.post(() -> view.evaluateJavascript(js, null));
        }
    }

    /**
     * Confirm runs script in this bridge's WebView, cancel does nothing, and the back key does not
     * dismiss. XPopup takes the cancel label before the confirm label, hence cancelText is passed
     * before checkText.
     */
    @JavascriptInterface
    public void ShowDialog(String title, String message, String checkText, String cancelText, String script) {
        new XPopup.Builder(context)
                .dismissOnBackPressed(false)
                .asConfirm(title, message, cancelText, checkText,
                        new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                webView.evaluateJavascript(script,null);
                            }
                        }, new OnCancelListener() {
                            @Override
                            public void onCancel() {

                            }
                        }, false)
                .show();
    }

    @JavascriptInterface
    public void SaveToSd(String base64){
        FileSaver.saveFile(activity,base64);
    }

    /**
     * Colors are kept per tab index in a shared map, so a later call for the same tab replaces the
     * earlier color. Nothing is applied to the status bar here.
     */
    @JavascriptInterface
    public void SetStatusBarBgColor(String colorName,String tabIndex){
        MainApplication.AppState.statusBarColors.put(tabIndex,colorName);
    }

    /**
     * Styles are stored per tab index the same way as colors, replacing any earlier style for that
     * tab.
     */
    @JavascriptInterface
    public void SetStatusBarStyle(String style,int i,String tabIndex){
        MainApplication.AppState.statusBarStyles.put(tabIndex,style);
    }

    @JavascriptInterface
    public void HaveAShake(String s){
    }

    /**
     * The base64 text is decoded to a Bitmap first; an IOException from saveBitmap is only
     * printed, and the page gets no signal.
     */
    @JavascriptInterface
    public void SaveBase64ImageToSd(String base64) {
        Bitmap image = BitmapDecoder.decodeBase64(base64);
        try {
            ImageHelper.saveBitmap(activity, image);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void ShareImage(String image){
   }

    /**
     * Session variants pass 0 and timeline variants pass 1 to ShareHelper. Each of these four
     * methods needs context to be a MainActivity.
     */
    @JavascriptInterface
    public void Base64ImageShareWechatSession(String base64) {
        ShareHelper.shareBase64Image((MainActivity) context, 0, base64);
    }

    @JavascriptInterface
    public void Base64ImageShareWechatTimeline(String base64) {
        ShareHelper.shareBase64Image((MainActivity) context, 1, base64);
    }

    @JavascriptInterface
    public void ShareAppMessageImage(String image) {
        ShareHelper.shareImage((MainActivity) context, 0, image);
    }

    @JavascriptInterface
    public void ShareTimelineImage(String image) {
        ShareHelper.shareImage((MainActivity) context, 1, image);
    }

    /**
     * Decodes the base64 image and returns to the page whatever text QrCodeReader reads from it.
     */
    @JavascriptInterface
    public String QRCodeBase64(String content) {
        Bitmap bitmap = BitmapDecoder.decodeBase64(content);
        return QrCodeReader.read(bitmap);
    }

    @JavascriptInterface
    public void Shock(){
        com.ralbetro.creator.tool.AppUtils.vibrate(context);
    }

    /**
     * Returns the string "1" or "0" rather than a boolean, so page code must compare against those
     * strings.
     */
    @JavascriptInterface
    public String IsNet(){
        if(Function.isNetworkAvailable(context)){
            return "1";
        }
        else
            return "0";
    }

    @JavascriptInterface
    public void GetLocation(String s){
    }

    @JavascriptInterface
    public void ScanQRCode(){
        ImagePickHelper.requestCameraForScan((Activity) context);
    }

    /**
     * Reports the loaded page to the hosting fragment, passing the context and this bridge's
     * WebView.
     */
    @JavascriptInterface
    public void PageCheck(){
        ((WebModuleFragment)fragment).onPageLoaded(context,webView);
    }

    @JavascriptInterface
    public String GetAppVersion(){
        return Function.getVersionName(context);
    }

    @JavascriptInterface
    public void ShowLoading(){
        com.ralbetro.creator.tool.AppUtils.showPopup(activity,"加载中，请稍后...");
    }

    @JavascriptInterface
    public void HideLoading(){
        com.ralbetro.creator.tool.AppUtils.dismissPopup();
    }

    /**
     * Wrapped in runOnUiThread because bridge calls arrive off the main thread. AppState.tabUrl is
     * read when the runnable runs, not when the page calls.
     */
    @JavascriptInterface
    public void OpenOtherApp(String packName){
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SystemUtils.openOtherApp(context,packName,MainApplication.AppState.tabUrl);
            }
        });
    }

    @JavascriptInterface
    public void OnlineService(){
        SystemUtils.openCustomerService(((MainActivity)context));
    }

    /**
     * Only the Hide value is read and passed to the fragment as a string. Invalid JSON or a
     * missing Hide key becomes an unchecked RuntimeException on the bridge thread.
     */
    @JavascriptInterface
    public void RefreshDialog(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            String hide = jsonObject.getString("Hide");
            ((WebModuleFragment)fragment).updateRefreshState(hide);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Url is required; ClickClose, Width, Height and MaskColor default to "0", "1", "1" and
     * "80000000". Each optional key is detected by a substring test on the raw text. getString
     * returns numbers as text, so {"Url":"p","Width":0.5} gives width "0.5". A JSON error is
     * printed and no popup is shown.
     */
    @JavascriptInterface
    public void PopupShow(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            String url = jsonObject.getString("Url");
            String clickClose = "0";
            String width = "1";
            String height = "1";
            String maskColor = "80000000";

            if(json.contains("ClickClose")) {
                clickClose = jsonObject.getString("ClickClose");
            }
            if(json.contains("Width")) {
                width = jsonObject.getString("Width");
            }
            if(json.contains("Height")) {
                height = jsonObject.getString("Height");
            }
            if(json.contains("MaskColor")) {
                maskColor = jsonObject.getString("MaskColor");
            }

            ((MainActivity) context).showPopup(url,clickClose,width,height,maskColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread for the same reason as OpenOtherApp, reading tabUrl when the runnable
     * executes.
     */
    @JavascriptInterface
    public void OpenWechatMiniProgram(String appId, String path){
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SystemUtils.openWechatMiniProgram(context,appId,path,MainApplication.AppState.tabUrl);
            }
        });
    }

    /**
     * The raw JSON is passed on unchanged to MiniAppMainActivity as jumpMiniObj; only MiniAppId is
     * required.
     */
    @JavascriptInterface
    public void JumpMiniApp(String json) {
        Intent intent = new Intent(context, MiniAppMainActivity.class);
        try {
            JSONObject jsonObject = new JSONObject(json);
            String miniAppId = jsonObject.getString("MiniAppId");
            if(json.contains("Path")) {
                String path = jsonObject.getString("Path");
                // Only the part before the first '&' is kept, so "home&x=1" sets the pending page
                // to "home".
                MainApplication.SessionState.sessionPendingPage = path.split("&")[0];
            }
            // Double quotes are stripped, so "\"a1\"" becomes "a1". The stack is cleared only when
            // this id differs from the current sessionId, which is why the comparison comes before
            // sessionId is overwritten.
            if(!Objects.equals(MainApplication.SessionState.sessionId, miniAppId.replace("\"",""))){
                AppNavigator.clearStack();
            }
            MainApplication.SessionState.sessionId = miniAppId.replace("\"","");
            // Every call appends the id, duplicates included.
            MainApplication.SessionState.sessionHistory.add(miniAppId.replace("\"",""));
            Bundle bundle = new Bundle();
            bundle.putString("jumpMiniObj",json);
            intent.putExtras(bundle);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public void UploadPhoto(String json) {
    }

    /**
     * Deletes the whole ckb/Cache folder under the app's external files directory, the same folder
     * CachePicture fills; nothing happens if the folder is absent.
     */
    @JavascriptInterface
    public void ClearAppCache() {
        File tempCacheFile = new File(context.getExternalFilesDir(null).getPath(), "ckb/Cache");
        if (tempCacheFile.exists()){
            com.ralbetro.creator.tool.AppUtils.deleteRecursive(tempCacheFile);
        }
    }

    /**
     * Returns a local path when the image is already cached. Otherwise it starts a background
     * download into the cache and returns the original url at once; a later call finds the
     * downloaded file.
     */
    @JavascriptInterface
    public String CachePicture(final String url) {
        String[] parts = url.split("/");
        final String fileName = parts[parts.length-1];
        File imageCacheFolder = new File(context.getExternalFilesDir(null).getPath(), "ckb/Cache/");
        if (!imageCacheFolder.exists()){
            imageCacheFolder.mkdirs();
        }

        final File cacheFile = new File(imageCacheFolder, fileName);
        // A name such as ".." resolves outside the cache folder. In that case nothing is read or
        // written and the url comes back unchanged.
        if (!isInsideFolder(imageCacheFolder, cacheFile)) {
            return url;
        }

        if (cacheFile.exists()){
            // The r parameter is the current time in milliseconds, so each returned string differs
            // even for the same cached file.
            return cacheFile.getAbsolutePath()+"?r="+new Date().getTime();
        }
        else{
            // Without a network no download is attempted, and the url is returned as is.
            if (Function.isNetworkAvailable(context)){
                //开始下载文件
                //请求网络
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(url).build();
                // enqueue runs the callback on an OkHttp worker thread after this method has
                // already returned url; a failed request is ignored.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // A non-success response is closed before any file is created, so a later
                        // call tries the download again.
                        if (!response.isSuccessful()) {
                            response.close();
                            return;
                        }
                        try {
                            // A createNewFile failure is only printed; the FileOutputStream below
                            // creates or truncates the file anyway.
                            cacheFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        InputStream is = null;
                        byte[] buf = new byte[4096];
                        int len = 0;
                        FileOutputStream fos = null;
                        try {
                            is = response.body().byteStream();
                            response.body().contentLength();
                            fos = new FileOutputStream(cacheFile);
                            // Copies in 4096-byte chunks until read returns -1 at the end of the
                            // stream.
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Removing the partial file keeps a truncated download from being
                            // returned as a cache hit by a later call.
                            cacheFile.delete();
                            return;
                        } finally {
                            // Each stream is closed in its own try, so a failure closing one still
                            // lets the other close.
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException e) {
                            }
                            try {
                                if (fos != null) {
                                    fos.close();
                                }
                            } catch (IOException e) {
                            }
                        }
                    }
                });
            }
        }

        return url;
    }

    /**
     * The separator appended to the folder's canonical path stops a sibling such as Cache2 from
     * matching the Cache prefix. Canonical paths resolve ".." and links before the comparison, and
     * any IOException counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void PhotoBrowser(String url, String selectIndex) {
        SystemUtils.browsePhotos((MainActivity) context,url,selectIndex);
    }

    @JavascriptInterface
    public void LibraryPhoto(String s){
    }

    @JavascriptInterface
    public void CanemaPhoto(String s){
    }

    @JavascriptInterface
    public void UploadVideo(){
    }

    @JavascriptInterface
    public void UploadVoice(){
    }

    /**
     * Without CALL_PHONE the method only requests it, with request code 4, and returns without
     * dialling, so the page has to call again once permission is granted. With the permission,
     * ACTION_CALL places the call to "tel:" plus the given number.
     */
    @JavascriptInterface
    public void PhoneCall(String phoneNumber){
        if (PermissionUtil.checkPermission(context,Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.CALL_PHONE},4);
        }
        else{
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            context.startActivity(intent);
        }
    }

    /**
     * Reads a string from the group named by R.string.userdata. putCookieInfo writes to the same
     * group, so together they give the page a simple key-value store.
     */
    @JavascriptInterface
    public String getCookieInfo(String keyName){
        return (String) com.ralbetro.creator.tool.AppUtils.getMmkvValue(context,context.getString(R.string.userdata),keyName, com.ralbetro.creator.tool.AppUtils.StorageType.String);
    }

    @JavascriptInterface
    public void putCookieInfo(String keyName, String value) {
        com.ralbetro.creator.tool.AppUtils.putMmkvValue(context,context.getString(R.string.userdata),keyName,value);
    }

    @JavascriptInterface
    public void SetRightButtonTitle(String value) {
        ((WebModuleFragment)fragment).updateTitleButton(value);
    }

    /**
     * Each call updates a per-url visit record, kept as one JSON string under BuriedPoint, and
     * then opens the url.
     */
    @JavascriptInterface
    public void GotoUrl(String url, int jump) {
        // 获取所有参数
        String strValue = (String) com.ralbetro.creator.tool.AppUtils.getMmkvValue(context, context.getString(R.string.userdata), "BuriedPoint", com.ralbetro.creator.tool.AppUtils.StorageType.String);
        // 如果为""，则赋值为默认值
        boolean isEmpty = "".equals(strValue);
        try {
            if (isEmpty) {
                // An empty stored value is replaced by a placeholder object so that the parse
                // below succeeds.
                strValue = "{\"true\": \"true\"}";
            }
            // 对参数进行分析判断
            JSONObject jsonObj = new JSONObject(strValue);
            // 如果参数列表中存在url，则更改参数数据，否则添加参数至列表
            JSONObject jsonObjTemp = new JSONObject();

            // A first visit stores {"count":1,"last":""}. A repeat visit rewrites the entry with
            // count + 1, last reset to "" and the previous dwellTime, which optLong reads as 0
            // when missing. For example {"count":2,"dwellTime":30} becomes
            // {"count":3,"last":"","dwellTime":30}.
            if (!jsonObj.has(url)) {
                jsonObjTemp.put("count", 1);
                jsonObjTemp.put("last", "");
                jsonObj.put(url, jsonObjTemp);
                com.ralbetro.creator.tool.AppUtils.putMmkvValue(context, context.getString(R.string.userdata), "BuriedPoint", jsonObj.toString());
            } else {
                if (jsonObj.has(url)) {
                    String currentValue = jsonObj.getString(url);
                    // getString returns the nested object as JSON text, which is parsed back into
                    // an object here.
                    JSONObject preJsonValue = new JSONObject(currentValue);
                    long dwellTime = preJsonValue.optLong("dwellTime");
                    int count = preJsonValue.getInt("count");
                    jsonObjTemp.put("count", count + 1);
                    jsonObjTemp.put("last", "");
                    jsonObjTemp.put("dwellTime", dwellTime);
                    jsonObj.put(url, jsonObjTemp);
                    com.ralbetro.creator.tool.AppUtils.putMmkvValue(context, context.getString(R.string.userdata), "BuriedPoint", jsonObj.toString());
                }
            }
            AnalyticsTracker.track(strValue);
        } catch (JSONException e) {
            // A JSON error only skips the bookkeeping; the navigation below still runs.
            e.printStackTrace();
        }

        // 携带参数
        Intent intent = new Intent();
        // A url starting with "http" (which includes https) opens in WebActivity. Anything else
        // opens PublicWeb with the jump value and increments the shared AppState.counter.
        Bundle bundle = new Bundle();
        // 根据协议，进行不同页面的处理
        if (url.startsWith("http")) {
            intent.setClass(context, WebActivity.class);
        } else {
            intent.setClass(context, PublicWeb.class);
            bundle.putInt("Jump", jump);
            MainApplication.AppState.counter++;
        }
        bundle.putString("Url", url);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @JavascriptInterface
    public String GetAliyunDeviceId() {
        return MainApplication.AppState.pushDeviceId;
    }

    /**
     * Passes the url to whichever app handles ACTION_VIEW for it, for example a browser for an
     * http link.
     */
    @JavascriptInterface
    public void GotoUrlByBrowse(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void ClearBadgeValue(String pagePath) {
        ((MainActivity)context).hideBadge(pagePath);
    }

    @JavascriptInterface
    public void SetBadgeValue(String pagePath, String value) {
        ((MainActivity)context).setBadgeCount(pagePath,value);
    }

    /**
     * Runs on the main thread through runOnUiThread because bridge calls arrive off it; context
     * must be a MainActivity.
     */
    @JavascriptInterface
    public void Drawer(String json) {
        // 获取数据；
        // 显示抽屉
        MainActivity mainAct = (MainActivity) context;
        // 注意：在主线程中执行
        mainAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On a JSON error url stays "" unless it was already read, and loadDrawerPage is
                // still called with the values reached so far. The defaults are ClickClose "0",
                // WidthProportional "0.8", Duration "600" and MaskColor "80000000".
                String url = "";
                String clickClose = "0";
                String widthProportional = "0.8";
                String duration = "600";
                String maskColor = "80000000";
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    url = jsonObject.getString("Url");
                    if (json.contains("ClickClose")) {
                        clickClose = jsonObject.getString("ClickClose");
                    }
                    if (json.contains("WidthProportional")) {
                        widthProportional = jsonObject.getString("WidthProportional");
                    }
                    if (json.contains("Duration")) {
                        duration = jsonObject.getString("Duration");
                    }
                    if (json.contains("MaskColor")) {
                        maskColor = jsonObject.getString("MaskColor");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mainAct.loadDrawerPage(url, clickClose, widthProportional, duration, maskColor);
            }
        });
    }

    /**
     * Shows a single-button message: the cancel button is hidden, and with no listener the confirm
     * button only closes the dialog.
     */
    @JavascriptInterface
    public void ShowMsg(String title, String value) {
        new XPopup.Builder(context)
                .dismissOnBackPressed(false)
                .asConfirm(title, value, null, "知道了", null, null, true)
                .show();
    }

    /**
     * The command must contain '#': for "back#2" the part "2" is passed to SystemUtils.goBack.
     * Without a '#', the index access throws ArrayIndexOutOfBoundsException.
     */
    @JavascriptInterface
    public void GoBack(String command) {
        String[] param = command.split("#");
        SystemUtils.goBack(activity, param[1]);
    }

    @JavascriptInterface
    public String getNetworkConnectionType() {
        return com.ralbetro.creator.tool.AppUtils.getNetworkType(context);
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        return com.ralbetro.creator.tool.AppUtils.getDeviceInfo(context);
    }

    @JavascriptInterface
    public String getClipboardContent() {
        return com.ralbetro.creator.tool.AppUtils.getClipboardText(context);
    }

    @JavascriptInterface
    public void clearClipboard() {
        com.ralbetro.creator.tool.AppUtils.clearClipboard(context);
    }

    @JavascriptInterface
    public int getStatusBarHeight() {
        return com.ralbetro.creator.tool.AppUtils.getStatusBarHeight(context.getResources());
    }
}
