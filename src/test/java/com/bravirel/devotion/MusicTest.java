package com.bravirel.devotion;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Offline music. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest extends BridgeTest {

    @BeforeClass public static void up() throws Exception {
        File media = Files.createTempDirectory("media").toFile();
        Files.write(new File(media, "a.mp3").toPath(), new byte[1000]);
        Files.write(new File(media, "b.mp3").toPath(), new byte[2500]);
        Stub.start("media=" + media);
    }
    @AfterClass public static void down() throws Exception { Stub.stop(); }

    private JSONObject download(String name, String id) throws Exception {
        bridge.musicDownloadAsync(Config.API + "/media/" + name, id);
        JSONArray args = Stub.args(Stub.awaitJs(web, "window.__musicDone && window.__musicDone(\"" + id + "\""));
        return new JSONObject(args.getString(1));
    }

    @Test public void downloadTwoThenDeleteOne() throws Exception {
        assertTrue(download("a.mp3", "song-A").getBoolean("ok"));
        assertTrue(download("b.mp3", "song-B").getBoolean("ok"));
        assertEquals(1000, new File(bridge.musicLocal("song-A")).length());
        assertEquals("2500", bridge.musicBytes("song-B"));
        assertEquals("3500", bridge.musicTotal());

        assertEquals("{\"ok\":true}", bridge.musicDelete("song-A"));
        assertEquals("", bridge.musicLocal("song-A"));
        assertEquals("2500", bridge.musicTotal());
        assertTrue(new File(bridge.musicLocal("song-B")).isFile());
    }

    @Test public void failedDownloadLeavesNothing() throws Exception {
        JSONObject r = download("missing.mp3", "song-X");
        assertFalse(r.getBoolean("ok"));
        assertEquals("HTTP 404", r.getString("err"));
        assertEquals("0", bridge.musicBytes("song-X"));
        assertEquals("0", bridge.musicTotal());
    }
}
