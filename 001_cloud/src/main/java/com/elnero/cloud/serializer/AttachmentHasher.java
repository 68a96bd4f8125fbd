/*
 * Computes a lowercase hex MD5 digest of an attachment's file. The file is found through the
 * default FileStore by the attachment's id, then streamed through the digest.
 */
package com.elnero.cloud.serializer;

import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.util.FileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class AttachmentHasher {

	private AttachmentHasher() {
	}

	public static String md5(Attachment attachment) throws IOException {
		return md5(resolveFile(attachment));
	}

	public static String md5(File file) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			// Reads in 8192-byte chunks so large files are hashed without loading them whole.
			try (FileInputStream fis = new FileInputStream(file)) {
				byte[] dataBytes = new byte[8192];
				int nread;
				while ((nread = fis.read(dataBytes)) != -1) {
					md.update(dataBytes, 0, nread);
				}
			}
			byte[] mdbytes = md.digest();

			//convert the digest bytes to hex format
			StringBuilder sb = new StringBuilder();
			for (byte b : mdbytes) {
				// The %02x format keeps leading zeros, so each byte gives two characters and a
				// 16-byte digest gives a 32-character string.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			// Wraps a missing MD5 provider so callers only deal with IOException.
			throw new IOException(ex);
		}
	}

	public static File resolveFile(Attachment attachment) throws IOException {
		File file = FileStore.getDefault().get(attachment.getId());
		// A null lookup and a stale path that no longer exists both give the same
		// FileNotFoundException.
		if (file == null || !file.exists()) {
			throw new FileNotFoundException("Attachment file not found in the file store: " + attachment.getId());
		}
		return file;
	}
}
