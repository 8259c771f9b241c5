package com.bravirel.devotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** 调系统分享面板分享一张图片（授予读取权限）。 */
public final class ImageSharer {

    private ImageSharer() {}

    public static void share(Activity act, Uri uri, String title) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        act.startActivity(Intent.createChooser(send, title));
    }
}
