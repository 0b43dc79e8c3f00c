package com.ixtenix.talkingfriends.vca;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;

import com.ixtenix.funnetworks.FunNetworks;
import com.google.gson.Gson;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.db.DatabaseCallback;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.ixtenix.talkingfriends.vca.db.VcaDatabase;
import com.ixtenix.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.springframework.util.Assert;

public class VcaSaveStateHelper {
    
    // CONSTANTS
    
    static final String TAG = VcaSaveStateHelper.class.getName();
    
    // MEMBERS
    
    final Context              context;
    private final Handler      handler;
    final VcaDatabase          database;
    final DefaultHttpClient    httpClient;
    
    private final Runnable     closeRunnable;
    private Runnable pendingSendRunnable;
    
    // PUBLIC METHODS
    
    public VcaSaveStateHelper(Context context) {
        this.context = context;
        
        Assert.notNull(context, "context must not be null");

        // Create a handler connected to a new thread which will be used to store account data
        
        HandlerThread handlerThread = new HandlerThread("VcaSaveStateHelper", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        this.handler = new Handler(looper);
        
        // Create database
        
        database = new VcaDatabase(context, Util.getDeviceInfo(context, false));
        
        // Create HTTP client
        
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        httpClient = new DefaultHttpClient(params);
        
        // Create closeRunnable
        
        closeRunnable = new Runnable() {
        
            @Override
            public void run() {
                database.close();
            }
        };
    }

    /**
     * Persists current account state and add-ons stock.
     * 
     * @param account the account to persist
     */
    public void postSaveState(final VcaAccount account, final AddOnStock stock) {
        postSaveStateChange(account, stock, (Collection<VcaTransaction>) null, (VcaReceipt) null, (PurchaseStateChangeData) null);
    }
    
    /**
     * Persists current account state, add-ons stock and one transaction.
     * 
     * @param account the account to persist
     * @param newTransaction a transaction to persist
     */
    public void postSaveStateChange(final VcaAccount account, final AddOnStock stock, final VcaTransaction newTransaction, final VcaReceipt newReceipt, final PurchaseStateChangeData processedPurchaseData) {
        Assert.notNull(newTransaction, "newTransaction must not be null");

        postSaveStateChange(account, stock, Collections.singletonList(newTransaction), newReceipt, processedPurchaseData);
    }
    
    /**
     * Persists current account state, add-ons stock and several transactions.
     * 
     * @param account the account to persist
     * @param newTransactions transactions to persist (can be null or empty)
     * @param processedPurchaseData the item purchase to add/update in the processed table (can be null)
     */
    public void postSaveStateChange(final VcaAccount account, final AddOnStock stock, final Collection<VcaTransaction> newTransactions, final VcaReceipt newReceipt, final PurchaseStateChangeData processedPurchaseData) {
        handler.removeCallbacks(closeRunnable);
        
        // Copy account and stock, as they are read later on the handler thread
        
        final VcaAccount accountCopy = new VcaAccount(account);
        final AddOnStock stockCopy = new AddOnStock(stock);
        
        Runnable persistAndUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // Save the current account in account table
                
                database.execute(new DatabaseCallback() {
                    
                    @Override
                    public Object execute(SQLiteDatabase db) {
                        // Save account and stock
                        
                        database.stateTable.putAccount(db, accountCopy);
                        database.stateTable.putStock(db, stockCopy);
                        
                        if (newTransactions != null) {
                            // Save current transactions in transaction table
                            
                            for (VcaTransaction newTransaction: newTransactions) {
                                database.transactionTable.add(db, newTransaction);
                            }
                        }
                        
                        if (newReceipt != null) {
                            // Save receipt
                            
                            database.receiptTable.add(db, newReceipt);
                        }
                        
                        if (processedPurchaseData != null) {
                            // Save PurchaseStateChangeData in processed purchase table
                            
                            database.processedPurchaseTable.addOrUpdate(db, processedPurchaseData.purchaseId, processedPurchaseData.purchaseState);
                        }
                        
                        return null;
                    }
                    
                });
                
                // Close the connection after certain time of inactivity
                
                handler.postDelayed(closeRunnable, 60000);
            }
        };
        
        // Post message to persist account
        
