/*
 * Replaces the bytecode of classes that are already loaded with class files placed under the
 * hotfix directory. Both agent entry points store the Instrumentation and delete leftover files. A
 * later doHotfix call maps each file's path to a class name and redefines the matching loaded
 * class. It deletes each file that succeeds.
 */
package com.zalvilor.hotfixagent;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.util.List;

public class HotfixPremain {

    final static String ROOT_PATH = "hotfix";
    /**
     * Set by whichever entry point ran; doHotfix returns false while this is still null.
     */
    static Instrumentation instrumentation;

    public static void premain(String args, Instrumentation inst) {
        HotfixPremain.instrumentation = inst;

        cleanHotfix();
    }

    public static void agentmain(String args, Instrumentation inst) {
        HotfixPremain.instrumentation = inst;

        cleanHotfix();
    }

    public static boolean cleanHotfix() {
        List<File> fileList = HotfixUtil.readFiles(ROOT_PATH);
        if (fileList != null) {
            for (File f : fileList) {
                f.delete();
            }
        }

        return true;
    }

    /**
     * Returns true whenever at least one file was found, even if every reload failed. Applied
     * paths are appended to hotfixFiles, which must be a non-null mutable list.
     */
    public static boolean doHotfix(List<String> hotfixFiles) {
        try {
            if (HotfixPremain.instrumentation == null) {
                return false;
            }

            List<File> fileList = HotfixUtil.readFiles(ROOT_PATH);
            if (fileList != null && fileList.size() > 0) {
                for (File f : fileList) {
                    // A file is deleted only after its class is redefined, so a failed file stays
                    // for a later call.
                    if (reloadClassFile(f.getPath())) {
                        f.delete();
                        System.out.println("hotfix success: " + f.getPath());
                        hotfixFiles.add(f.getPath());
                    } else {
                        System.err.println("hotfix failed: " + f.getPath());
                    }
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean reloadClassFile(String filePath) {
        try {
            byte[] bytes = HotfixUtil.readBytesFromFile(filePath);
            if (bytes == null || bytes.length <= 0) {
                return false;
            }

            String className = getClassName(filePath);
            // The class must already be loaded, by any class loader, because redefinition replaces
            // the bytes of an existing class.
            Class<?> clazz = null;
            // If several loaders hold a class of that name, the last one returned is used.
            for (Class<?> c : HotfixPremain.instrumentation.getAllLoadedClasses()) {
                if (c.getName().equals(className)) {
                    clazz = c;
                }
            }

            if (clazz == null) {
                return false;
            }
            HotfixPremain.instrumentation.redefineClasses(new ClassDefinition(clazz, bytes));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Turns a path below the hotfix directory into a fully qualified class name
    private static String getClassName(String filePath) {
        int index = filePath.indexOf(ROOT_PATH);
        // Example: hotfix/com/foo/Bar.class gives index 0 and substring com/foo/Bar.class. The
        // split keeps com/foo/Bar, which becomes com.foo.Bar.
        filePath = filePath.substring(index + ROOT_PATH.length() + 1);
        filePath = filePath.split("\\.")[0];
        filePath = filePath.replaceAll("/", ".");
        // Backslash separators are mapped the same way as forward slashes.
        filePath = filePath.replaceAll("\\\\", ".");
        return filePath;
    }
}
