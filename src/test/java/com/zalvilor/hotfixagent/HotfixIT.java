/*
 * Integration tests for the hotfix agent. Each test places class files under the working
 * directory's hotfix folder, then checks that doHotfix redefines a loaded class and deletes its
 * file, that a file naming no loaded class stays until cleanHotfix, and that loading the agent at
 * runtime leaves no pending file. The tests share that folder, so leftovers from one test can
 * affect another.
 */
package com.zalvilor.hotfixagent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

// Runs with -javaagent:target/hotfix-agent.jar, in target/
class HotfixIT {

    /**
     * Read once when the class initializes, so it holds what HotfixPremain.instrumentation had at
     * that point.
     */
    final static Instrumentation AT_START = HotfixPremain.instrumentation;

    static File place(String name, byte[] bytes) throws Exception {
        // The path is relative to the working directory, and its getPath is the exact string that
        // doHotfix reports as applied.
        File f = new File("hotfix/com/zalvilor/hotfixagent/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    void premainKeepsInstrumentation() {
        assertTrue(AT_START.isRedefineClassesSupported());
    }

    @Test
    void attachCallsAgentmainWhichDiscardsPending() throws Exception {
        File f = place("Missing.class", new byte[] {1});
        String home = System.getProperty("java.home");
        // jcmd asks this JVM to load the instrument library with the agent jar, and waitFor blocks
        // until jcmd exits; the .so name ties this test to platforms using that library name.
        new ProcessBuilder(home + "/bin/jcmd", "" + ProcessHandle.current().pid(), "JVMTI.agent_load",
                home + "/lib/libinstrument.so", new File("hotfix-agent.jar").getAbsolutePath())
                .start().waitFor();
        assertFalse(f.exists());
    }

    @Test
    void doHotfixRedefinesDeletesAndReports() throws Exception {
        byte[] bytes = getClass().getResourceAsStream("HotfixExample.class").readAllBytes();
        // ISO-8859-1 maps each byte to one char and back, so only the literal changes, and equal
        // lengths keep the class file's length-prefixed string entry valid.
        String swapped = new String(bytes, StandardCharsets.ISO_8859_1).replace("version 1", "version 2");
        File f = place("HotfixExample.class", swapped.getBytes(StandardCharsets.ISO_8859_1));
        // Apart from the agent's class loader, as in a container
        URL[] urls = {new File("test-classes").toURI().toURL()};
        // With a null parent, the class comes only from test-classes, and the assertion below
        // shows that doHotfix also redefines classes held by such a loader.
        Method m = new URLClassLoader(urls, null).loadClass("com.zalvilor.hotfixagent.HotfixExample").getDeclaredMethod("message");
        m.setAccessible(true);
        List<String> applied = new ArrayList<>();
        assertTrue(HotfixPremain.doHotfix(applied));
        assertEquals(List.of(f.getPath()), applied);
        assertEquals("version 2", m.invoke(null));
        assertFalse(f.exists());
    }

    @Test
    void unknownClassStaysUntilCleanedThenNothingPending() throws Exception {
        // A single byte is no class file and names no loaded class, so doHotfix neither applies
        // nor removes it.
        File f = place("Missing.class", new byte[] {1});
        List<String> applied = new ArrayList<>();
        assertTrue(HotfixPremain.doHotfix(applied));
        assertTrue(applied.isEmpty() && f.exists());
        HotfixPremain.cleanHotfix();
        assertFalse(f.exists());
        // Once the folder has been cleaned, false means nothing was pending.
        assertFalse(HotfixPremain.doHotfix(applied));
    }
}
