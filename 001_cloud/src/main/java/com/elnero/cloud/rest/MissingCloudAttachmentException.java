/*
 * Checked exception for a cloud graph attachment that could not be found; it keeps the graph id,
 * attachment number and version for callers, while its message names only the attachment number.
 */
package com.elnero.cloud.rest;

import java.io.IOException;

public class MissingCloudAttachmentException extends IOException {

	private final String graphId;
	private final int attachmentNo;
	private final String version;

	public MissingCloudAttachmentException(String graphId, int attachmentNo, String version, IOException cause) {
		super("Cloud graph attachment not found: " + attachmentNo, cause);
		this.graphId = graphId;
		this.attachmentNo = attachmentNo;
		this.version = version;
	}

	public String getGraphId() {
		return graphId;
	}

	public int getAttachmentNo() {
		return attachmentNo;
	}

	public String getVersion() {
		return version;
	}
}
