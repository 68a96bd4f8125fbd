/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the files of attachments, kept in the user dir under ids it hands out.
 */
package com.paterva.elnero.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class FileStore {

    private static final FileStore DEFAULT = new FileStore();

    public static FileStore getDefault() {
        return DEFAULT;
    }

    /**
     * Keeps the content as &lt;user dir&gt;/filestore/&lt;id&gt;/&lt;file name&gt; under a new id.
     */
    public synchronized int add(InputStream content, String fileName) throws IOException {
        File root = getRoot();
        int id = 1;
        while (new File(root, String.valueOf(id)).exists()) {
            id++;
        }
        File dir = new File(root, String.valueOf(id));
        Files.createDirectories(dir.toPath());
        Files.copy(content, new File(dir, new File(fileName).getName()).toPath());
        return id;
    }

    /**
     * The file of the id, or null when there is none.
     */
    public File get(int id) {
        File[] files = new File(getRoot(), String.valueOf(id)).listFiles();
        return files == null || files.length == 0 ? null : files[0];
    }

    public String getFileName(int id) {
        File file = get(id);
        return file == null ? null : file.getName();
    }

    private File getRoot() {
        return new File(FileUtilities.getUserDir(false), "filestore");
    }
}
