package com.ixtenix.talkingfriends.net;

import android.content.Context;
import android.os.Handler;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.StoreInventory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs add-ons one at a time on a background thread: downloads the archive from
 * {@link StoreInventory#buildAnimationUrl}, extracts it into {@link #getAddOnsDir} (as
 * "folder/addOnId/file" entries) and writes the marker file named like the archive. The listener
 * is called on the thread that created this downloader (the event bus thread).
 */
public class AddOnDownloader {

    public enum State {
        INSTALLED, INSTALLED_BUT_UPDATABLE, NOT_INSTALLED
    }

    /**
     * The image size the archives are fetched for; it is part of the archive and marker names.
     */
    public static class VersionInfo {
        public final int version;

        VersionInfo(int version) {
            this.version = version;
        }
    }

    public final VersionInfo versionInfo;

    /**
     * Folders of the add-ons dir whose files several add-ons share; deleting an add-on leaves them.
     */
    public final Collection<String> sharedFolderNames = new HashSet<String>();

    private final Context context;
    private final StoreInventory storeInventory;
    private final Handler handler = new Handler();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * @param storeInventory set up already, as its image size is read here
     */
    public AddOnDownloader(Context context, StoreInventory storeInventory) {
        this.context = context;
        this.storeInventory = storeInventory;
        versionInfo = new VersionInfo(storeInventory.imageSize);
    }

    /**
     * Add-ons with and without voice options are both kept with the animations.
     */
    public static File getAddOnsDir(boolean voptMissing) {
        return new File(TalkingFriendsApplication.getAssetsDirectory(), "animations");
    }

    /**
     * @param extension archive extension, or null for the add-on's own
     */
    public File getMarkerFile(AddOn addOn, String extension) {
        return new File(getAddOnsDir(addOn.getVopt() == null), addOn.getId() + "." + versionInfo.version + ".a."
                + (extension != null ? extension : addOn.getAnimationUrls()));
    }

    /**
     * @return the version of an install of these archives, or 0 when there is none
     */
    public int getInstalledVersion(AddOn addOn, String animationUrls) {
        Pattern pattern = Pattern.compile(Pattern.quote(addOn.getId()) + "\\.(\\d+)\\.a\\." + Pattern.quote(animationUrls));
        String[] names = getAddOnsDir(addOn.getVopt() == null).list();
        for (String name : names != null ? names : new String[0]) {
            Matcher matcher = pattern.matcher(name);
            if (matcher.matches()) {
                return Integer.parseInt(matcher.group(1));
            }
        }
        return 0;
    }

    /**
     * Installed when the marker of the current archive exists; updatable when only the marker of
     * another archive of this add-on does.
     */
    public State getInstallState(AddOn addOn) {
        if (getMarkerFile(addOn, null).exists()) {
            return State.INSTALLED;
        }
        return !findMarkers(addOn).isEmpty() ? State.INSTALLED_BUT_UPDATABLE : State.NOT_INSTALLED;
    }

    private List<File> findMarkers(AddOn addOn) {
        Pattern pattern = Pattern.compile(Pattern.quote(addOn.getId()) + "\\.\\d+\\.a\\..*");
        File[] markers = getAddOnsDir(addOn.getVopt() == null).listFiles();
        List<File> found = new ArrayList<File>();
        for (File marker : markers != null ? markers : new File[0]) {
            if (marker.isFile() && pattern.matcher(marker.getName()).matches()) {
                found.add(marker);
            }
        }
        return found;
    }

    public void enqueue(AddOnDownloaderQueueItem item) {
        executor.execute(item);
    }

    /**
     * Runs on the download thread.
     */
    void install(final AddOnDownloaderQueueItem item) {
        handler.post(new Runnable() {
            public void run() {
                item.listener.onStarted();
            }
        });
        File archive = new File(context.getCacheDir(), item.addOn.getId() + ".download");
        try {
            download(item, archive);
            extract(item, archive);
            for (File marker : findMarkers(item.addOn)) {
                marker.delete();
            }
            if (!getMarkerFile(item.addOn, null).createNewFile()) {
                throw new IOException("Cannot write marker of " + item.addOn.getId());
            }
            handler.post(new Runnable() {
                public void run() {
                    item.listener.onFinished();
                }
            });
        } catch (final Exception e) {
            handler.post(new Runnable() {
                public void run() {
                    item.listener.onError(e);
                }
            });
        } finally {
            archive.delete();
        }
    }

    private void download(AddOnDownloaderQueueItem item, File archive) throws IOException {
        URL url = new URL(FunNetworks.resolveUrl(storeInventory.buildAnimationUrl(item.addOn, null), false));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Cannot download " + url + ": " + connection.getResponseCode());
            }
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(archive);
            try {
                copy(item, in, out, length, 0, false);
            } finally {
                out.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void extract(AddOnDownloaderQueueItem item, File archive) throws IOException {
        File dir = getAddOnsDir(item.addOn.getVopt() == null);
        dir.mkdirs();
        ZipFile zip = new ZipFile(archive);
        try {
            long total = 0;
            for (ZipEntry entry : Collections.list(zip.entries())) {
                total += Math.max(entry.getSize(), 0);
            }
            long done = 0;
            for (ZipEntry entry : Collections.list(zip.entries())) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid archive entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(file);
                try {
                    done = copy(item, in, out, total, done, true);
                } finally {
                    in.close();
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Copies and reports the percent of total reached, when it changes.
     *
     * @return the bytes done so far
     */
    private long copy(final AddOnDownloaderQueueItem item, InputStream in, OutputStream out, long total, long done,
            final boolean extracting) throws IOException {
        byte[] buffer = new byte[8192];
        int lastProgress = total > 0 ? (int) (done * 100 / total) : 0;
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
            done += n;
            final int progress = total > 0 ? (int) (done * 100 / total) : 0;
            if (progress != lastProgress) {
                lastProgress = progress;
                handler.post(new Runnable() {
                    public void run() {
                        item.listener.onProgressChange(progress, extracting);
                    }
                });
            }
        }
        return done;
    }
}
