/*
 * Contract for sending one file to a server URL, with progress callbacks and cancellation.
 */
package com.ixtenix.talkingfriends.upload;

import java.io.File;

public interface FileUploader {

	void upload(UploadProgressCallback callback);

	void cancelUpload();

	void setServerUrl(String serverUrl);

	void setFile(File file);

}
