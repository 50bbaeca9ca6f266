/*
 * Each test opens a PublicWeb page on user-setting and finds its WebView in AppState.pageMap under
 * the page id plus the counter. It then drives the media features through Func and plays the
 * system's part by calling onActivityResult and onRequestPermissionsResult by hand. Results are
 * read as the last JavaScript the page evaluated, as cookies, as files written under the external
 * files dir, or as toasts. MediaSupport supplies the images, gallery picks and QR codes each test
 * feeds in.
 */
package com.ralbetro.creator.web;

import static com.ralbetro.creator.MediaSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ralbetro.creator.MediaSupport;
import com.ralbetro.creator.R;
import com.ralbetro.creator.TestSupport;
import com.ralbetro.creator.main.MainApplication;
import com.ralbetro.creator.tool.CustomCaptureActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import unnamed.WebJsBridge;

/** Scan, photos, card capture, QR decoding and saving from a page (PublicWeb and its "Func"). */
@RunWith(RobolectricTestRunner.class)
public class PageMediaTest {
    /**
     * Width and height 100, quality 0.5 and up to three photos, written as JSON after the part
     * before '#'.
     */
    private static final String SIZE = "x#{\"Width\":\"100\",\"Height\":\"100\",\"Quality\":\"0.5\",\"PhotoCount\":\"3\"}";
    private PublicWeb page;
    private WebView web;
    private WebJsBridge func;

