/*
 * Uploads the recorded movie file to YouTube in two steps on a worker thread. First, a JSON
 * metadata request opens a resumable session, whose Location header gives the target URL; then the
 * file is PUT to that URL with progress reporting. The worker never touches the UI directly: it
 * posts numbered messages to a Handler subclass built in uploadVideo, which drives the
 * ProgressUpdateInterface, shows errors and installs the after-upload view. The handler, the
 * cancelled flag and one YouTube instance are static and shared, and each uploadVideo call
 * replaces the handler and resets the flag.
 */
package com.ixtenix.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.AddOnManager;
import com.ixtenix.talkingfriends.gui.view.recordermenu.RecorderMenuAfterUploadView;
import com.ixtenix.talkingfriends.gui.view.recordermenu.RecorderMenuView;
import com.ixtenix.talkingfriends.util.ProgressUpdateInterface;
import com.ixtenix.util.ProgressCallback;
import com.ixtenix.util.ProgressFileEntity;
import com.ixtenix.util.Util;
import com.ixtenix.youtube.YouTube;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class YouTubeLogin    {

    public static final String TAG = YouTubeLogin.class.getName();
    /**
     * Replaced on every uploadVideo call; the worker thread and the progress callback post to
     * whichever handler is current.
     */
    private static Handler uploadHandler;

    /**
     * Volatile because quitUpload writes it on one thread while the worker thread and the handler
     * read it.
     */
    private static volatile boolean cancelled=false;

    /**
     * One instance is reused for every upload; each upload sets its uploadCancelled and
     * uploadEntity, and quitUpload calls cancelUpload on it.
     */
    private static YouTube youTube = new YouTube();

    /**
     * Once the flag is set, handleMessage drops every later message, so neither an error alert nor
     * onFinish runs for an upload that was quit.
     */
    public static void quitUpload(){
        cancelled = true;
        youTube.cancelUpload();
    }

    public static void uploadVideo( final RecorderMenuView menuView,
                                    final String youTubeAccessToken,
                                    final String videoTitle,
                                    final String videoDescription,
                                    final ProgressUpdateInterface progressUpdate
    ) {
        final Activity activity = menuView.activity;
        // Cleared here so that a quit from an earlier upload does not silence this one.
        cancelled = false;


        // Built on the calling thread, so handleMessage runs on that thread's Looper. The codes
        // are: 2 start, 1 or 4 progress, 3 error, 5 done, and 7 or 14 for the maximum.
        class UploadingHandler extends Handler {

            private Thread uploadThread;

            /**
             * Ensures that only the first of error or done calls onError or onFinish; the
             * synchronized blocks guard it.
             */
            private boolean finished = false;

            /**
             * Divisor that turns a transferred amount into a percentage; it is set by code 7 or
             * 14.
             */
            private double maxProgress = 0;

            @Override
            public void handleMessage(Message msg) {

                // After a quit, all messages are ignored, including done and error.
                if (cancelled) return;

                switch (msg.what) {


                    case 2: {   //uploading started
                        progressUpdate.onStart();
                    }
                    break;

                    case 3: {   //upload error
                        synchronized (this) {
                            if (!finished) {
                                finished = true;
                                Util.showNeutralAlertWindow(activity, (String)msg.obj);
                                progressUpdate.onError();
                            }
                        }

                    }
                    break;

                    case 4: {
                        // The payload is the Float boxed by YouTubeProgressCallback.done; for
                        // example, 2500000 bytes of a 10000000 maximum gives 25.0.
                        progressUpdate.updateProgress( (((Float)msg.obj)*100.0)/maxProgress);
                    }
                    break;

                    case 1: {
                        progressUpdate.updateProgress(((Float)msg.obj*100.0)/maxProgress);
                    }
                    break;

                    case 5: { //uploading done

                        // Logged every time a code 5 arrives, before the finished check.
                        Analytics.logEvent("ShareMenuCompleted", new Object[]{"video", "youtube"});

                        synchronized (this) {
                            if (!finished) {

                                finished = true;

                                String videoId = (String)msg.obj;

                                String watchUrl = buildWatchUrl( videoId );

                                RecorderMenuAfterUploadView afterUploadView = new RecorderMenuAfterUploadView(menuView, videoTitle, videoDescription, videoId, watchUrl );

                                menuView.setAfterUploadView( afterUploadView );

                                progressUpdate.onFinish();
                            }
                        }

                        // Runs outside the finished guard, so the dialog opens on each done
                        // message.
                        TalkingFriendsApplication.getMainActivity().openDialog( -26 );

                        break;
                    }

                    case 7: { //maximum progress reported by the upload entity

                        // The Float comes from the upload entity's setMax. Only the divisor is
                        // stored here, and the progress UI's maximum is left alone.
                        maxProgress = (Float)msg.obj;
                        break;
                    }

                    case 14: { //maximum progress set externally

                        // Expects an Integer payload, unlike code 7's Float, and also passes the
                        // new maximum on to the progress UI.
                        maxProgress = (Integer)msg.obj;

                        progressUpdate.setProgressMax( maxProgress );

                        break;
                    }

                }

            }

        }

        uploadHandler = new UploadingHandler();

        // Turns the file entity's progress callbacks into messages 4 and 7 on the handler.
        final YouTubeProgressCallback youTubeProgressCallback = new YouTubeProgressCallback(uploadHandler);

        final Thread uploadThread = new Thread() {

            @Override
            public final void run() {

                // Posted first so that onStart reaches the UI before any progress or result.
                uploadHandler.sendMessage(uploadHandler.obtainMessage(2));

                try {

                    String moviePath = TalkingFriendsApplication.getMovieFile().getAbsolutePath();

                    String fmostVideoTags = TalkingFriendsApplication.seoKeywords;

                    StringBuilder addOnDescription = new StringBuilder();
                    StringBuilder addOnId = new StringBuilder();

                    String addOnIDs, addOnDescriptions;

                    // Enabled addOns
                    AddOnManager addOnManager = TalkingFriendsApplication.getMainActivity().getAddOnManager();
                    // Joins the enabled add-ons into a comma list of ids and a comma-space list of
                    // descriptions, then trims the trailing separator. For example, ids a and b
                    // become "a,b," and then "a,b". A null manager, a null list or an empty list
                    // all leave both strings empty.
                    if ( addOnManager != null ) {
                        List<AddOn> enabledAddOns = addOnManager.getEnabledAddOns();

                        if( enabledAddOns != null ){
                            if( !enabledAddOns.isEmpty() ){
                                for( AddOn addOn: enabledAddOns ){
                                    addOnId.append( addOn.getId() ).append( "," );
                                    addOnDescription.append( addOn.getDescription() ).append( ", " );
                                }

                                addOnIDs = addOnId.substring( 0, addOnId.length()-1 );
                                addOnDescriptions = addOnDescription.substring(0, addOnDescription.length()-2);
                            } else{
                                addOnIDs = "";
                                addOnDescriptions="";
                            }
                        } else {
                            addOnIDs = "";
                            addOnDescriptions="";
                        }
                    } else {
                        addOnIDs = "";
                        addOnDescriptions="";
                    }

                    // build seo tags
                    String videoTags = (addOnDescriptions.equals("") ? fmostVideoTags: fmostVideoTags + ", " + addOnDescriptions );

                    //create json object for YouTube, without actual content
                    JSONObject snippetObject = new JSONObject();
                    snippetObject.put("title", videoTitle);
                    // Newlines are replaced with spaces, so the description is sent as a single
                    // line.
                    snippetObject.put("description", videoDescription.replace("\n", " ") );
                    // The tags are split on ", ", so each add-on description, and each part of the
                    // SEO keywords separated that way, becomes its own tag.
                    snippetObject.put( "tags", new JSONArray( Arrays.asList(videoTags.split(", ")) ) );
                    snippetObject.put("category", "Entertainment");


                    JSONObject statusObject = new JSONObject();
                    statusObject.put("privacyStatus", "public");
                    statusObject.put("embeddable", true);
                    statusObject.put("license", "youtube");

                    JSONObject youtubeBaseObject = new JSONObject();
                    youtubeBaseObject.put("snippet", snippetObject);
                    youtubeBaseObject.put("status", statusObject);

                    String youTubeContent = youtubeBaseObject.toString();

                    Map<String, String> headers = new TreeMap<String, String>();

                    headers.put("Authorization", "Bearer " + youTubeAccessToken);
                    headers.put("Content-Type", "application/json; charset=UTF-8");
                    // Declares the size of the file that the later PUT will send; it is read from
                    // the file at this point.
                    headers.put("X-Upload-Content-Length",  "" + new File(moviePath).length() );
                    headers.put("x-upload-content-type", "video/mp4");

                    // This request carries only the metadata. With uploadType=resumable, the reply
                    // carries the session URL in its Location header instead of creating the video
                    // content.
                    HttpResponse videoUploadResp = RESTClient.executeRequest(FunNetworks.resolveUrl("https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&part=snippet,status,contentDetails", false)
                            , youTubeContent, false, FunNetworks.getUserAgent(), new StringBuilder(), headers);


                    Header location = videoUploadResp.getFirstHeader("Location");

                    // Without a session URL nothing is thrown; the failure is reported directly as
                    // code 3.
                    if( location == null ) {
                        uploadHandler.sendMessage(uploadHandler.obtainMessage(3, activity.getString(R.string.yt_upload_failed)));
                    } else {

                        String postUrl = location.getValue();

                        // upload the movie itself to the resumable session URL
                        youTube.uploadCancelled = cancelled;

                        // A fresh client is created for each upload; the finally block below shuts
                        // down its connection manager whether the PUT succeeds or throws.
                        HttpClient httpClient = new DefaultHttpClient();
                        // Forces HTTP/1.1 for the upload PUT.
                        httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                        try {

                        HttpPut httpPut = new HttpPut(postUrl);

                        File movieFile = new File(moviePath);
                        youTube.uploadEntity = new ProgressFileEntity(movieFile, "video/mp4", youTubeProgressCallback);

                        // A quit that happened before this point, copied into uploadCancelled
                        // above, aborts before any bytes are sent; the outer catch swallows the
                        // exception quietly.
                        if (youTube.uploadCancelled) {
                            throw new ProgressFileEntity.UploadCancelledException();
                        }

                        httpPut.setEntity(youTube.uploadEntity);
                        httpPut.setHeader("Authorization", "Bearer " + youTubeAccessToken);

                        // The body of the PUT response is JSON describing the created video, and
                        // its "id" field is the video id.
                        String response = YouTube.readResponse(httpClient.execute(httpPut).getEntity().getContent());

                        JSONObject result = new JSONObject(response);

                        final String videoId = result.getString("id");

                        String watchUrl = buildWatchUrl(videoId);

                        // Records the upload together with the add-on ids, the watch URL and the
                        // raw response before the handler is told it is done.
                        TalkingFriendsApplication.videoUploadRegister(activity, "YouTube",  addOnIDs,  watchUrl,  response);

                        uploadHandler.sendMessage(uploadHandler.obtainMessage(5, videoId)); //finished
                        } finally {
                            httpClient.getConnectionManager().shutdown();
                        }
                    }


                }
                catch (ProgressFileEntity.UploadCancelledException e) {

                }
                catch (Exception e) {
                    // Any other failure, including a JSON parse error or a missing "id", becomes
                    // the same generic failure message via code 3.
                    uploadHandler.sendMessage(uploadHandler.obtainMessage(3, activity.getString(R.string.yt_upload_failed)));
                }


            }
        };


        ((UploadingHandler)uploadHandler).uploadThread = uploadThread;

        // Started only after the handler exists and the thread is attached to it, so the first
        // message always has a receiver.
        uploadThread.start();
    }


    public static String buildWatchUrl(final String videoId) {
        return "http://www.youtube.com/watch?v=" + videoId;
    }

    /**
     * Forwards the progress callbacks to the handler: done becomes code 4 and setMax becomes code
     * 7, each with the float boxed as the message object.
     */
    static class YouTubeProgressCallback implements ProgressCallback {

        private Handler handler;

        public YouTubeProgressCallback(Handler handler) {
            this.handler=handler;
        }

        @Override
        public void done(float byteTransmitted) {
            handler.sendMessage(handler.obtainMessage(4, byteTransmitted));
        }

        @Override
        public void setMax(float max) {
            handler.sendMessage(handler.obtainMessage(7, max));
        }

    }

}
