/*
 * Runs ESMDemo's main in a separate JVM three times, from one temporary working directory, against
 * a CloudServersStandIn. Without credentials it must exit with 1 and leave a template properties
 * file. With credentials it must query the grid and start the GUI. A rerun must reuse the ESM
 * server that already exists. A second test checks the salary range query on a local space.
 */
package com.mileren.rackspace.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.j_spaces.core.client.SQLQuery;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.openspaces.core.GigaSpace;

import rackspace.CloudServersStandIn;

public class ESMDemoTest {

    @Test
    public void runsFromItsMainAgainstTheStandIns() throws Exception {
        CloudServersStandIn cloud = new CloudServersStandIn("demo", "secret", 0);
        Path dir = Files.createTempDirectory("esm-demo");
        try {
            String output = run(dir, cloud, 1);
            assertTrue(output, output.contains("FileNotFoundException"));
            assertTrue(Files.readString(dir.resolve("rackspace.properties")).contains("MY_RACKSPACE_USERNAME"));

            // Writes the account that the CloudServersStandIn was created with.
            Files.writeString(dir.resolve("rackspace.properties"), "user=demo\napiKey=secret\n");
            output = run(dir, cloud, 0);
            assertTrue(output, output.contains("results -> [1000 ]"));
            assertTrue(output, output.contains("Data [999] message") && !output.contains("Data [1000]"));
            assertTrue(output, output.contains("Done!"));
            String gui = Files.readString(dir.resolve("gs-ui.log"));
            assertTrue(gui, gui.contains("gs-ui.bat with LOOKUPLOCATORS=127.0.0."));

            output = run(dir, cloud, 0);
            assertTrue(output, output.contains("Server gs-esm-manager already exists") && output.contains("Done!"));
        } finally {
            cloud.stop();
        }
    }

    private static String run(Path dir, CloudServersStandIn cloud, int exitCode) throws Exception {
        String classpath = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/lib").getAbsolutePath() + "/*";
        ProcessBuilder demo = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.net=ALL-UNNAMED",
                "-Dcloudservers.endpoint=" + cloud.getEndpoint(), "-cp", classpath, ESMDemo.class.getName());
        // Puts stubs/bin first on the PATH, so programs the demo starts are found there before
        // anywhere else.
        demo.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        File log = dir.resolve("demo.log").toFile();
        // The working directory is the temporary folder, so the demo's relative files land there;
        // stderr is merged into demo.log.
        Process process = demo.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue(process.waitFor(5, TimeUnit.MINUTES));
        String output = Files.readString(log.toPath());
        // The output serves as the assertion message, so a wrong exit code shows what the demo
        // printed.
        assertEquals(output, exitCode, process.exitValue());
        return output;
    }

    @Test
    public void queriesExactlyTheEntriesInTheSalaryRange() {
        GigaSpace space = new GigaSpace();
        for (long i = 0; i < 1000; ++i) {
            space.write(new Data(i, "message" + i, ESMDemo.createInfo(i)));
        }
        // The half-open range keeps salaries 10005 to 10009. The assertions expect those on
        // entries 5 to 9, returned in the order they were written.
        Data[] found = space.readMultiple(new SQLQuery<Data>(Data.class, "info.salary < 10010 and info.salary >= 10005"), Integer.MAX_VALUE);
        assertEquals(5, found.length);
        assertEquals("message5", found[0].getData());
        assertEquals("message9", found[4].getData());
    }
}
