package com.bravirel.devotion;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 原生扫码页：取得相机权限后显示预览，用 zxing 识别预览帧里的二维码。
 * 读到第一个码就经 ScanBridge 送回页面并关闭；返回键、拒绝权限或没有相机时送回空串。
 */
@SuppressWarnings("deprecation")
public class QrScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int REQ_CAM = 5021;
    Camera cam;
    private SurfaceView view;
    private boolean surfaceReady, done;

    public static void launch(Activity act) {
        act.startActivity(new Intent(act, QrScanActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
        if (!granted()) requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAM);
    }

    private boolean granted() {
        return Build.VERSION.SDK_INT < 23
            || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        if (req != REQ_CAM) return;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else finishWith("");
    }

    @Override public void surfaceCreated(SurfaceHolder h) { surfaceReady = true; startCamera(); }
    @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int ht) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) { surfaceReady = false; stopCamera(); }

    private void startCamera() {
        if (cam != null || done || !surfaceReady || !granted()) return;
        try {
            cam = Camera.open();
            if (cam == null) { finishWith(""); return; } // 没有后置相机
            cam.setDisplayOrientation(90);
            cam.setPreviewDisplay(view.getHolder());
            cam.setPreviewCallback(this);
            cam.startPreview();
        } catch (Throwable t) {
            finishWith("");
        }
    }

    private void stopCamera() {
        if (cam == null) return;
        cam.setPreviewCallback(null);
        cam.stopPreview();
        cam.release();
        cam = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (done) return;
        try {
            Camera.Size s = camera.getParameters().getPreviewSize();
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(data, s.width, s.height, 0, 0, s.width, s.height, false);
            finishWith(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src))).getText());
        } catch (Exception noCode) {
            // 这一帧没有可读的码，等下一帧
        }
    }

    @Override
    public void onBackPressed() {
        finishWith("");
    }

    private void finishWith(String text) {
        if (done) return;
        done = true;
        stopCamera();
        ScanBridge.deliver(text);
        finish();
    }
}
