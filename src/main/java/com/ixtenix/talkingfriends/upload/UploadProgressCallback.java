/*
 * Progress feedback for uploads, with the result type fixed to Void so onFinish carries no result
 * value.
 */
package com.ixtenix.talkingfriends.upload;

import com.ixtenix.talkingfriends.task.ProgressTaskFeedback;

public interface UploadProgressCallback extends ProgressTaskFeedback<Void> {

}
