/*
 * Shows a barcode scanner built on the ZXing Android Embedded library, with an optional torch
 * toggle. onCreate inflates the custom layout, hides the torch button on devices without a camera
 * flash and turns off the viewfinder laser. It then hands the barcode view to a CaptureManager,
 * which reads scan options from the launching intent and starts a single decode. Each lifecycle
 * callback is forwarded to that manager, which drives the camera.
 */
package com.samsung.android.app.mobiledoctor.login.ui.login;

import static android.content.pm.PackageManager.FEATURE_CAMERA_FLASH;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.ViewfinderView;
import com.samsung.android.app.mobiledoctor.R;

public class QRScannerActivity extends AppCompatActivity {
    private static final String TAG = "QRScannerActivity";
    private CaptureManager mCaptureManager;
    private DecoratedBarcodeView mBarcodeView;
    private ImageView mRoiImageView;

    private ImageButton mFlashLightButton;
    /**
     * Local record of the torch state. It is set to false in onCreate and is not saved with the
     * instance state, so a recreated activity starts with the torch marked off.
     */
    private boolean mIsSwitchFlashButtonCheck;

    private void initFramingView() {
        Log.i(TAG, "initFramingView");
        // The surface view is looked up inside the decorated view so its framing rectangle can be
        // resized directly.
        BarcodeView barcodeView = mBarcodeView.findViewById(R.id.zxing_barcode_surface);
        Rect frameSize = new Rect();
        // Fills the Rect with the window's visible area, so the framing rectangle is sized to the
        // whole visible window rather than the library's default box.
        barcodeView.getWindowVisibleDisplayFrame(frameSize);
        barcodeView.setFramingRectSize(new Size(frameSize.width(), frameSize.height()));
    }

    private void initRoiImage() {
        Log.i(TAG, "initRoiImage");
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(FEATURE_CAMERA_FLASH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);

        mIsSwitchFlashButtonCheck = false;
        mFlashLightButton = (ImageButton) findViewById(R.id.switch_flashlight);
        // With the button gone, switchFlashlight cannot be reached from it on devices without a
        // flash.
        if (!hasFlash()) {
            mFlashLightButton.setVisibility(View.GONE);
        }

        ViewfinderView viewfinderView = findViewById(R.id.zxing_viewfinder_view);
        viewfinderView.setLaserVisibility(false);

        mBarcodeView = (DecoratedBarcodeView) findViewById(R.id.barcode_scanner);
        mRoiImageView = (ImageView) mBarcodeView.findViewById(R.id.roi_view);

        mCaptureManager = new CaptureManager(this, mBarcodeView);
        // Runs before decode() so the intent's scan options and any saved state are applied first.
        mCaptureManager.initializeFromIntent(getIntent(), savedInstanceState);
        mCaptureManager.setShowMissingCameraPermissionDialog(true, getString(R.string.request_permission_camera));

        mCaptureManager.decode();
        initFramingView();
        initRoiImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the capture manager store its own state next to the activity's.
        mCaptureManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCaptureManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCaptureManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCaptureManager.onDestroy();
    }

    public void switchFlashlight(View view) {
        // The flag, not the camera, decides which way to switch, and the icon is swapped to match.
        if (mIsSwitchFlashButtonCheck == false) {
            mBarcodeView.setTorchOn();
            mIsSwitchFlashButtonCheck = true;
            mFlashLightButton.setForeground(getDrawable(R.drawable.ic_flash_on));

        } else {
            mBarcodeView.setTorchOff();
            mIsSwitchFlashButtonCheck = false;
            mFlashLightButton.setForeground(getDrawable(R.drawable.ic_flash_off));
        }
    }
}