        handler.post(persistAndUpdateRunnable);
    }
    
    /**
     * Persists a receipt block.
     * 
     * @param newReceipt the receipt to persist
     */
    public void postSaveReceipt(final VcaReceipt newReceipt) {
        handler.removeCallbacks(closeRunnable);
        
        Runnable getRunnable = new Runnable() {
        
            @Override
            public void run() {

                // Save receipt in receipt table
                
                database.execute(new DatabaseCallback() {
                    
                    @Override
                    public Object execute(SQLiteDatabase db) {
                        database.receiptTable.add(db, newReceipt);
                        
                        return null;
                    }
                    
                });
                
                // Close the connection after certain time of inactivity
                
                handler.postDelayed(closeRunnable, 60000);
            }
        
        };
        
        // Post message to persist receipt
        
        handler.post(getRunnable);
    }
    
    /**
     * Reads the saved account with its hash check.
     *
     * @return the account and whether its hash holds, or null if none is saved
     */
    public Pair<VcaAccount, Boolean> postGetAccount() {
        return (Pair<VcaAccount, Boolean>) database.execute(new VcaSaveStateHelper$7(this, true));
    }

    /**
     * Reads the saved add-on stock with its hash check.
     *
     * @return the stock and whether its hash holds, or null if none is saved
     */
    public Pair<AddOnStock, Boolean> postGetAddOnStock() {
        return (Pair<AddOnStock, Boolean>) database.execute(new VcaSaveStateHelper$8(this, true));
    }

    /**
     * Sends current account state to server in adjusted save mode.
     * 
     * @param feedback called upon different network transaction events
     */
    public void postSendAdjustedState(TaskFeedback<Void> feedback) {
        final TaskFeedback feedbackWrapper = new HandlerTaskFeedbackWrapper(feedback);
        
        handler.removeCallbacks(closeRunnable);
        
        // Post runnable to send
        
        Runnable sendRunnable = new Runnable() {
        
            @Override
            public void run() {
                // Send saved state
                
                feedbackWrapper.onStart();
                
                try {
                    if (saveState(false, VcaSaveStateData.SaveMode.ADJUSTED)) {
                        feedbackWrapper.onFinish(null);
                    }
                    else {
                        feedbackWrapper.onCancel();
                    }
                }
                catch (VcaSaveStateSendException e) {
                    feedbackWrapper.onError(e);
                }
                
                // Close the connection after certain time of inactivity
                
                handler.postDelayed(closeRunnable, 60000);
            }
        
        };
        
        // Post send message
        
        handler.post(sendRunnable);
    }
    
    /**
     * Sends current account state to server in update save mode, only if there are saved transactions or receipts.
     * A previously posted update send that has not run yet is cancelled.
     */
    public void postSendUpdateState() {
        handler.removeCallbacks(closeRunnable);
        
        if (pendingSendRunnable != null) {
            handler.removeCallbacks(pendingSendRunnable);
        }
        
        // Post runnable to send
        
        pendingSendRunnable = new Runnable() {
        
            @Override
            public void run() {
                // Send saved state
                
                try {
                    saveState(true, VcaSaveStateData.SaveMode.UPDATE);
                }
                catch (VcaSaveStateSendException e) {
                    ;
                }
                
                // Close the connection after certain time of inactivity
                
                handler.postDelayed(closeRunnable, 60000);
            }
        
        };
        
        // Post send message
        
        handler.post(pendingSendRunnable);
    }
    
    //
    // PRIVATE METHODS
    //
    
    private boolean saveState(final boolean onlyIfChanged, final VcaSaveStateData.SaveMode mode) throws VcaSaveStateSendException {
        return ((Boolean) database.execute(new DatabaseCallback() {
            
            @Override
            public Object execute(SQLiteDatabase db) {
                // Restore saved account from database
                
                VcaAccount account;
                
                Pair accountState = database.stateTable.getAccount(db, false);
                
                if (accountState == null) {
                    // No account was ever saved

                    return false;
                }
                else {
                    account = (VcaAccount) accountState.first;
                }
                
                Pair stockState = database.stateTable.getStock(db, false);
                
                AddOnStock stock = null;
                
                if (stockState != null) {
                    stock = (AddOnStock) stockState.first;
                }
                
                // Restore saved transaction list from database
                
                List<VcaTransaction> transactions = database.transactionTable.getAll(db);
                
                // Restore saved receipt block list from database
                
                List<VcaReceipt> receipts = database.receiptTable.getAll(db);
                
                // Save state
                
                int currentBalance = account.getBalance();
                int currentTotalPurchased = account.getTotalPurchased();
                boolean currentFacebookLikeRewarded = account.isFacebookLikeRewarded();
                boolean currentNewsletterRewarded = account.isNewsletterRewarded();
                boolean currentPushRewarded = account.isPushRewarded();
                boolean currentTwitterFollowRewarded = account.isTwitterFollowRewarded();
                boolean currentYouTubeSubscribeRewarded = account.isYouTubeSubscribeRewarded();
                
                if (!onlyIfChanged || transactions != null || receipts != null) {
                    if (transactions != null) {
                        // Clear transaction table
                        
                        database.transactionTable.deleteAll(db);
                    }

                    List<Object> receiptData = null;
                    
                    if (receipts != null) {
                        // Build list of receipts
                        
                        receiptData = new ArrayList<Object>(receipts.size());

                        for (VcaReceipt receipt: receipts) {
                            receiptData.add(receipt.receiptData);
                        }

                        // Clear receipt table
                        
                        database.receiptTable.deleteAll(db);
                    }

                    try {
                        sendSaveState(context, currentBalance, currentTotalPurchased, currentPushRewarded, currentNewsletterRewarded,
                                currentFacebookLikeRewarded, currentTwitterFollowRewarded, currentYouTubeSubscribeRewarded, transactions, stock, receiptData, mode);
                    }
                    catch (Exception e) {
                        throw new VcaSaveStateSendException(e);
                    }
                    
                    return true;
                }
                else {
                    // No changes to send
                    
                    return false;
                }
            }
            
        })).booleanValue();
    }
    
    private void sendSaveState(Context context, int balance, int totalPurchased, boolean pushRewarded, boolean newsletterRewarded, boolean facebookLikeRewarded, boolean twitterFollowRewarded, boolean youTubeSubscribedRewarded, Collection<VcaTransaction> newTransactions, Collection addOnStock, Collection receipts, VcaSaveStateData.SaveMode mode) throws Exception {
        // Get platform name
        
        String platform = "Android";
        
        if (FunNetworks.getGridUrlPrefix().endsWith("-devel")) {
            platform += "-devel";
        }
        
        // Get package name
        
        String packageName = context.getPackageName();
        
        // Get device identifier
        
        String udid = Util.getDeviceIdentifier(context);
        
        // Get timestamp
        
        long timestamp = System.currentTimeMillis();
        
        // Convert account state to JSON
        
        VcaSaveStateData vcaSaveState = new VcaSaveStateData(addOnStock, receipts, newTransactions);
        String vcaSaveStateJson = new Gson().toJson(vcaSaveState);
        
        // Calculate signature (the Facebook like flag is not part of it)
        
        StringBuilder sigStringBuilder = new StringBuilder();
        sigStringBuilder.append(platform).append(packageName).append(udid).append(timestamp).append(balance).append(totalPurchased).append(pushRewarded).append(newsletterRewarded).append(twitterFollowRewarded).append(youTubeSubscribedRewarded).append(mode.toString()).append(vcaSaveStateJson);
        sigStringBuilder.append("SIGNATURE_SALT");
        
        String sig = com.ixtenix.funnetworks.util.Util.hash(sigStringBuilder.toString());
        
        // Create URL
        
        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(FunNetworks.resolveUrl("http://apps.example/rest/talkingFriends/v1/vca/save-state-v2/", FunNetworks.isApps2(context)));
        urlBuilder.append(platform).append("/").append(packageName);
        
        if (FunNetworks.isUseUid()) {
            urlBuilder.append("/?uid=");
        }
        else {
            urlBuilder.append("/?udid=");
        }
        
        urlBuilder.append(udid);
        urlBuilder.append("&timestamp=");
        urlBuilder.append(timestamp);
        urlBuilder.append("&gcBalance=");
        urlBuilder.append(balance);
        urlBuilder.append("&gcTotalPurchased=");
        urlBuilder.append(totalPurchased);
        urlBuilder.append("&pushRewarded=");
        urlBuilder.append(pushRewarded);
        urlBuilder.append("&newsletterRewarded=");
        urlBuilder.append(newsletterRewarded);
        urlBuilder.append("&fbLikeRewarded=");
        urlBuilder.append(facebookLikeRewarded);
        urlBuilder.append("&twitterFollowRewarded=");
        urlBuilder.append(twitterFollowRewarded);
        urlBuilder.append("&youtubeSubscribeRewarded=");
        urlBuilder.append(youTubeSubscribedRewarded);
        urlBuilder.append("&saveMode=");
        urlBuilder.append(mode.name());
        urlBuilder.append("&sig=");
        urlBuilder.append(sig);
        
        String saveStateUrl = urlBuilder.toString();
        
        // Send HTTP POST request
        
        HttpPost request = new HttpPost(saveStateUrl);
        request.setEntity(new StringEntity(vcaSaveStateJson, "UTF-8"));
        request.setHeader("Accept-Encoding", "gzip");
        request.setHeader("User-Agent", FunNetworks.getUserAgent() + " gzip");
        
        HttpResponse response = httpClient.execute(request);
        
        try {
            // Check response code
            
            int responseCode = response.getStatusLine().getStatusCode();
            
            if (responseCode != 200) {
                throw new Exception("Error in response: code=" + responseCode + ", msg=" + response.getStatusLine().getReasonPhrase());
            }
        }
        finally {
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
        }
    }
}
