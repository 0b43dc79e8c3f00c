/*
 * Checks that coin state is saved and reaches the backend. After an add-on purchase, the manager
 * posts its state to the shop's server, and a restart reads back the saved balance. When the
 * stored account has been edited outside the program, the next post carries a receipts entry. The
 * shop fixture's server is created before each test and stopped after it, and waitForPost polls
 * that server for save-state posts in the order they arrived.
 */
package com.ixtenix.talkingfriends.vca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.talkingfriends.addon.AddOnShop;
import com.ixtenix.tomformessenger.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class VcaManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AddOnShop shop;

    @Before
    public void start() throws Exception {
        // A new folder for each test becomes the shop's root, so its server starts empty.
        shop = new AddOnShop(tmp.newFolder());
    }

    @After
    public void stop() {
        shop.server.stop();
    }

    @Test
    public void coinStateIsSavedAndSentAndATamperedStoreIsReported() throws Exception {
        Main main = AddOnShop.startProgram();
        // Buying robo at a price of 60 takes the balance from 100 to 40, which is why the post
        // carries gcBalance=40 and a log entry with price -60 and balance 40.
        main.getAddOnManager().buyAddOn(main.getAddOnManager().addOnsById.get("robo"));
        main.vcaManager.sendStateToBackend();

        String sent = waitForPost(0);
        assertTrue(sent, sent.contains("/rest/talkingFriends/v1/vca/save-state-v2/Android/"));
        assertTrue(sent, sent.contains("gcBalance=40&gcTotalPurchased=0&"));
        assertTrue(sent, sent.contains("{\"addons\":[\"robo\"],\"tlogs\":[{\"id\":\"robo\",\"type\":\"addon-p\",\"price\":-60,\"balance\":40,"));

        // the next start reads the saved account, not the older version's 100 coins
        assertEquals(40, AddOnShop.startProgram().vcaManager.account.getBalance());

        // The saved account is changed directly in vca.db: replace() turns every "40" in the
        // account row's value into "9999", not only the balance.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("vca.db").getPath(), null, 0);
        db.execSQL("UPDATE state SET value = replace(value, ?, ?) WHERE key = ?", new Object[] { "40", "9999", "account" });
        db.close();
        main = AddOnShop.startProgram();
        main.vcaManager.sendStateToBackend();

        // Index 1 is the second save-state post the server has received during this test.
        sent = waitForPost(1);
        assertTrue(sent, sent.contains("\"receipts\":[\"UkVDRUlQVEhBU0gyMDI\\u003d\"]"));
    }

    /**
     * @return the index-th coin state the server got, as "path?query body"
     */
    private String waitForPost(final int index) throws Exception {
        // The list is rebuilt from scratch on each poll, and the posts are read from a copied
        // array instead of the live list.
        final List<String> states = new ArrayList<String>();
        AddOnShop.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                states.clear();
                for (LocalServer.Post post : shop.server.getPosts().toArray(new LocalServer.Post[0])) {
                    if (post.path.contains("/vca/save-state-v2/")) {
                        states.add(post.path + " " + new String(post.body, "UTF-8"));
                    }
                }
                // True once more than index matching posts exist; each entry joins the path and
                // the body with a single space.
                return states.size() > index;
            }
        });
        return states.get(index);
    }
}
