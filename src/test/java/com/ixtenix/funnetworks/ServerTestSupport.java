package com.ixtenix.funnetworks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import stubserver.LocalServer;

/**
 * Starts the local server stand-in over a folder and points FunNetworks at it, as the program's
 * start does with the "serverUrl" setting.
 */
public class ServerTestSupport {

    public static LocalServer serve(File folder, Activity activity) throws IOException {
        LocalServer server = new LocalServer(folder).start(0);
        FunNetworks.setServerUrl(server.getUrl());
        FunNetworks.setPackageName(activity.getPackageName());
        FunNetworks.setVersion("1.0");
        FunNetworks.setUserAgent("test");
        FunNetworks.setUDID("device1");
        FunNetworks.setGridURLPrefix("http://apps.backend.example/rest/talkingFriends/v2/Android");
        return server;
    }

    public static void stop(LocalServer server) {
        server.stop();
        FunNetworks.setServerUrl(null);
    }

    public static void put(File folder, String path, byte[] content) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();
    }

    /**
     * Runs the main looper until done holds (background threads post back to it), at most 10 s.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }
}
