/*
 * Keeps the virtual-currency account and the add-on stock in memory. Each operation becomes an
 * in-memory balance change, a VcaTransaction record, a posted save of account, stock and
 * transaction, and finally a balance-change event; add-on operations also log a tracker event
 * before saving. setEventBus and setStoreInventory must come before afterPropertiesSet, which
 * asserts both. setup must then load or create the account and stock before any operation, since
 * every operation dereferences them. Loading prefers the save-state helper and falls back to a
 * legacy JSON string in the preferences.
 */
package com.ixtenix.talkingfriends.vca;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.ixtenix.funnetworks.tracker.TrackerEventTypes;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.StoreInventory;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.context.InitializingBean;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.task.TaskFeedback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class VcaManager implements InitializingBean {

    private static final String className = VcaManager.class.getName();

    private final Context context;

    /**
     * Created in afterPropertiesSet; every load and save goes through it.
     */
    VcaSaveStateHelper saveStateHelper;

    /**
     * Both stay null until setup runs while the store has a base URL.
     */
    VcaAccount account;
    public AddOnStock addOnStock;

    private EventBus eventBus;

    private StoreInventory storeInventory;

    public VcaManager(Context context) {
        this.context = context;
    }

    @Override
    public void afterPropertiesSet() {
        saveStateHelper = new VcaSaveStateHelper(context);
        Assert.notNull(eventBus, "eventBus must not be null");
        Assert.notNull(storeInventory, "storeInventory must not be null");
    }

    /**
     * Loads only when the store has a base URL and at least one of the two fields is missing, so
     * another call after success does nothing. If only one is missing, both are reloaded,
     * replacing the one already held. A saved value that is missing or unreadable becomes a fresh
     * empty object.
     */
    public void setup() {
        if (storeInventory.hasBaseUrl()
                && (account == null || addOnStock == null)) {
            account = loadAccount();
            if (account == null) {
                account = new VcaAccount();
            }

            addOnStock = loadAddOnStock();
            if (addOnStock == null) {
                addOnStock = new AddOnStock();
            }
        }
    }

    /**
     * Debits the full price of the given add-on without adding it to the stock.
     */
    public void buyConsumableAddOnAtFullPrice(AddOn addOn) {
        // No balance check is made. With balance 100 and price 30, the balance becomes 70 and the
        // transaction records -30 and 70; with price 130 it would become -30.
        int previousBalance = account.getBalance();
        int price = addOn.getPrice();
        account.debit(price);
        VcaTransaction transaction = new VcaTransaction(
                addOn.getId(),
                "addon-p",
                -price, account.getBalance());

        TalkingFriendsApplication.getMainActivity().getEventTracker()
                .logEvent(TrackerEventTypes.addonP,
                        "p2", addOn.getId(),
                        "p3", "" + price,
                        "p4", "" + account.getBalance());
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        fireBalanceChanged(previousBalance);
    }

    /**
     * Debits the full price of the given add-on and adds it to the stock.
     */
    public void buyAddOnAtFullPrice(AddOn addOn) {
        // The debit, the stock change and the transaction all happen before the save is posted, so
        // the save gets the updated account and stock. With balance 100 and price 30, the event
        // then carries 70 and 100.
        int previousBalance = account.getBalance();
        int price = addOn.getPrice();
        account.debit(price);
        addOnStock.add(addOn.getId());
        VcaTransaction transaction = new VcaTransaction(addOn.getId(),
                "addon-p", -price, account.getBalance());

        TalkingFriendsApplication.getMainActivity().getEventTracker()
                .logEvent(TrackerEventTypes.addonP,
                        "p2", addOn.getId(),
                        "p3", "" + price,
                        "p4", "" + account.getBalance());
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        fireBalanceChanged(previousBalance);
    }

    public void sellAddOnAtDiscountPrice(AddOn addOn) {
        int previousBalance = account.getBalance();
        // The credit uses the add-on's return price, not its list price, and the transaction
        // records a positive amount under the addon-r type.
        int price = addOn.calculateReturnPrice();
        account.credit(price);
        addOnStock.remove(addOn.getId());
        VcaTransaction transaction = new VcaTransaction(addOn.getId(),
                "addon-r", price, account.getBalance());

        TalkingFriendsApplication.getMainActivity().getEventTracker()
                .logEvent(TrackerEventTypes.addonR,
                        "p2", addOn.getId(),
                        "p3", "" + price,
                        "p4", "" + account.getBalance());

        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        fireBalanceChanged(previousBalance);
    }

    public void seizeAddOnsAtFullPrice(Collection<AddOn> addOns) {
        // An empty collection saves nothing and fires no event.
        if (!addOns.isEmpty()) {
            // previousBalance is taken once before the loop, so the single event spans the whole
            // batch. With balance 50 and add-ons priced 10 and 20, the transactions record 60 and
            // then 80, and the event carries 80 and 50.
            int previousBalance = account.getBalance();
            List<VcaTransaction> transactions = new ArrayList<VcaTransaction>(addOns.size());
            for (AddOn addOn : addOns) {
                int price = addOn.getPrice();
                account.credit(price);
                addOnStock.remove(addOn.getId());

                VcaTransaction transaction = new VcaTransaction(addOn.getId(),
                        "addon-lf", price, account.getBalance());
                TalkingFriendsApplication.getMainActivity().getEventTracker()
                        .logEvent(TrackerEventTypes.addonLf,
                                "p2", addOn.getId(),
                                "p3", "" + price,
                                "p4", "" + account.getBalance());
                transactions.add(transaction);
            }

            // All transactions go out in one save call after the loop.
            saveStateHelper.postSaveStateChange(account, addOnStock, transactions, null, null);

            fireBalanceChanged(previousBalance);
        }
    }

    public void withdrawAddOnAtFullPrice(AddOn addOn) {
        // Single-item form of seizeAddOnsAtFullPrice, crediting the full list price under the same
        // addon-lf type.
        int previousBalance = account.getBalance();
        int price = addOn.getPrice();
        account.credit(price);
        addOnStock.remove(addOn.getId());

        VcaTransaction transaction = new VcaTransaction(addOn.getId(),
                "addon-lf", price, account.getBalance());
        TalkingFriendsApplication.getMainActivity().getEventTracker()
                .logEvent(TrackerEventTypes.addonLf,
                        "p2", addOn.getId(),
                        "p3", "" + price,
                        "p4", "" + account.getBalance());
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        fireBalanceChanged(previousBalance);
    }

    public void purchasedGoldCoins(String gcId, String receiptData,
                                   PurchaseStateChangeData purchaseData, int amount) {
        Assert.hasText(gcId, "gcId must not be empty");

        // Credits both the balance and totalPurchased, so bought coins count toward the purchase
        // total; gotFreeGoldCoins raises the balance only.
        int previousBalance = account.getBalance();
        account.credit(amount);
        account.purchased(amount);
        VcaTransaction transaction = new VcaTransaction(gcId, "gc", amount, account.getBalance());

        VcaReceipt receipt = null;
        // A receipt is saved only when receiptData contains non-whitespace text; null or blank
        // data saves none.
        if (StringUtils.hasText(receiptData)) {
            receipt = new VcaReceipt(receiptData);
        }
        // The purchase data is passed through as given, whereas the free and adjust paths pass
        // null.
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, receipt, purchaseData);

        fireBalanceChanged(previousBalance);
    }

    public void gotFreeGoldCoins(String gcId, String receiptData, int amount) {
        Assert.hasText(gcId, "gcId must not be empty");

        int previousBalance = account.getBalance();
        account.credit(amount);
        VcaTransaction transaction = new VcaTransaction(gcId, "gc", amount, account.getBalance());

        VcaReceipt receipt = null;
        if (StringUtils.hasText(receiptData)) {
            receipt = new VcaReceipt(receiptData);
        }
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, receipt, null);

        fireBalanceChanged(previousBalance);
    }

    public void adjustGoldCoins(String gcId, int amount) {
        Assert.hasText(gcId, "gcId must not be empty");

        // amount is added as given, so a negative value lowers the balance; no receipt or purchase
        // data is saved.
        int previousBalance = account.getBalance();
        account.credit(amount);
        VcaTransaction transaction = new VcaTransaction(gcId, "gc", amount, account.getBalance());

        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        fireBalanceChanged(previousBalance);
    }

    public void refundedGoldCoins(String gcId, String receiptData,
                                  PurchaseStateChangeData purchaseData, int amount) {
        Assert.hasText(gcId, "gcId must not be empty");

        // Mirrors purchasedGoldCoins: the balance and totalPurchased both drop by amount, and the
        // transaction records -amount. With balance 20 and a refund of 50, the balance becomes
        // -30, since debit has no floor.
        int previousBalance = account.getBalance();
        account.debit(amount);
        account.refunded(amount);

        VcaTransaction transaction = new VcaTransaction(gcId, "gc", -amount, account.getBalance());

        VcaReceipt receipt = null;
        if (StringUtils.hasText(receiptData)) {
            receipt = new VcaReceipt(receiptData);
        }
        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, receipt, purchaseData);

        fireBalanceChanged(previousBalance);
    }

    public void takeAwayFreeGoldCoins(String gcId, int amount) {
        Assert.hasText(gcId, "gcId must not be empty");

        // Lowers only the balance, leaving totalPurchased unchanged.
        int previousBalance = account.getBalance();
        account.debit(amount);
        VcaTransaction transaction = new VcaTransaction(gcId, "gc", -amount, account.getBalance());

        saveStateHelper.postSaveStateChange(account, addOnStock, transaction, null, null);

        fireBalanceChanged(previousBalance);
    }

    private void fireBalanceChanged(int previousBalance) {
        // The event carries the current balance first and the balance before the change second.
        VcaBalanceChangeEvent balanceChangeEvent = new VcaBalanceChangeEvent(
                account.getBalance(), previousBalance);
        // -400: balance changed event id
        eventBus.fireEvent(-400,
                balanceChangeEvent);
    }

    /**
     * Loads the account from the saved state, falling back to the legacy
     * "balanceAndStock" JSON in the preferences.
     */
    private VcaAccount loadAccount() {
        // A null pair means the helper returned no saved account, which triggers the legacy
        // fallback. A non-null pair carries the account and whether it verified.
        Pair<VcaAccount, Boolean> accountPair = saveStateHelper
                .postGetAccount();

        VcaAccount account = null;
        if (accountPair == null) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "prefs", Context.MODE_PRIVATE);
            String balanceJson = preferences.getString("balanceAndStock", null);
            // Without the legacy string there is nothing to read, so null is returned and setup
            // creates an empty account.
            if (balanceJson == null) {
                return null;
            }
            try {
                JSONObject balanceAndStock = new JSONObject(balanceJson);
                // gcBalance, gcTotalPurchased, fbLikeRewarded, newsletterRewarded and pushRewarded
                // are required, so a missing one throws and lands in the catch. The twitter and
                // youtube flags default to false when absent.
                int balance = balanceAndStock.getInt("gcBalance");
                int gcTotalPurchased = balanceAndStock
                        .getInt("gcTotalPurchased");
                boolean fbLikeRewarded = balanceAndStock.getBoolean("fbLikeRewarded");
                boolean newsletterRewarded = balanceAndStock.getBoolean("newsletterRewarded");
                boolean pushRewarded = balanceAndStock.getBoolean("pushRewarded");

                boolean twitterFollowRewarded = false;
                if (balanceAndStock.has("twitterFollowRewarded")) {
                    twitterFollowRewarded = balanceAndStock
                            .getBoolean("twitterFollowRewarded");
                }

                boolean youtubeSubscriberRewarded = false;
                if (balanceAndStock.has("youtubeSubscribeRewarded")) {
                    youtubeSubscriberRewarded = balanceAndStock
                            .getBoolean("youtubeSubscribeRewarded");
                }

                account = new VcaAccount(balance, gcTotalPurchased,
                        fbLikeRewarded, newsletterRewarded, pushRewarded,
                        twitterFollowRewarded, youtubeSubscriberRewarded);
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder(
                        "Cannot unmarshall balance ");
                sb.append(balanceJson);
                // Any parse failure returns null, so setup starts a fresh account instead of
                // failing.
                return null;
            }
        } else {
            account = accountPair.first;
            boolean verified = accountPair.second;
            // An unverified saved account is still used, but a fixed receipt string is posted
            // alongside it.
            if (!verified) {
                postReceipt("UkVDRUlQVEhBU0gyMDI=");
            }
        }
        TalkingFriendsApplication.isInDebugMode();
        return account;
    }

    private AddOnStock loadAddOnStock() {
        // Loads the add-on stock from the saved state, falling back to the
        // legacy "balanceAndStock" JSON in the preferences.
        Pair<AddOnStock, Boolean> addOnStockPair = saveStateHelper
                .postGetAddOnStock();

        AddOnStock addOnStock = null;
        if (addOnStockPair == null) {
            SharedPreferences preferences = context.getSharedPreferences(
                    "prefs", Context.MODE_PRIVATE);
            String balanceAndStockJson = preferences.getString(
                    "balanceAndStock", null);
            if (balanceAndStockJson == null) {
                return null;
            }
            try {
                JSONObject balanceAndStock = new JSONObject(
                        balanceAndStockJson);
                // Reads the addOnStock array from the same legacy JSON that loadAccount reads; any
                // failure returns null and setup creates an empty stock.
                String[] stockEl = RESTClient.getStringArray(balanceAndStock,
                        "addOnStock", false);
                addOnStock = new AddOnStock(stockEl);
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder(
                        "Cannot unmarshall add-on stock ");
                sb.append(balanceAndStockJson);
                return null;
            }
        } else {
            addOnStock = addOnStockPair.first;
            Boolean verified = addOnStockPair.second;
            // Same handling as loadAccount: the unverified stock is kept and the same fixed
            // receipt string is posted.
            if (!verified) {
                postReceipt("UkVDRUlQVEhBU0gyMDI=");
            }
        }

        TalkingFriendsApplication.isInDebugMode();
        return addOnStock;
    }

    public void sendStateToBackend() {
        saveStateHelper.postSendUpdateState();
    }

    public void sendAdjustedStateToBackend(TaskFeedback<Void> feedback) {
        // Posts a save of the current account and stock before requesting the adjusted send, in
        // that order; feedback is handed only to the send.
        saveStateHelper.postSaveState(account, addOnStock);
        saveStateHelper.postSendAdjustedState(feedback);
    }

    public void reportGridHashFailure() {
        // Posts a different fixed receipt string from the one used for unverified loads.
        postReceipt("UkVDRUlQVEhBU0gyMDM=");
    }

    /**
     * Saves a receipt with the given data.
     */
    private void postReceipt(String receiptData) {
        // No id is set; the receipt is built from the data alone.
        VcaReceipt receipt = new VcaReceipt(receiptData);
        saveStateHelper.postSaveReceipt(receipt);
    }

    public final boolean isReady() {
        // True only once setup has set both fields.
        return account != null && addOnStock != null;
    }

    public void setEventBus(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    public void setStoreInventory(StoreInventory storeInventory) {
        this.storeInventory = storeInventory;
    }

}
