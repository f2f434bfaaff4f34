/*
 * Static file helpers: readFiles walks a directory tree depth first and collects its regular
 * files, while readBytesFromFile loads one whole file.
 */
package com.zalvilor.hotfixagent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class HotfixUtil {

    // Every file below path, paths kept relative; null where path is no directory
    public static List<File> readFiles(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return null;
        }
        List<File> fileList = new ArrayList<>();
        for (File f : files) {
            if (f.isDirectory()) {
                // A subdirectory's files are inserted where that directory appears in the listing,
                // whose order the platform decides.
                fileList.addAll(readFiles(f.getPath()));
            } else {
                fileList.add(f);
            }
        }
        return fileList;
    }

    public static byte[] readBytesFromFile(String filePath) {
        try {
            return Files.readAllBytes(new File(filePath).toPath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
