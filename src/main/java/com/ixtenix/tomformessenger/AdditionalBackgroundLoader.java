/*
 * Downloads the extra background images named in shared preferences on a worker thread and saves
 * them under the app's animations asset folder. It then passes the names of the fully downloaded
 * backgrounds to BackgroundManager. loadAndSaveAdditionalBackgrounds starts at most one thread and
 * listens for event -2. That event interrupts the thread and switches to waiting for event -1,
 * which starts loading again. The thread reports through a HandlerTaskFeedbackWrapper to an
 * anonymous feedback, which clears worker on every outcome except start and sets loaded only on
 * finish. Partial files let a later run resume each download with an HTTP Range request.
 */
package com.ixtenix.tomformessenger;

import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.StoreInventory;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.task.HandlerTaskFeedbackWrapper;
import com.ixtenix.talkingfriends.task.TaskFeedback;
import com.ixtenix.tomformessenger.gamelogic.background.BackgroundManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

public class AdditionalBackgroundLoader implements EventListener {


    private static final String TAG = AdditionalBackgroundLoader.class.getName();

    private final Main mainActivity;

    private final BackgroundManager backgroundManager;

    /**
     * Becomes true only in onFinish, even when the set is empty. After that, further load calls
     * and -1 events start nothing.
     */
    private boolean loaded = false;

    /**
     * Non-null while a download thread is active, so a second call during a run does not start
     * another thread.
     */
    private Thread worker;

    public AdditionalBackgroundLoader(Main mainActivity, BackgroundManager backgroundManager) {
        this.mainActivity = mainActivity;
        this.backgroundManager = backgroundManager;
    }

