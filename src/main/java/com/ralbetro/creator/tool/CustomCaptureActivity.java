/*
 * Scanning screen built on CaptureManager and DecoratedBarcodeView, with a torch toggle, a gallery
 * picker and a manual-entry popup. CaptureManager runs the camera decoding, and every lifecycle,
 * state-saving and permission callback here is forwarded to it. A picked image is decoded on a
 * background thread, and typed text is taken from the popup. Both go through returnResult, which
 * sets RESULT_OK with the text and closes the screen.
 */
package com.ralbetro.creator.tool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.ralbetro.creator.R;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import unnamed.BackgroundExecutor;
import unnamed.QrCodeReader;
import com.google.zxing.EncodeHintType;

public class CustomCaptureActivity extends Activity {
    public CaptureManager scanner;
    public DecoratedBarcodeView barcodeView;
    public boolean flashOn = false;
    public View backButton;
    public View infoView;
    public ImageView photoButton;
    public ImageView flashButton;
    public TextView manualInputButton;
    public PopupWindow inputPopup;
    public EditText inputEditText;
    public TextView cancelButton;
    public TextView confirmButton;
    public String scanResult = "";

    /**
     * Both extras are set to the same text; finish follows setResult, so the caller receives the
     * value once the screen closes.
     */
    public final void returnResult(String result) {
        Intent resultIntent = new Intent("com.google.zxing.client.android.SCAN");
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        resultIntent.putExtra("SCAN_RESULT", result);
        resultIntent.putExtra("SCAN_RESULT_FORMAT", result);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the manual-entry popup is showing, touches that reach this window are not
        // dispatched to the scanner views.
        if (inputPopup != null && inputPopup.isShowing()) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    public final void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        infoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppUtils.openGallery(CustomCaptureActivity.this);
            }
        });

        flashButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // flashOn mirrors the torch and starts off; the icon and the torch are switched
                // together so they stay in step.
                if (flashOn) {
                    flashButton.setImageResource(R.drawable.qrcode_falsh);
                    barcodeView.setTorchOff();
                    flashOn = false;
                } else {
                    flashButton.setImageResource(R.drawable.qrcode_flash_open);
                    barcodeView.setTorchOn();
                    flashOn = true;
                }
            }
        });

        manualInputButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showManualInputDialog();
            }
        });
    }

    public void showManualInputDialog() {
        // The popup and its views are built once and reused; later calls only reattach the confirm
        // listener and show the popup again.
        if (inputPopup == null) {
            View popupView = LayoutInflater.from(CustomCaptureActivity.this)
                    .inflate(R.layout.dialog_edit_input, (ViewGroup) getWindow().getDecorView(), false);
            inputEditText = popupView.findViewById(R.id.et_input);
            cancelButton = popupView.findViewById(R.id.negative);
            confirmButton = popupView.findViewById(R.id.positive);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Cancelling also hides the soft keyboard for the input field's window.
                    inputPopup.dismiss();
                    ((InputMethodManager) getSystemService("input_method"))
                            .hideSoftInputFromWindow(
                                    inputEditText.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });

            inputPopup = new PopupWindow();
            inputPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            inputPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            inputPopup.setContentView(popupView);
            inputPopup.setAnimationStyle(R.style.windowAnim2);
            // Focusable so the EditText inside can take keyboard input.
            inputPopup.setFocusable(true);

        }
        // Set on every call, replacing the previous listener; confirming closes the popup, returns
        // the typed text, even if empty, and closes the screen.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inputPopup.dismiss();
                scanResult = String.valueOf(inputEditText.getText());
                returnResult(scanResult);
            }
        });
        inputPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with PictureConfig.CHOOSE_REQUEST are decoded here.
        if (requestCode == PictureConfig.CHOOSE_REQUEST) {
            Map<EncodeHintType, String> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF8");
            List<LocalMedia> result;
            result = PictureSelector.obtainSelectorList(data);
            // Only the first picked item is decoded; a null or empty selection leaves the scanner
            // running.
            if (result != null && result.size() > 0) {
                decodeImageFile(result.get(0).getRealPath());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_capture);

        barcodeView = findViewById(R.id.dbv_custom);
        backButton = findViewById(R.id.back);
        infoView = findViewById(R.id.info);
        photoButton = findViewById(R.id.iv_qr_photo);
        flashButton = findViewById(R.id.iv_qr_flash);
        manualInputButton = findViewById(R.id.manual_input);

        // The manager is set up after the views are found, from the launching intent and any saved
        // state; decode then starts waiting for a barcode from the camera.
        scanner = new CaptureManager(this, barcodeView);
        scanner.initializeFromIntent(getIntent(), savedInstanceState);
        scanner.decode();

        // Listeners are bound last, once every button field is set.
        bindListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        scanner.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each lifecycle call runs the Activity's own handling first, then lets the manager pause,
        // resume or release the camera.
        scanner.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        scanner.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        scanner.onSaveInstanceState(outState);
    }

    public void decodeImageFile(String imagePath) {
        BackgroundExecutor.getExecutor().submit(new Runnable() {
            public void run() {
                // Runs on the background executor; whatever readFile returns is passed straight
                // on, so the screen closes after one attempt.
                scanResult = QrCodeReader.readFile(imagePath);
                returnResult(scanResult);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the barcode view handles are consumed there; the rest fall through to the
        // Activity's default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so the manager can act on the camera permission answer.
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
