/*
 * Shows the camera preview on a SurfaceView and tries to decode a QR code from each preview frame,
 * finishing with RESULT_OK as soon as one frame decodes. Two events can start the camera, the
 * permission callback and surfaceCreated, and startCamera goes ahead only when both have happened,
 * so whichever comes second opens it. The camera is released when the surface is destroyed, after
 * a successful decode and in onDestroy. stopCamera nulls the field, so repeated calls do nothing.
 */
package com.tormeto.mct.page;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tormeto.mct.ExtraCode;
import com.tormeto.mct.R;

import dev.as.core.base.BaseActivity;
import dev.as.core.pms.PmsListener;
import dev.as.core.pms.PmsManager;
import dev.as.core.pms.Target;

/**
 * Reads a QR code from the camera preview and returns its text in the "data" extra. The camera
 * starts once both the permission is granted and the preview surface exists.
 */
public class ActivityCodeScanner extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * A single reader is reused for every frame.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceHolder holder;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_scanner);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
        PmsManager.request(this, new PmsListener(Target.CAMERA) {
            @Override
            public void onAccepted() {
                startCamera();
            }

            @Override
            public void onCancelled() {
                // On refusal PmsManager shows its message with this label. The activity stays open
                // without a camera.
                PmsManager.message(get(), "máy ảnh");
            }
        });
    }

    private void startCamera() {
        // Returns when the camera is already open, when there is no surface yet, or when
        // permission is missing, and waits for the other trigger to call again.
        if (camera != null || holder == null || !PmsManager.isAccepted(this, Target.CAMERA)) return;
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Failures to open or start the camera are only logged, and no result is set.
            e.printStackTrace();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            // The preview callback is detached first, so no more frames reach onPreviewFrame while
            // the camera stops and is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        try {
            // The frame size comes from the camera's current preview parameters. The source below
            // covers the whole frame, from 0,0 to width by height, unmirrored.
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The preview frame is NV21, whose first width * height bytes are the luminance.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            // decode throws when the frame holds no QR code, which sends control to the catch
            // below.
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The camera is stopped before finishing, so no later frame decodes again and sets a
            // second result.
            stopCamera();
            setResult(RESULT_OK, new Intent().putExtra(ExtraCode.DATA, result.getText()));
            finish();
        } catch (Exception e) {
            // No readable code in this frame; the next one is tried.
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept so that a startCamera call from the permission callback can attach
        // the preview later.
        this.holder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the holder stops a later permission callback from attaching to a dead surface.
        this.holder = null;
        stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where the activity is destroyed while the camera is still open.
        stopCamera();
    }
}
