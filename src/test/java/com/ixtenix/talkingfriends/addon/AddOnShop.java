/*
 * Prepares the shop state a test program starts from and hosts add-on files on a LocalServer. The
 * constructor starts the server on a free port and writes its address into the "prefs" file, along
 * with a download base address, two categories, two add-on entries and a balance of 100 coins, so
 * it must run before the program starts. serveArchives writes a small valid zip for robo and a
 * non-zip file for junk at the paths the program's store builds. waitFor drains the main looper
 * while a background install runs.
 */
package com.ixtenix.talkingfriends.addon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixtenix.tomformessenger.Main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.LocalServer;

/**
 * The shop as an earlier run left it: the grid's stored catalogue (a "robo" character for 60
 * coins, returned at 50 %, and a "junk" one whose archive is broken) and 100 coins saved by an
 * older version. Add-on files are served by the local server.
 */
public class AddOnShop {

    /**
     * The category list is stored in the JSON form the grid catalogue is read from. The add-ons
     * are placed in the "characters" category.
     */
    static final String CATEGORIES = "[{categoryId:'myitems',categoryFolder:'c',description:'My items',hidden:false,"
            + "iconUrl:'png',position:0,showIndexList:true},{categoryId:'characters',categoryFolder:'c',"
            + "description:'Characters',hidden:false,iconUrl:'png',position:1,showIndexList:true}]";

    public final LocalServer server;
    private final File folder;

    public AddOnShop(File folder) throws IOException {
        // Port 0 lets the server pick a free port, and getUrl returns the address that is stored
        // for the program.
        server = new LocalServer(folder).start(0);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("serverUrl", server.getUrl())
                .putString("dlBaseUrl", "http://cdn.example/addons/")
                .putString("grid.addOnCategoryList", CATEGORIES)
                .putString("grid.addOnList", "[" + addOn("robo", 60) + "," + addOn("junk", 10) + "]")
                .putString("balanceAndStock", "{gcBalance:100,gcTotalPurchased:0,fbLikeRewarded:false,"
                        + "newsletterRewarded:false,pushRewarded:false,addOnStock:[]}")
                .commit();
        this.folder = folder;
    }

    /**
     * Serves the archives under the names the program asks for.
     */
    public void serveArchives(AddOnManager addOnManager) throws IOException {
        // A single 20000-byte entry under robo_nono, the path the install test later checks for.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive(addOnManager, "robo")));
        zip.putNextEntry(new ZipEntry("robo_nono/0000.jpg"));
        zip.write(new byte[20000]);
        zip.close();
        FileOutputStream broken = new FileOutputStream(archive(addOnManager, "junk"));
        // Plain text under an archive name, so extracting junk fails.
        broken.write("not a zip".getBytes());
        broken.close();
    }

    private File archive(AddOnManager addOnManager, String id) {
        String url = addOnManager.storeInventory.buildAnimationUrl(addOnManager.addOnsById.get(id), null);
        File file = new File(folder, url.substring("http://".length()));
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Builds one catalogue entry in which only the id and price vary. The IAP id is a fixed
     * product prefix followed by the id, and returnDiscount 50 gives half the price back on sale.
     */
    private static String addOn(String id, int price) {
        return "{addOnId:'" + id + "',animationFolder:'anim',animationUrls:'zip',buyAgainDiscount:0,"
                + "categories:['characters'],conflictClasses:[],description:'" + id + "',iconFolder:'i',"
                + "iconUrl:'png',onClickUrl:'',position:1,previewFolder:'p',previewOffUrl:'png',previewOnUrl:'png',"
                + "thumbnailUrl:'png',price:" + price + ",returnDiscount:50,z:0,vopt:'s|a|320|128|b|c',"
                + "iapId:'com.ixtenix.tomformessengerfree." + id + "'}";
    }

    /**
     * Unlike Device.startProgram, this does not drop the engine before building the activity.
     */
    public static Main startProgram() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Checks the condition, then drains the main looper and sleeps 20 ms between checks, failing
     * with "timed out" once 20 seconds pass without it holding.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
