/*
 * Exposes native features to page script as @JavascriptInterface methods, each taking plain
 * strings or ints and forwarding to helper classes, starting activities, or reading and writing
 * static state held in MainApplication. Many methods cast context to PublicWeb or Activity, so
 * those calls only work when the bridge is built with such a context. Bridge calls arrive on a
 * WebView background thread, which is why the drawer, status bar and drawer-close calls post their
 * work to the UI thread. Several commands arrive as JSON text or as "#"-separated strings whose
 * second field carries the argument.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.ralbetro.creator.R;
import com.ralbetro.creator.actitivy.MainActivity;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.miniApp.MiniAppMainActivity;
import com.ralbetro.creator.miniApp.halfMiniApp.HalfAppActivity;
import com.ralbetro.creator.tool.AliPayHelper;
import com.ralbetro.creator.tool.AppUtils;
import com.ralbetro.creator.tool.Function;
import com.ralbetro.creator.web.PublicMapWeb;
import com.ralbetro.creator.web.PublicVideoWeb;
import com.ralbetro.creator.web.PublicWeb;
import com.ralbetro.creator.web.WebActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class WebJsBridge {
    /**
     * Used for nearly every helper call and cast to PublicWeb where page-specific behaviour is
     * needed, so its runtime type decides which methods can succeed.
     */
    public final Context context;
    /**
     * Used where an Activity is needed explicitly: UI-thread posting, the loading popup, the audio
     * service and saving files.
     */
    public final Activity activity;

    public WebJsBridge(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @JavascriptInterface
    public String getClipboardContent() {
        return AppUtils.getClipboardText(context);
    }

    @JavascriptInterface
    public void Alipay(String orderString) {
        AliPayHelper.pay(context,orderString);
    }

    @JavascriptInterface
    public void Base64ImageShareWechatSession(String base64) {
        ShareHelper.shareBase64Image(context,0,base64);
    }

    @JavascriptInterface
    public void Base64ImageShareWechatTimeline(String base64) {
        ShareHelper.shareBase64Image(context,1,base64);
    }

    @JavascriptInterface
    public String CachePicture(String url) {
        return SystemUtils.cachePicture(context,url);
    }

    @JavascriptInterface
    public String CacheSize() {
        return SystemUtils.getCacheSize(context);
    }

    @JavascriptInterface
    public void CanemaPhoto(String command) {
        // Only the text after the first "#" is used, e.g. "avatar#cb1" passes "cb1"; a command
        // without "#" makes param[1] throw ArrayIndexOutOfBoundsException.
        String[] param = command.split("#");
        ImagePickHelper.requestCameraForAvatar(context,param[1]);
    }

    @JavascriptInterface
    public void ClearAppCache() {
        SystemUtils.clearAppCache(context);
    }

    @JavascriptInterface
    public void DownloadFileCancel(String key) {
        DownloadManager.cancelDownload(context,key);
    }

    @JavascriptInterface
    public void DownloadFileDelete(String key) {
        DownloadManager.deleteDownload(context,key);
    }

    @JavascriptInterface
    public void DownloadFiles(String downloadList) {
        DownloadManager.downloadFiles(context,downloadList);
    }

    @JavascriptInterface
    public void HideLoading() {
        AppUtils.dismissPopup();
    }

    @JavascriptInterface
    public String IsNet() {
        // Answers with the strings "1" or "0" rather than a boolean, so the page compares text.
        return Function.isNetworkAvailable(context) ? "1" : "0";
    }

    @JavascriptInterface
    public void Share(String body) {

    }

    @JavascriptInterface
    public void ShareAppMessageImage(String image) {
        ShareHelper.shareImage(context,0,image);
    }

    @JavascriptInterface
    public void ShareTimeline(String title) {

    }

    @JavascriptInterface
    public void ShareTimelineImage(String image) {
        ShareHelper.shareImage(context,1,image);
    }

    @JavascriptInterface
    public void ShowLoading() {
        AppUtils.showPopup(activity,"加载中，请稍后...");
    }

    @JavascriptInterface
    public void UploadPhoto(String command) {
        String[] param = command.split("#");
        ImagePickHelper.showPickerDialog(context,param[1]);
    }

    @JavascriptInterface
    public void UploadVideo() {

    }

    @JavascriptInterface
    public void UploadVoice() {

    }

    @JavascriptInterface
    public void WeChatLoginBack() {

    }

    @JavascriptInterface
    public void WechatPay(String orderString) {

    }

    @JavascriptInterface
    public String getCookieInfo(String keyName) {
        // Reads from the key-value store named by R.string.userdata, the same store putCookieInfo
        // writes to, so a value stored there can be read back here by key.
        return (String) AppUtils.getMmkvValue(context,context.getString(R.string.userdata), keyName, AppUtils.StorageType.String);
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        return AppUtils.getDeviceInfo(context);
    }

    @JavascriptInterface
    public String getDownloadFileProgress() {
        return DownloadManager.getProgress();
    }

    @JavascriptInterface
    public String getFinishDownloadPaths() {
        return DownloadManager.getFinishedPaths(context);
    }

    @JavascriptInterface
    public String getNetworkConnectionType() {
        return AppUtils.getNetworkType(context);
    }

    @JavascriptInterface
    public void putCookieInfo(String keyName, String keyValue) {
        AppUtils.putMmkvValue(context,context.getString(R.string.userdata), keyName, keyValue);
    }

    @JavascriptInterface
    public void CloseGyro() {
        ((PublicWeb) context).unregisterSensor();
    }

    @JavascriptInterface
    public void DestroyActivity() {
        ((PublicWeb) context).closeActivity();
    }


    @JavascriptInterface
    public void Drawer(final String json) {
        PublicWeb publicWeb = (PublicWeb) context;
        // The drawer is built on the UI thread because this method itself is called from the
        // WebView's bridge thread.
        publicWeb.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Defaults apply to every option except Url; e.g. "{\"Url\":\"menu\"}" opens
                // "menu" at 0.8 width, 600 duration, mask "80000000".
                String Url = "";
                String ClickClose = "0";
                String WidthProportional = "0.8";
                String Duration = "600";
                String MaskColor = "80000000";
                try {
                    JSONObject data = new JSONObject(json);
                    Url = data.getString("Url");
                    // The presence test looks at the raw JSON text, not the parsed keys, before
                    // calling getString.
                    if(json.contains("ClickClose")){
                        ClickClose = data.getString("ClickClose");
                    }
                    if(json.contains("WidthProportional")){
                        WidthProportional = data.getString("WidthProportional");
                    }
                    if(json.contains("Duration")){
                        Duration = data.getString("Duration");
                    }
                    if(json.contains("MaskColor")){
                        MaskColor =  data.getString("MaskColor");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                publicWeb.loadDrawerPage(Url,ClickClose,WidthProportional,Duration,MaskColor);
            }
        });
    }

    @JavascriptInterface
    public void DrawerBack() {
        PublicWeb publicWeb = (PublicWeb) context;
        // Closing the drawer is posted to the UI thread for the same reason the drawer is opened
        // there.
        publicWeb.runOnUiThread(publicWeb::closeDrawer);
    }

    @JavascriptInterface
    public void GetLocation(String type) {
        ((PublicWeb) context).requestLocation(type);
    }

    @JavascriptInterface
    public void GoBack(String command) {
        String[] param = command.split("#");
        // Same "#" convention as the photo commands: only the second field reaches
        // SystemUtils.goBack.
        SystemUtils.goBack(activity,param[1]);
    }

    @JavascriptInterface
    public void GoToMap(String Url) {
        Intent it = new Intent();
        it.setClass(context,PublicMapWeb.class);
        Bundle bundle = new Bundle();
        // The receiving map page reads its address from the "Url" extra.
        bundle.putString("Url", Url);
        it.putExtras(bundle);
        context.startActivity(it);
    }

    @JavascriptInterface
    public void GoToVideo(String Url) {
        Intent it = new Intent();
        it.setClass(context,PublicVideoWeb.class);
        Bundle bundle = new Bundle();
        // The "Url" extra gets a fixed page name while the page's address goes under the key
        // "VdieoUrl", which the receiving activity must read with that exact spelling.
        bundle.putString("Url", "user-setting");
        bundle.putString("VdieoUrl", Url);
        it.putExtras(bundle);
        context.startActivity(it);
    }

    @JavascriptInterface
    public void GotoMain() {
        // The ready flag is set before MainActivity starts, so it is already visible to
        // MainActivity when that activity starts.
        MainApplication.AppState.isReady = true;
        Intent it = new Intent();
        it.setClass(context,MainActivity.class);
        context.startActivity(it);
    }

    @JavascriptInterface
    public void GotoUrl(String Url,int Jump) {
        //Analytics data
        String BuriedPoint = (String) AppUtils.getMmkvValue(context,context.getString(R.string.userdata), "BuriedPoint",AppUtils.StorageType.String);
        // An empty stored value is replaced by a seed object so the JSON parse below always has an
        // object to start from.
        boolean isNull = "".equals(BuriedPoint);
        if(isNull){
            BuriedPoint  = "{\"true\": \"true\"}";
        }
        try {
            // Visit counts are kept as one JSON map keyed by Url, e.g. the first call for "a"
            // stores {"count":1,"last":appName} under "a" and the next call stores count 2.
            JSONObject visits = new JSONObject(BuriedPoint);
            JSONObject newObj = new JSONObject();
            if(!visits.has(Url)){
                newObj.put("count", 1);
                newObj.put("last", MainApplication.AppState.appName);
                visits.put(Url,newObj);
                AppUtils.putMmkvValue(context,context.getString(R.string.userdata), "BuriedPoint",visits.toString());
            }else if(visits.has(Url)){
                // The stored entry is re-parsed and replaced by a new object, so only count, last
                // and dwellTime survive; dwellTime reads as 0 when it was never stored.
                JSONObject old = new JSONObject(visits.getString(Url));
                long dwellTime = old.optLong("dwellTime");
                int Count = old.getInt("count");
                newObj.put("count", Count + 1);
                newObj.put("last", MainApplication.AppState.appName);
                newObj.put("dwellTime", dwellTime);
                visits.put(Url,newObj);
                AppUtils.putMmkvValue(context,context.getString(R.string.userdata), "BuriedPoint",visits.toString());
            }
            // The whole visit map, not just this entry, is passed to the tracker after each
            // update.
            AnalyticsTracker.track(visits.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Interface access data initialization
        Bundle bundle = new Bundle();
        Intent it = new Intent();
        // Any address starting with "http", including "https", opens WebActivity; anything else is
        // treated as a local page, gets the Jump extra and increments the shared counter.
        if(Url.startsWith("http")){
            it.setClass(context, WebActivity.class);
        }else{
            it.setClass(context, PublicWeb.class);
            bundle.putInt("Jump", Jump);
            MainApplication.AppState.counter++;
        }
        bundle.putString("Url", Url);
        it.putExtras(bundle);
        context.startActivity(it);
    }

    @JavascriptInterface
    public void GotoUrlByBrowse(String Url) {
        Intent intent=new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(Url));
        context.startActivity(intent);
    }

    @JavascriptInterface
    public void JumpHalfScreenApp(String jumpMiniObj) {
        try {
            JSONObject jumpMini = new JSONObject(jumpMiniObj);
            String miniAppId = jumpMini.getString("HalfScreenId");
            // An empty id starts nothing and leaves the cache state untouched; a malformed JSON
            // string or missing "HalfScreenId" is rethrown as RuntimeException and is not reported
            // to the page.
            if (!"".equals(miniAppId)) {
                MainApplication.CacheState.name = miniAppId;
                MainApplication.CacheState.history.add(miniAppId);
                Intent it = new Intent(context, HalfAppActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("jumpMiniObj", jumpMiniObj);
                it.putExtras(bundle);
                context.startActivity(it);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public void JumpMiniApp(String jumpMiniObj) {
        Intent it = new Intent(context, MiniAppMainActivity.class);
        String miniAppId;
        try {
            JSONObject jumpMini = new JSONObject(jumpMiniObj);
            miniAppId = jumpMini.getString("MiniAppId");
            // Only the part before the first "&" is kept as the pending page, e.g.
            // "pages/home&x=1" becomes "pages/home"; like the drawer options, the key is detected
            // in the raw text.
            if (jumpMiniObj.contains("Path")) {
                MainApplication.SessionState.sessionPendingPage = jumpMini.getString("Path").split("&")[0];
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Quotes are stripped before comparing, so "\"abc\"" and "abc" count as the same session;
        // switching to a different id clears the navigation stack first.
        if(!Objects.equals(MainApplication.SessionState.sessionId, miniAppId.replace("\"", ""))){
            AppNavigator.clearStack();
        }
        MainApplication.SessionState.sessionId = miniAppId.replace("\"", "");
        // Every jump is appended, so the history can hold repeats; MiniAppLocalList removes them
        // when it reports.
        MainApplication.SessionState.sessionHistory.add(miniAppId.replace("\"", ""));
        Bundle bundle = new Bundle();
        bundle.putString("jumpMiniObj", jumpMiniObj);
        it.putExtras(bundle);
        // FLAG_ACTIVITY_NEW_TASK lets this start succeed even when context is not an Activity.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    @JavascriptInterface
    public void LibraryPhoto(String command) {
        String[] param = command.split("#");
        ImagePickHelper.requestGalleryForAvatar(context,param[1]);
    }

    @JavascriptInterface
    public void MapSearch(String keyWord) {
        try {
            keyWord = new JSONObject(keyWord).getString("KeyWord");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    @JavascriptInterface
    public void MiniAppDelete() {
        SystemUtils.deleteMiniApp(context);
        // Clears "isAuthorization" by writing an empty string into the store named by
        // R.string.mini_app_name.
        AppUtils.putMmkvValue(context,context.getString(R.string.mini_app_name), "isAuthorization","");
    }

    @JavascriptInterface
    public String MiniAppLocalList() {
        if(MainApplication.SessionState.sessionHistory != null){
            // LinkedHashSet drops repeats while keeping first-seen order, e.g. history [a, b, a]
            // yields "a,b"; a null history yields "".
            return TextUtils.join(",",new ArrayList<String>(new LinkedHashSet<String>(MainApplication.SessionState.sessionHistory)));
        }else{
            return "";
        }
    }

    @JavascriptInterface
    public void OCRBankCard() {
        OcrClient.recognizeBankCard(context, "getBase64Info", 1);
    }

    @JavascriptInterface
    public void OCRIdCard(String cardSide) {
        OcrClient.recognizeIdCard(context, cardSide, "getBase64Info",1);
    }

    @JavascriptInterface
    public void OnlineService() {
        SystemUtils.openCustomerService(this.context);
    }

    @JavascriptInterface
    public void OpenGyro(String DurationMode) {
        ((PublicWeb) context).registerSensor(DurationMode);
    }

    @JavascriptInterface
    public void OpenOtherApp(String packageName) {
        SystemUtils.openOtherApp(context,packageName,MainApplication.AppState.tabUrl);
    }

    @JavascriptInterface
    public void OpenWechatMiniProgram(String userName, String path) {
        SystemUtils.openWechatMiniProgram(context,userName,path,MainApplication.AppState.tabUrl);
    }

    @JavascriptInterface
    public void PageCheck() {
        ((PublicWeb) context).updateModuleVersion();
    }

    @JavascriptInterface
    public void PhoneCall(String phoneNum) {
        SystemUtils.callPhone(this.context,phoneNum);
    }

    @JavascriptInterface
    public void PhotoBrowser(String imgs, String index) {
        SystemUtils.browsePhotos(context,imgs,index);
    }

    @JavascriptInterface
    public void PlayMusic() {
        MainApplication.AppState.musicPlaying = true;
    }

    @JavascriptInterface
    public void PlayVideo(String obj, String id) {
    }

    @JavascriptInterface
    public void PopupShow(String config) {
        // Unlike Drawer, the popup is shown directly on the calling thread; Width and Height
        // default to "1" and ClickClose to "0".
        try {
            JSONObject data = new JSONObject(config);
            String Url = data.getString("Url");
            String ClickClose = "0";
            if(config.contains("ClickClose")){
                ClickClose = data.getString("ClickClose");
            }
            String Width = "1";
            if(config.contains("Width")){
                Width = data.getString("Width");
            }
            String Height = "1";
            if(config.contains("Height")){
                Height = data.getString("Height");
            }
            String MaskColor = "80000000";
            if(config.contains("MaskColor")){
                MaskColor = data.getString("MaskColor");
            }
            ((PublicWeb) context).showCustomPopup(Url,ClickClose,Width,Height,MaskColor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public void QQLoginBack() {

    }

    @JavascriptInterface
    public String QRCodeBase64(String base64) {
        return AppUtils.decodeBase64Image(base64);
    }

    @JavascriptInterface
    public void RefreshDialog(String hide) {
        try {
            // Expects JSON such as {"Hide":"1"}; only the "Hide" value is passed on to the page.
            hide = new JSONObject(hide).getString("Hide");
            ((PublicWeb) context).handleRefresh(hide);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public void SaveBase64ImageToSd(String base64Image) {
        // The decoded bitmap goes straight to saveBitmap; a write failure is printed and not
        // reported back to the page.
        Bitmap pic = BitmapDecoder.decodeBase64(base64Image);
        try {
            ImageHelper.saveBitmap(activity,pic);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void SaveToSd(String base64Data) {
        FileSaver.saveFile(activity, base64Data);
    }

    @JavascriptInterface
    public void ScanQRCode() {
        // Unlike the other camera requests, this one needs context to be an Activity and throws
        // ClassCastException otherwise.
        ImagePickHelper.requestCameraForScan((Activity)context);
    }

    @JavascriptInterface
    public void SetRightButtonTitle(String json) {
        ((PublicWeb) context).showRightButton(json);
    }

    @JavascriptInterface
    public void SetStatusBarBgColor(final String color) {
        // Status bar changes are posted to the UI thread because window changes must happen there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SystemUtils.setStatusBarColor(context,color);
            }
        });
    }

    @JavascriptInterface
    public void SetStatusBarStyle(final String style,final int indexScene) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SystemUtils.setStatusBarStyle(context,style);
            }
        });
    }

    @JavascriptInterface
    public void SetTitle(String title) {
        ((PublicWeb) context).setTitleText(title);
    }

    @JavascriptInterface
    public void ShareAppMessage(String param) {
        String[] targets = param.split("#");
    }

    @JavascriptInterface
    public void ShowDialog(String title,String Content,String btnOkText,String btnCancelText,String action) {
        ((PublicWeb) context).showConfirmDialog(title,Content,btnOkText,btnCancelText,action);
    }

    @JavascriptInterface
    public void ShowMsg(String title, String message) {
        ((PublicWeb) context).showMessageDialog(title,message);
    }

    @JavascriptInterface
    public int getStatusBarHeight() {
        return AppUtils.getStatusBarHeight(context.getResources());
    }

    @JavascriptInterface
    public void clearClipboard() {
        AppUtils.clearClipboard(context);
    }

    @JavascriptInterface
    public String GetAliyunDeviceId() {
        // Returns whatever device id is currently held in AppState.pushDeviceId.
        return MainApplication.AppState.pushDeviceId;
    }

    @JavascriptInterface
    public String GetAppVersion() {
        return Function.getVersionName(context);
    }

    @JavascriptInterface
    public double getBrightness() {
        double maxBrightness = ScreenUtils.getMaxBrightness(this.context);
        double currentBrightness = ScreenUtils.getCurrentBrightness(this.context);
        // The ratio is rounded to one decimal place, e.g. 128 of 255 gives 0.50196, times 10 is
        // 5.0196, which rounds to 5, returning 0.5.
        return Math.round((currentBrightness / maxBrightness) * 10.0) / 10.0;
    }

    @JavascriptInterface
    public void Brightness(String value) {
        try {
            // Expects JSON such as {"value":"0.5"}; a numeric value also works because getString
            // converts it to text, but text that is not a number throws NumberFormatException,
            // which the catch does not cover.
            float brightness = Float.parseFloat(new JSONObject(value).getString("value"));
            SystemUtils.setBrightness(activity,brightness);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @JavascriptInterface
    public double getVolume() {
        // Reads the music stream only, so other streams such as ring or alarm are not reflected.
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        double maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        double currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Rounded like getBrightness, e.g. volume 7 of 15 gives 0.4667, times 10 is 4.667,
        // rounding to 5 and returning 0.5.
        return Math.round((currentVolume / maxVolume) * 10.0) / 10.0;
    }

    @JavascriptInterface
    public void VolumeControl(String value) {
        try {
            // Uses the same {"value":...} format as Brightness and hands the parsed float to
            // SystemUtils.setVolume.
            float volume = Float.parseFloat(new JSONObject(value).getString("value"));
            SystemUtils.setVolume(activity,volume);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
