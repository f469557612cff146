/*
 * Checks that FilesUtils.getBytesFromResource prefers a file under the working directory to a
 * context-class-loader resource of the same name. It must fall back to the resource once the file
 * is gone and reject a name found in neither place. getFileFromResource must give the resource's
 * file path.
 */
package com.mileren.rackspace.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class FilesUtilsTest {

    @Test
    public void readsAFileBeforeAResourceOfTheSameName() throws Exception {
        String name = "target/files-utils-test.txt";
        Path resources = Files.createTempDirectory("resources");
        Files.createDirectories(resources.resolve("target"));
        Files.write(resources.resolve(name), "from the classpath".getBytes());
        Files.write(new File(name).toPath(), "from the file".getBytes());
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The context class loader sees only the temporary folder, so the resource can come from
        // nowhere else; finally restores the old loader.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {resources.toUri().toURL()}));
        try {
            assertArrayEquals("from the file".getBytes(), FilesUtils.getBytesFromResource(name));
            Files.delete(new File(name).toPath());
            assertArrayEquals("from the classpath".getBytes(), FilesUtils.getBytesFromResource(name));
            assertEquals(resources.resolve(name).toString(), FilesUtils.getFileFromResource(name));
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesANameFoundNowhere() throws Exception {
        FilesUtils.getBytesFromResource("no/such/resource.txt");
    }
}
