/*
 * Drives GridManager against the local server, with files put in the temporary folder, and checks
 * what it keeps, stores and shows. start builds an activity whose only view is the grid button,
 * serves the folder, and creates the manager with a callback that counts onGridReady calls. Tests
 * call checkGrid and wait on that count. One test checks a fetched grid, its stored settings and
 * texts, and that a second check soon after reuses the kept grid. The other checks that without a
 * network the callback still runs while nothing is kept or shown.
 */
package com.ixtenix.funnetworks.grid;

import static com.ixtenix.funnetworks.ServerTestSupport.await;
import static com.ixtenix.funnetworks.ServerTestSupport.put;
import static com.ixtenix.funnetworks.ServerTestSupport.serve;
import static com.ixtenix.funnetworks.ServerTestSupport.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Util;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalServer server;
    private Activity activity;
    private ImageView button;
    /**
     * Number of onGridReady calls; each checkGrid below is expected to add one.
     */
    private int ready;

    private GridManager start() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        button = new ImageView(activity);
        button.setId(R.id.gridButton);
        // The manager is given R.id.gridButton, so the button is put in the activity's layout.
        activity.setContentView(button);
        server = serve(folder.getRoot(), activity);
        return new GridManager(activity, R.id.gridButton, new GridManager.OnGridReadyCallback() {
            public void onGridReady() {
                ready++;
            }
        });
    }

    @After
    public void stopServer() {
        // Also clears the server URL that serve set, so it does not carry into the next test.
        stop(server);
    }

    @Test
    public void fetchesKeepsTheGridAndShowsItsButton() throws Exception {
        // A 6 by 6 image saved as a PNG where the grid's button URL points.
        Bitmap image = Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        put(folder.getRoot(), "cdn.vendor.example/grid/b60.png", png.toByteArray());
        GridManager manager = start();
        // The index lies under the grid URL prefix that serve set; it is written after start, so
        // the server reads it when asked.
        put(folder.getRoot(), "apps.backend.example/rest/talkingFriends/v2/Android/index", ("{\"gridData\":[{\"appGroupItems\":"
                + "[{\"friendId\":\"" + activity.getPackageName() + "\",\"gridButtonUrl\":\"http://cdn.vendor.example/grid/b60.png\"}]}],"
                + "\"pnp\":\"sender1\",\"addonLimit\":3,"
                + "\"texts\":{\"video\":{\"default\":\"Look %s\",\"MAILSUBJECT\":\"My video\"}}}").getBytes("UTF-8"));

        manager.checkGrid(false);
        await(() -> ready == 1);

        // The grid data is kept, including the button image URL.
        assertTrue(GridManager.getGridData(activity).contains("b60.png"));
        assertEquals("sender1", activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("pnp", null));
        assertEquals(3, activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("addonLimit", 0));
        assertNotNull(button.getDrawable());
        assertTrue(manager.getGridSettings().isButtonVisible());
        assertEquals("My video", GridManager.getText(activity, "video", "MAILSUBJECT"));
        // "FB" has no text of its own, so the default "Look %s" is used, with "here" filling %s.
        assertEquals("Look here", GridManager.getText(activity, "video", "FB", "here"));

        // within the check interval the kept grid is shown without a new download
        put(folder.getRoot(), "apps.backend.example/rest/talkingFriends/v2/Android/index", "{\"gridData\":[]}".getBytes("UTF-8"));
        // The index now holds an empty grid, yet the kept one is still shown.
        manager.checkGrid(false);
        await(() -> ready == 2);
        assertTrue(GridManager.getGridData(activity).contains("b60.png"));
    }

    @Test
    public void offlineShowsNoButtonAndStillTellsTheGame() throws Exception {
        put(folder.getRoot(), "apps.backend.example/rest/talkingFriends/v2/Android/index", "{\"gridData\":[]}".getBytes("UTF-8"));
        GridManager manager = start();
        // Leaves no active network for the manager to find.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        manager.checkGrid(true);
        await(() -> ready == 1);

        assertNull(GridManager.getGridData(activity));
        // Nothing was fetched, so no jsonResponse is stored either.
        assertFalse(Util.hasData(activity, "jsonResponse"));
        assertNull(button.getDrawable());
        assertFalse(manager.getGridSettings().isButtonVisible());
    }
}