    @Before
    public void openPage() throws Exception {
        // Each test gets a fresh FileProvider, so a content URI from an earlier test is not
        // reused.
        MediaSupport.freshFileProvider();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The page is looked up under its id plus this counter, so the counter is raised before
        // the page is built.
        MainApplication.AppState.counter++;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublicWeb.class).putExtra("Url", "user-setting").putExtra("Jump", 1);
        page = Robolectric.buildActivity(PublicWeb.class, intent).setup().get();
        web = (WebView) MainApplication.AppState.pageMap.get("user-setting" + MainApplication.AppState.counter);
        func = (WebJsBridge) shadowOf(web).getJavascriptInterface("Func");
    }

    private String js() {
        // Idles first, so a posted evaluateJavascript has run before the last one is read.
        idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private File ext(String path) {
        return new File(page.getExternalFilesDir(null), path);
    }

    @Test
    public void scanPicksAnImageInTheScannerAndTheTextReachesThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera granted, the scanner is started for result under IntentIntegrator's
        // request code.
        func.ScanQRCode();
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        CustomCaptureActivity capture = Robolectric.buildActivity(CustomCaptureActivity.class, scan.intent).setup().get();
        MediaSupport.galleryReady();
        // The scanner's photo button opens the gallery under request code 188; the picked PNG is
        // decoded off the main thread, and the scanner finishes when it is done.
        capture.photoButton.performClick();
        assertEquals(188, shadowOf(capture).getNextStartedActivityForResult().requestCode);
        File image = ext("qr.png");
        Files.write(image.toPath(), MediaSupport.qrPng("scan-from-gallery"));
        capture.onActivityResult(188, Activity.RESULT_OK, MediaSupport.picked(image));
        TestSupport.idleUntil(capture::isFinishing);

        // The scanner's result is passed back to the page by hand; the page keeps the decoded text
        // in the ScanContent cookie.
        page.onActivityResult(scan.requestCode, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("scan-from-gallery", func.getCookieInfo("ScanContent"));
    }

    @Test
    public void cameraAsksWithANoticeThenTheCompressedPhotoReachesThePage() throws Exception {
        // Without the camera permission, the page shows a notice giving the reason and asks;
        // granting removes the notice and starts the camera.
        func.CanemaPhoto(SIZE);
        idle();
        TextView notice = page.getWindow().getDecorView().findViewById(R.id.tv_notification_msg);
        assertEquals("拍照上传头像申请此权限", notice.getText().toString());
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNull(page.getWindow().getDecorView().findViewById(R.id.tv_notification_msg));

        Intent camera = shadowOf(page).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to a URI that ends with the name of AppState.photoFile.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = MediaSupport.photo(MainApplication.AppState.photoFile);
        assertTrue(output.getPath().endsWith(shot.getName()));
        // The camera result under code 0 compresses the shot into ckb/compress under the same
        // name; the copy is smaller than the shot, 120 px wide, and its file URL goes to
        // AppUpload.
        page.onActivityResult(0, Activity.RESULT_OK, null);
        File sent = ext("ckb/compress/" + shot.getName());
        assertEquals("AppUpload('file://" + sent.getPath() + "')", js());
        assertTrue(sent.length() < shot.length());
        assertEquals(120, BitmapFactory.decodeFile(sent.getPath()).getWidth());
    }

    @Test
    public void deniedCameraTellsHowToGrantItAndOpensNothing() {
        func.CanemaPhoto(SIZE);
        idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // Clearing earlier starts means any activity started by the denial would show on the check
        // below.
        shadowOf(page).clearNextStartedActivities();
        // A denial shows a toast on how to grant the permission, removes the notice and opens
        // nothing.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("拒绝授权，请手动添加星辰APP应用相机权限", ShadowToast.getTextOfLatestToast());
        assertNull(page.getWindow().getDecorView().findViewById(R.id.tv_notification_msg));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void galleryPickOfOneImageReachesThePageAsOnePath() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MediaSupport.galleryReady();
        func.LibraryPhoto(SIZE);
        assertEquals(188, shadowOf(page).getNextStartedActivityForResult().requestCode);
        File one = MediaSupport.photo(ext("one.jpg"));
        // A single pick reaches AppUpload as one quoted path, not as a list.
        page.onActivityResult(188, Activity.RESULT_OK, MediaSupport.picked(one));
        assertEquals("AppUpload('file://" + ext("ckb/compress/one.jpg").getPath() + "')", js());
    }

    @Test
    public void galleryWithANonNumericSizeOpensNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MediaSupport.galleryReady();
        // A width of "auto" instead of a number stops the gallery from opening at all.
        func.LibraryPhoto(SIZE.replace("\"100\"", "\"auto\""));
        assertNull(shadowOf(page).getNextStartedActivityForResult());
    }

    @Test
    public void pickerDialogGalleryOfSeveralImagesReachesThePageAsAList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        MediaSupport.galleryReady();
        // UploadPhoto shows a chooser whose positive button is 拍照; the neutral button opens the
        // gallery under code 188.
        func.UploadPhoto(SIZE);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("拍照", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(188, shadowOf(page).getNextStartedActivityForResult().requestCode);
        page.onActivityResult(188, Activity.RESULT_OK, MediaSupport.picked(MediaSupport.photo(ext("a.jpg")), MediaSupport.photo(ext("b.jpg"))));
        String js = js();
        // Two picks come as a JSON array inside AppUpload(...), read by cutting off the prefix and
        // the closing bracket; the second entry is the compressed b.jpg.
        JSONArray sent = new JSONArray(js.substring("AppUpload(".length(), js.length() - 1));
        assertEquals("file://" + ext("ckb/compress/b.jpg").getPath(), sent.getString(1));
        assertEquals(2, sent.length());
    }

    @Test
    public void cardPhotoReachesThePageAsBase64AndACancelAsEmpty() throws Exception {
        // OCRIdCard("front") sends the camera to a file named idcard_front.jpg, placed by the test
        // under ckb/Img.
        func.OCRIdCard("front");
        Intent camera = shadowOf(page).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().endsWith("idcard_front.jpg"));
        MediaSupport.photo(ext("ckb/Img/idcard_front.jpg"));
        page.onActivityResult(1, Activity.RESULT_OK, null);
        String js = js();
        assertTrue(js, js.startsWith("getBase64Info('"));
        // 15 is the length of "getBase64Info('" and the last two characters are "')", which leaves
        // only the Base64 text; the decoded JPEG is 80 px high.
        byte[] jpeg = Base64.decode(js.substring(15, js.length() - 2), Base64.DEFAULT);
        assertEquals(80, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());

        func.OCRBankCard();
        // A cancelled card shot sends an empty string to getBase64Info.
        page.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals("getBase64Info('')", js());
    }

    @Test
    public void qrCodeImageIsReadAndImagesAndFilesAreSaved() throws Exception {
        String qr = MediaSupport.qrBase64("page-qr");
        // A QR image decodes to its text; a photo with no code in it gives "".
        assertEquals("page-qr", func.QRCodeBase64("{\"Base64\":\"" + qr + "\"}"));
        assertEquals("", func.QRCodeBase64("{\"Base64\":\"" + Base64.encodeToString(Files.readAllBytes(MediaSupport.photo(ext("p.jpg")).toPath()), 0) + "\"}"));

        // Robolectric numbers the album's inserts 1, 2, ...: each saved image is read from the stream for its row.
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Stream for album row 1; SaveBase64ImageToSd has written its image there by the time it
        // returns, since no idle comes between them.
        shadowOf(page.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album);
        func.SaveBase64ImageToSd(qr);
        Files.write(ext("saved.jpg").toPath(), album.toByteArray());
        // The saved bytes still decode to the same QR text.
        assertEquals("page-qr", unnamed.QrCodeReader.readFile(ext("saved.jpg").getPath()));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(page.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), file);
        // SaveToSd fills row 2 only after the looper is idled, then toasts 保存成功; input that is not
        // Base64 toasts 保存失败.
        func.SaveToSd(qr);
        idle();
        assertTrue(file.size() > 0);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        func.SaveToSd("not base64!");
        idle();
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }
}
