package com.bravirel.devotion;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Poster save and share, text share, copy and toast, QR scan, photo pick. */
@RunWith(RobolectricTestRunner.class)
public class ShareScanTest extends BridgeTest {
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==";

    @BeforeClass public static void up() throws Exception { Stub.base(); } // no server: Config points at a free port

    @Test public void posterSaveAndShare() throws Exception {
        JSONObject saved = new JSONObject(bridge.saveImage(PNG, "poster"));
        assertTrue(saved.getString("uri").startsWith("content://"));

        assertEquals("{\"ok\":true}", bridge.shareImage(PNG, "poster"));
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享推广海报", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().startsWith("content://"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void textShareCopyAndToast() {
        bridge.shareText("一起来读经", "灵修");
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("一起来读经", send.getStringExtra(Intent.EXTRA_TEXT));
        bridge.copyText("诗篇 23");
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("诗篇 23", cm.getPrimaryClip().getItemAt(0).getText().toString());
        bridge.toast("你好");
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    private QrScanActivity startScan(String cb) {
        bridge.scanQr(cb);
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(QrScanActivity.class.getName(), it.getComponent().getClassName());
        return Robolectric.buildActivity(QrScanActivity.class, it).setup().get();
    }

    @Test public void scanDecodesAPreviewFrame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrScanActivity scan = startScan("scanned");
        scan.surfaceCreated(null);
        Camera cam = scan.cam;
        Camera.Size size = cam.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode("hello 123", BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
        }
        shadowOf(cam).invokePreviewCallback(frame);
        assertEquals("hello 123", Stub.args(Stub.awaitJs(web, "scanned(")).getString(0));
        assertTrue(scan.isFinishing());
    }

    @Test public void backOrRefusedCameraDeliversEmpty() throws Exception {
        QrScanActivity scan = startScan("refused");
        ShadowActivity.PermissionsRequest req = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, req.requestedPermissions[0]);
        scan.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{-1});
        assertEquals("refused(\"\");", Stub.awaitJs(web, "refused("));

        startScan("back").onBackPressed();
        assertEquals("back(\"\");", Stub.awaitJs(web, "back("));
    }

    @Test public void fileInputGetsPickedPhotos() {
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = new ValueCallback<Uri[]>() {
            @Override public void onReceiveValue(Uri[] v) { got[0] = v; }
        };
        Uri a = Uri.parse("content://media/external/images/media/7"), b = Uri.parse("content://media/external/images/media/8");

        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, null));
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        assertNotNull("camera offered", chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        Intent many = new Intent();
        many.setClipData(new ClipData("p", new String[]{"image/*"}, new ClipData.Item(a)));
        many.getClipData().addItem(new ClipData.Item(b));
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, many);
        assertArrayEquals(new Uri[]{a, b}, got[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, null);
        chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, got[0]);

        shadowOf(web).getWebChromeClient().onShowFileChooser(web, cb, null);
        chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        Uri camEntry = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        shadowOf(act).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
        assertTrue(shadowOf(act.getContentResolver()).getDeletedUris().contains(camEntry));
    }
}
