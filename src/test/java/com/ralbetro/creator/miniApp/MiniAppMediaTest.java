/*
 * Robolectric tests of the demo mini app's scan, camera, album and bank-card features, reached
 * through the "Func" MiniAppBridge on its first page in the full-screen and half-screen hosts.
 * fresh() resets the static session and cache state and grants camera and image permissions.
 * open() builds a host and polls until its first WebView has loaded. Each test then calls a bridge
 * method, answers the activity or dialog it starts, and reads the JavaScript the page was last
 * given through js().
 */
package com.ralbetro.creator.miniApp;

import static com.ralbetro.creator.MediaSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.luck.picture.lib.basic.PictureSelectorTransparentActivity;
import com.ralbetro.creator.MediaSupport;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.miniApp.halfMiniApp.HalfAppActivity;
import com.ralbetro.creator.tool.CustomCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.MiniAppBridge;
import unnamed.OcrClient;

/** Scan, photos and card capture in the demo mini app (full and half screen, MiniAppBridge "Func"). */
@RunWith(RobolectricTestRunner.class)
public class MiniAppMediaTest {
    /**
     * The options after '#' are JSON: 100 by 100 pixels, quality 0.5 and one photo.
     */
    private static final String SIZE = "x#{\"Width\":\"100\",\"Height\":\"100\",\"Quality\":\"0.5\",\"PhotoCount\":\"1\"}";
    /**
     * The host activity under test, not the Application.
     */
    private Activity app;
    private WebView page;
    private MiniAppBridge func;

    @Before
    public void fresh() throws Exception {
        TestSupport.startBackend();
        MediaSupport.freshFileProvider();
        // Storage must look mounted for the photo and compressed files to be written under the
        // external files folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        // Both hosts' statics are zeroed: SessionState serves the full-screen host and CacheState
        // the half-screen one.
        MainApplication.SessionState.sessionCount = 0;
        MainApplication.SessionState.sessionItems.clear();
        MainApplication.SessionState.sessionIndex = 0;
        MainApplication.CacheState.loadCount = 0;
        MainApplication.CacheState.entries.clear();
        MainApplication.CacheState.position = 0;
    }

    /** Opens the demo app as WebJsBridge.JumpMiniApp / JumpHalfScreenApp do and waits for its first page. */
    private void open(Class<? extends Activity> host) throws Exception {
        MainApplication.SessionState.sessionId = "demo";
        MainApplication.CacheState.name = "demo";
        // The extra carries both ids, so either host class finds its own key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), host).putExtra("jumpMiniObj", "{\"MiniAppId\":\"demo\",\"HalfScreenId\":\"demo\"}");
        app = Robolectric.buildActivity(host, intent).setup().get();
        List<WebView> pages = new ArrayList<>();
        // The views are collected again on each poll, because pages are added after setup and the
        // first one is ready only once it has load data.
        TestSupport.idleUntil(() -> {
            pages.clear();
            MediaSupport.webViews(app.getWindow().getDecorView(), pages);
            return !pages.isEmpty() && shadowOf(pages.get(0)).getLastLoadDataWithBaseURL() != null;
        });
        page = pages.get(0);
        func = (MiniAppBridge) shadowOf(page).getJavascriptInterface("Func");
    }

    /**
     * Drains pending work first; the result is null when the page got no script, which the
     * unreadable-picture test relies on.
     */
    private String js() {
        idle();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    @Test
    public void scannedTextReachesThePageAsAStringLiteral() throws Exception {
        open(MiniAppMainActivity.class);
        func.MiniAppScanQR();
        ShadowActivity.IntentForResult scan = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(CustomCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The quotes in the scan result must come out escaped, so the page gets a valid string
        // literal.
        shadowOf(app).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "say \"hi\""));
        assertEquals("GetScanQR(\"say \\\"hi\\\"\")", js());
    }

    @Test
    public void cameraPictureOnceTheAppIsAllowedReachesTheTabPage() throws Exception {
        open(MiniAppMainActivity.class);
        func.MiniAppPicture(SIZE);
        idle();
        // The positive button of the picture dialog picks the camera; confirming then records
        // camera permission as "true" for the app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MediaSupport.confirm(app);
        assertEquals("true", com.ralbetro.creator.tool.AppUtils.getMiniAppPermission(app, 1, "camera"));
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a real image where the app expects the camera to save it, before the result comes
        // back.
        File shot = MediaSupport.photo(MainApplication.AppState.photoFile);
        shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
        // The page gets a file URL to a compressed copy with the same name under ckb/compress, not
        // the raw shot.
        assertEquals("AppUpload('file://" + new File(app.getExternalFilesDir(null), "ckb/compress/" + shot.getName()) + "')", js());
    }

    @Test
    public void bankCardPhotoReachesThePageAsBase64() throws Exception {
        open(MiniAppMainActivity.class);
        func.MiniAppOCRBankCard();
        MediaSupport.confirm(app);
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        MediaSupport.photo(OcrClient.photo);
        shadowOf(app).receiveResult(camera, Activity.RESULT_OK, null);
        String js = js();
        // "/9j/" is how Base64 of a JPEG begins, so the page must get the whole JPEG encoded
        // inline in a quoted argument.
        assertTrue(js, js.matches("getOCRBase64Info\\('/9j/[A-Za-z0-9+/=]+'\\)"));
    }

    /** The album choice of MiniAppPicture asks for the album's permission only, so it works with the camera refused. */
    @Test
    public void albumChoiceWithTheCameraRefused() throws Exception {
        // Only the camera is refused, while image reading stays granted from fresh().
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        open(MiniAppMainActivity.class);
        MediaSupport.galleryReady();
        func.MiniAppPicture(SIZE);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        MediaSupport.confirm(app);
        // 188 is the request code the album picker is started with, as the half-screen test also
        // checks.
        assertEquals(188, shadowOf(app).getNextStartedActivityForResult().requestCode);
    }

    /** A picked file that the decoder cannot read leaves the page as it was. */
    @Test
    public void anUnreadableAlbumPictureIsSkipped() throws Exception {
        // Without this, Robolectric would decode any bytes, so the bad file would not fail.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        open(MiniAppMainActivity.class);
        MediaSupport.galleryReady();
        func.MiniAppAlbum();
        idle();
        // The album goes through the picture selector's own activity, so its next started intent
        // is answered with the bad file.
        Activity picker = Robolectric.buildActivity(PictureSelectorTransparentActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        File bad = new File(app.getExternalFilesDir(null), "bad.jpg");
        Files.write(bad.toPath(), "not an image".getBytes());
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        assertNull(js());
    }

    @Test
    public void albumPictureReachesTheHalfScreenPage() throws Exception {
        open(HalfAppActivity.class);
        MediaSupport.galleryReady();
        func.MiniAppAlbum(SIZE);
        MediaSupport.confirm(app);
        ShadowActivity.IntentForResult gallery = shadowOf(app).getNextStartedActivityForResult();
        // The half-screen host starts the same album request, code 188.
        assertEquals(188, gallery.requestCode);
        File picked = MediaSupport.photo(new File(app.getExternalFilesDir(null), "picked.jpg"));
        shadowOf(app).receiveResult(gallery.intent, Activity.RESULT_OK, MediaSupport.picked(picked));
        // As with the camera, the page gets the compressed copy's path under ckb/compress.
        assertEquals("AppUpload('file://" + new File(app.getExternalFilesDir(null), "ckb/compress/picked.jpg") + "')", js());
    }
}
