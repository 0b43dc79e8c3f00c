/*
 * Checks that news preloading unpacks a downloaded zip only when its index matches the hash named
 * in the stored grid answer. Each test calls preloadNews. It starts an activity and a local server
 * over a temporary folder, puts a built zip under the path the hash names, and seeds the
 * preferences and stored JSON that the manager reads. It then starts preloading and waits for the
 * helper's WebView. The tests judge the outcome by the last URL that WebView loaded: the extracted
 * local file when the hash matches, and the remote index otherwise.
 */
package com.ixtenix.funnetworks.news;

import static com.ixtenix.funnetworks.ServerTestSupport.await;
import static com.ixtenix.funnetworks.ServerTestSupport.put;
import static com.ixtenix.funnetworks.ServerTestSupport.serve;
import static com.ixtenix.funnetworks.ServerTestSupport.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.ReportingAPI;
import com.ixtenix.funnetworks.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class SoftNewsManagerTest {

    /**
     * Content of the zip's index.html; its hash is what the matching test passes as the expected
     * zip hash.
     */
    private static final String INDEX = "<html><body>News</body></html>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalServer server;
    private Activity activity;

    /**
     * Stops the server that preloadNews started, after each test.
     */
    @After
    public void stopServer() {
        stop(server);
    }

    /**
     * Keeps what the grid brings for a news (its URL and zip hash), serves the zip named by that
     * hash, preloads the news and gives the URL the news WebView loads.
     */
    private String preloadNews(String sha1) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The refusal test expects the remote index at server.getUrl() followed by host and path,
        // so files put under the folder root are laid out as host/path.
        server = serve(folder.getRoot(), activity);
        // Builds the zip in memory: index.html holding INDEX, an explicit directory entry, and a
        // one-byte file inside that directory.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("index.html"));
        out.write(INDEX.getBytes("UTF-8"));
        // a folder entry, as zip tools write them
        out.putNextEntry(new ZipEntry("img/"));
        out.putNextEntry(new ZipEntry("img/logo.png"));
        out.write(1);
        out.close();
        // Stored under the hash-named path, so the hash in the stored answer is what leads the
        // manager to this zip.
        put(folder.getRoot(), "cdn.vendor.example/news/" + sha1 + ".zip", zip.toByteArray());
        // Seeds the news URL, a download time of now and the fresh-install flag off; the n=1 query
        // is expected to carry over into the loaded URL.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("fullScreenNewsHtmlUrl", "http://cdn.vendor.example/news/index.html?n=1")
                .putLong("newsDownloaded", System.currentTimeMillis()).putBoolean("newsFreshInstall", false).commit();
        // The stored grid answer that names the expected zip hash.
        Util.storeData(activity, "jsonResponse", "{\"newsContainerSha1\":\"" + sha1 + "\"}");

        final ReportingAPI reportingApi = new ReportingAPI(activity);
        // Only the reporting API is real; recording the shown time does nothing here.
        SoftNewsManager.NewsReportingClient client = new SoftNewsManager.NewsReportingClient() {
            public ReportingAPI getReportingApi() {
                return reportingApi;
            }

            public void setNewsShownTime(long timestamp) {
            }
        };
        final SoftHTMLNewsViewHelper helper = new SoftHTMLNewsViewHelper(activity, client, android.R.id.content) {
            public void hideImpl() {
            }
        };
        new SoftNewsManager(activity, client, helper).preloadNewsAsync();
        // Preloading runs asynchronously, so the test polls until the helper has created its
        // WebView and then reads the last URL loaded into it.
        await(() -> helper.webView != null);
        return shadowOf(helper.webView).getLastLoadedUrl();
    }

    @Test
    public void unpacksTheCheckedZipAndLoadsItsIndex() throws Exception {
        String url = preloadNews(Util.hash(INDEX));

        // Expected extraction target: html/extract under the app's data dir.
        File index = new File(Util.getDataDir(activity), "html/extract/index.html");
        // The loaded URL is the local file, with the original n=1 kept and rp=false appended.
        assertTrue(url, url.startsWith("file://" + index + "?n=1&rp=false"));
        assertEquals(INDEX, new String(java.nio.file.Files.readAllBytes(index.toPath()), "UTF-8"));
        // The file from the subfolder shows that the directory entry did not stop extraction.
        assertTrue(new File(index.getParentFile(), "img/logo.png").isFile());
    }

    @Test
    public void refusesAZipWhoseIndexHasAnotherHash() throws Exception {
        // A hash unlike that of INDEX: the zip is found under this name, but its index does not
        // match.
        String url = preloadNews("0123456789abcdef0123456789abcdef01234567");

        // After refusing the zip, the manager loads the remote index on the local server, keeping
        // n=1 and adding further parameters after it.
        assertTrue(url, url.startsWith(server.getUrl() + "/cdn.vendor.example/news/index.html?n=1&"));
    }
}
