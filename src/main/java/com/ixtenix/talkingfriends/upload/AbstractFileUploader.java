/*
 * Holds the server URL and file shared by uploader implementations and rejects null for either;
 * subclasses read the package-private fields in upload.
 */
package com.ixtenix.talkingfriends.upload;

import java.io.File;

import org.springframework.util.Assert;

public abstract class AbstractFileUploader implements FileUploader {

	String serverUrl;
	File file;

	@Override
	public void setServerUrl(String serverUrl) {
		Assert.notNull(serverUrl, "serverUrl must not be null");
		this.serverUrl = serverUrl;
	}

	@Override
	public void setFile(File file) {
		Assert.notNull(file, "file must not be null");
		this.file = file;
	}

}
