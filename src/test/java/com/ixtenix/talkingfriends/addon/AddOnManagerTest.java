/*
 * Checks the add-on life cycle against the shop state AddOnShop stores before each test: the
 * catalogue, buying and selling with coins, buying with money, and downloading and installing
 * archives from a local server. A recorder listener turns each add-on change event into an
 * "id:STATE" string in changes and keeps the payload of other events in events, and the tests read
 * both lists in firing order. start must build the shop before the program, because the shop
 * writes the preferences the program reads when it starts.
 */
package com.ixtenix.talkingfriends.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.IabHelper;
import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.net.AddOnDownloader;
import com.ixtenix.talkingfriends.vca.VcaBalanceChangeEvent;
import com.ixtenix.tomformessenger.Main;
import com.ixtenix.tomformessenger.gamelogic.character.AddOnCharacterInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddOnManagerTest {

    /**
     * Gives each test a fresh folder for the local server's files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AddOnShop shop;
    private Main main;
    private AddOnManager addOnManager;
    private AddOn robo;
    /** Each add-on state change as it was fired, "id:STATE". */
    private final List<String> changes = new ArrayList<String>();
    private final List<Object> events = new ArrayList<Object>();

    @Before
    public void start() throws Exception {
        // The shop is built before startProgram because its constructor writes the server address,
        // catalogue and balance that Main reads on start.
        shop = new AddOnShop(tmp.newFolder());
        main = AddOnShop.startProgram();
        addOnManager = main.getAddOnManager();
        // This add-on comes from the stored catalogue, priced at 60 coins with a 50 percent
        // return.
        robo = addOnManager.addOnsById.get("robo");
        EventListener recorder = new EventListener() {
            @SuppressWarnings("unchecked")
            public void onEvent(int eventId, Object data) {
                // Event -302 carries a list of change events, and each is flattened to its id and
                // state. The state is read from the add-on at the moment the listener runs.
                if (eventId == -302) {
                    for (AddOnChangeEvent e : (List<AddOnChangeEvent>) data) {
                        changes.add(e.addOn.getId() + ":" + e.addOn.getState());
                    }
                } else {
                    // Events -400 and -202 are kept as their payloads, in the order they are
                    // fired.
                    events.add(data);
                }
            }
        };
        main.eventBus.addListener(-302, recorder);
        main.eventBus.addListener(-400, recorder);
        main.eventBus.addListener(-202, recorder);
    }

    @After
    public void stop() {
        // Stops the server that the shop constructor started.
        shop.server.stop();
    }

    @Test
    public void catalogueAddsLockedAddOnCharactersAfterTheBuiltInOnes() {
        // The two add-on characters follow the five built-in ones, in catalogue order.
        assertEquals(Arrays.asList("tom", "angela", "ben", "hank", "ginger", "robo", "junk"),
                new ArrayList<String>(main.characterManager.characters.keySet()));
        assertEquals(AddOn.State.NOT_BOUGHT, robo.getState());
        // An add-on character that has not been bought is listed but not ready.
        assertFalse(((AddOnCharacterInfo) main.characterManager.characters.get("robo")).isReady());
    }

    @Test
    public void buyingWithCoinsDebitsThePriceAndSellingCreditsTheReturnPrice() {
        addOnManager.buyAddOn(robo);

        assertEquals(AddOn.State.BOUGHT_NOT_INSTALLED, robo.getState());
        assertTrue(main.vcaManager.addOnStock.contains("robo"));
        assertEquals(Arrays.asList("robo:BOUGHT_NOT_INSTALLED"), changes);
        VcaBalanceChangeEvent bought = (VcaBalanceChangeEvent) events.get(0);
        // The saved balance is 100; 100 minus the price of 60 leaves 40.
        assertEquals(100, bought.previousBalance);
        assertEquals(40, bought.balance);

        addOnManager.sellAddOn(robo);

        assertEquals(AddOn.State.NOT_BOUGHT, robo.getState());
        assertFalse(main.vcaManager.addOnStock.contains("robo"));
        // Selling returns 50 percent of 60, so the balance becomes 40 + 30 = 70.
        assertEquals(70, ((VcaBalanceChangeEvent) events.get(1)).balance);
    }

    @Test
    public void buyingWithMoneyIsAnsweredUnpaidAndGrantsNothing() {
        // With no payForTest call beforehand, the purchase answer is CANCELED and nothing is
        // granted.
        addOnManager.purchaseAddOn(robo);

        PurchaseStateChangeData answer = (PurchaseStateChangeData) events.get(0);
        assertEquals(PurchaseState.CANCELED, answer.purchaseState);
        assertEquals(robo.getIapId(), answer.productId);
        assertEquals(AddOn.State.NOT_BOUGHT, robo.getState());
        assertTrue(main.purchaseManager.getOwnedSkus().isEmpty());
        assertFalse(main.vcaManager.addOnStock.contains("robo"));
    }

    @Test
    public void aPaidPurchaseGrantsTheAddOnAndStaysOwnedAfterARestart() {
        // Marks the product as paid, so the purchase below is answered PURCHASED.
        IabHelper.payForTest(robo.getIapId());
        addOnManager.purchaseAddOn(robo);

        assertEquals(PurchaseState.PURCHASED, ((PurchaseStateChangeData) events.get(0)).purchaseState);
        assertEquals(AddOn.State.BOUGHT_NOT_INSTALLED, robo.getState());
        // A second started program reads the same stored state, so ownership survives a restart.
        assertEquals(AddOn.State.BOUGHT_NOT_INSTALLED,
                AddOnShop.startProgram().getAddOnManager().addOnsById.get("robo").getState());
    }

    @Test
    public void installExtractsTheArchiveAndABrokenArchiveEndsInError() throws Exception {
        // The archives must exist at the addresses the store builds before install starts
        // downloading them.
        shop.serveArchives(addOnManager);
        final AddOn junk = addOnManager.addOnsById.get("junk");
        addOnManager.buyAddOn(robo);
        addOnManager.buyAddOn(junk);
        // Buying also fires change events, and clearing the list makes the indices below start at
        // the install.
        changes.clear();

        addOnManager.installAddOn(robo);
        addOnManager.installAddOn(junk);
        // Install finishes outside this thread. waitFor drains the main looper until robo is READY
        // and junk is INSTALL_ERROR, or fails after 20 seconds.
        AddOnShop.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return robo.getState() == AddOn.State.READY && junk.getState() == AddOn.State.INSTALL_ERROR;
            }
        });

        // Only the first three changes are compared, so later changes from the two installs are
        // not checked for order.
        assertEquals(Arrays.asList("robo:PENDING_INSTALL", "junk:PENDING_INSTALL", "robo:DOWNLOADING"),
                changes.subList(0, 3));
        assertEquals(100, robo.getInstallProgress());
        assertTrue(new File(AddOnDownloader.getAddOnsDir(false), "robo_nono/0000.jpg").isFile());
        assertEquals(AddOnDownloader.State.INSTALLED, addOnManager.downloader.getInstallState(robo));
        // The broken archive leaves junk reported as not installed.
        assertEquals(AddOnDownloader.State.NOT_INSTALLED, addOnManager.downloader.getInstallState(junk));
        assertTrue(((AddOnCharacterInfo) main.characterManager.characters.get("robo")).isReady());
    }
}
