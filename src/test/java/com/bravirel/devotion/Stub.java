package com.bravirel.devotion;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/** Starts stubs/DevotionStub.java on a free loopback port (one per test JVM) and waits for page callbacks. */
final class Stub {
    static int port;
    private static Process proc;

    private Stub() {}

    /** The stub's address; the first call picks the port and points Config at it. */
    static String base() throws Exception {
        if (port == 0) {
            try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
            System.setProperty("devotion.site", "http://localhost:" + port);
        }
        return "http://localhost:" + port;
    }

    static void start(String... settings) throws Exception {
        base();
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "stubs/DevotionStub.java", "port=" + port));
        cmd.addAll(Arrays.asList(settings));
        proc = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub.log"))).start();
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("localhost", port)) { return; } catch (Exception e) { Thread.sleep(100); }
        }
        throw new IllegalStateException("stub did not start");
    }

    static void stop() throws Exception {
        if (proc != null) { proc.destroy(); proc.waitFor(); proc = null; }
    }

    static WebView web(android.app.Activity a) {
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static JsBridge bridge(WebView web) { return (JsBridge) shadowOf(web).getJavascriptInterface("AndroidBridge"); }

    /** Runs the main looper until the page was sent a script starting with prefix; returns that script. */
    static String awaitJs(WebView web, String prefix) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("no script starting with " + prefix + "; last: " + shadowOf(web).getLastEvaluatedJavascript());
    }

    /** The string arguments of a callback script such as cb("..."); or f("a","b"); */
    static JSONArray args(String js) throws Exception {
        return new JSONArray("[" + js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')) + "]");
    }
}