    public void loadAndSaveAdditionalBackgrounds() {
        if (!loaded) {
            mainActivity.eventBus.addListener(-2, this);
            if (worker == null) {
                TaskFeedback feedback = new TaskFeedback<Set<String>>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onCancel() {
                        worker = null;
                    }

                    @Override
                    public void onFinish(Set<String> set) {
                        // An empty result is not passed on, yet loaded is still set below, so the
                        // download is not retried.
                        if (!set.isEmpty()) {
                            backgroundManager.addAdditionalBackgrounds(set);
                        }

                        new StringBuilder("Set ").append(set.size()).append(" additional backgrounds");
                        loaded = true;
                        worker = null;
                    }

                    @Override
                    public void onError(Exception e) {
                        worker = null;
                    }
                };
                final HandlerTaskFeedbackWrapper<Set<String>> handlerFeedback = new HandlerTaskFeedbackWrapper(feedback);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        handlerFeedback.onStart();

                        try {
                            Set<String> set = downloadAdditionalBackgrounds();

                            // A run interrupted by event -2 reports onCancel instead of onFinish.
                            // loaded then stays false, and the next -1 event starts a new run.
                            if (Thread.currentThread().isInterrupted()) {
                                handlerFeedback.onCancel();
                            } else {
                                handlerFeedback.onFinish(set);
                            }
                        } catch (Exception e) {
                            // The InterruptedException thrown by the download does not clear the
                            // interrupt flag, so a cancelled run lands here as onCancel, not
                            // onError.
                            if (Thread.currentThread().isInterrupted()) {
                                handlerFeedback.onCancel();
                            } else {
                                handlerFeedback.onError(e);
                            }
                        }
                    }
                };
                worker = new Thread(runnable, getClass().getSimpleName());
                worker.start();
            }
        }
    }

    @Override
    public void onEvent(int i, Object o) {
        // Events -2 and -1 work as a pair. -2 stops the worker and waits for -1, and -1 restarts
        // loading, which waits for -2 again. Any other id throws IllegalArgumentException.
        switch (i) {
            case -2:
                mainActivity.eventBus.removeListener(-2, this);

                if (worker != null) {
                    // interrupt only sets the flag. The download checks it before and between
                    // files, so an HTTP transfer already running carries on until the next check.
                    worker.interrupt();
                }

                mainActivity.eventBus.addListener(-1, this);
                return;

            case -1:
                mainActivity.eventBus.removeListener(-1, this);

                loadAndSaveAdditionalBackgrounds();
                return;

            default:
                throw new IllegalArgumentException("Unknown eventId=" + i);
        }
    }

    private Set<String> downloadAdditionalBackgrounds() throws Exception {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        SharedPreferences preferences = mainActivity.getSharedPreferences("prefs", 0);
        String additionalBackgroundsJson = preferences.getString("additionalBackgrounds", null);

        JSONArray additionalBackgrounds = new JSONArray(additionalBackgroundsJson);

        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        Map<String, Set<String>> names = new HashMap<String, Set<String>>();

        // Groups file names by base name. For example, "sea.jpg" and "sea.png" give sea -> {jpg,
        // png}. A name without a dot makes substring(0, -1) throw, and that entry is logged and
        // skipped.
        for (int i = 0; i < additionalBackgrounds.length(); i++) {
            try {
                String name = additionalBackgrounds.getString(i);
                // The split is at the last dot, so "a.b.png" has the base name "a.b" and the
                // extension "png".
                String baseName = name.substring(0, name.lastIndexOf("."));
                String extension = name.substring(name.lastIndexOf(".") + 1);

                if (!names.containsKey(baseName)) {
                    Set<String> extensionSet = new HashSet<String>();
                    extensionSet.add(extension);
                    names.put(baseName, extensionSet);
                } else {
                    names.get(baseName).add(extension);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }

        StoreInventory storeInventory = mainActivity.getAddOnManager().storeInventory;

        Set<String> backgrounds = new HashSet(names.size());

        for (String backgroundName : names.keySet()) {
            // A background is reported only if every extension at both scales was already complete
            // or was fully downloaded in this run.
            boolean successSoFar = true;
            // Scale 0 uses the folder bg_<name> and scale 1 uses bg_<name>_480, and scale 1 also
            // passes true to buildImageUrl. For the base name sea, the folders are bg_sea and
            // bg_sea_480.
            for (int scale = 0; scale < 2; scale++) {
                Set<String> extentsions = names.get(backgroundName);

                String bgPath = "bg_" + backgroundName + (scale == 1 ? "_480" : "");
                File assetsDirectory = TalkingFriendsApplication.getAssetsDirectoryForContext(mainActivity);
                File animationsDirectory = new File(assetsDirectory, "animations/");

                File folder = new File(animationsDirectory, bgPath);

                for (String extension : extentsions) {

                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    String name = backgroundName + "." + extension;
                    try {
                        // The result with the last argument true names the local file, and the
                        // result with false forms the download URL under baseUrl plus
                        // "background/".
                        String fileName = storeInventory.buildImageUrl(name, scale == 1, true);

                        String extensionName = backgroundName + "." + extension;
                        String name1 = storeInventory.buildImageUrl(extensionName, scale == 1,false);

                        String url = FunNetworks.resolveUrl(storeInventory.baseUrl + "background/" + name1, false);

                        // The .sd file holds the bytes received so far. The empty .sd.sd marker is
                        // created only when a file is complete, and later runs skip any file that
                        // has it.
                        File downloadingFile = new File(folder, fileName + ".sd");
                        File downloadedFile = new File(folder, fileName + ".sd.sd");

                        if (downloadedFile.exists()) {
                            // already downloaded and fully saved
                            continue;
                        }
                        folder.mkdirs();

                        HttpClient httpclient;
                        HttpGet request;
                        HttpResponse response;

                        HttpParams httpParameters = new BasicHttpParams();
                        // Set the timeout in milliseconds until a connection is established.
                        int timeoutConnection = 10000;
                        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                        // Set the default socket timeout (SO_TIMEOUT)
                        // in milliseconds which is the timeout for waiting for data.
                        int timeoutSocket = 10000;
                        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

                        httpclient = new DefaultHttpClient(httpParameters);
                        request = new HttpGet(url);

                        if (downloadingFile.exists()) {
                            // Resumes from the bytes already saved. For example, a 1500-byte .sd
                            // file sends "bytes=1500-".
                            request.addHeader("Range", "bytes=" + downloadingFile.length() + "-");
                        }
                        response = httpclient.execute(request);

                        if (response.getStatusLine().getStatusCode() == 416) { // range not satisfiable == file fully downloaded
                            downloadedFile.createNewFile();
                            // abort frees the connection without reading the error body.
                            request.abort();
                            continue;
                        }

                        // A partial-content reply is appended to the .sd file, and a full reply
                        // replaces it.
                        if (response.getStatusLine().getStatusCode() == 200 ||
                                response.getStatusLine().getStatusCode() == 206) {

                            InputStream httpInputStream = response.getEntity().getContent();
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(httpInputStream, 4096);
                            FileOutputStream fileOutputStream = new FileOutputStream(downloadingFile,
                                    response.getStatusLine().getStatusCode() == 206);
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 4096);

                            try {
                                int read;
                                byte[] buffer = new byte[4096];
                                while ((read = bufferedInputStream.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, read);
                                }
                            } catch (Exception e) {
                                // The request is aborted and the error goes on to the outer catch,
                                // which marks the background as failed. Bytes already written stay
                                // in the .sd file, so the next run resumes from them.
                                request.abort();
                                throw e;
                            } finally {
                                bufferedOutputStream.close();
                                fileOutputStream.close();
                                bufferedInputStream.close();
                                httpInputStream.close();
                            }
                            downloadedFile.createNewFile();
                            continue;
                        }
                        // Any other status, such as 404, marks the background as failed, but its
                        // remaining extensions and scales are still tried.
                        successSoFar = false;
                        request.abort();
                    } catch (Exception e) {
                        // Errors are logged for each file and do not stop other files. The
                        // interrupt check above sits outside this try, so an InterruptedException
                        // ends the whole method.
                        successSoFar = false;
                        e.printStackTrace();
                    }

                }

            }
            if (successSoFar) {
                backgrounds.add(backgroundName);
            }
        }
        return backgrounds;
    }
}
