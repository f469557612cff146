/*
 * Tests Deployer against one CloudServersStandIn that both tests share. Its endpoint is put in the
 * cloudservers.endpoint property before any Deployer exists. One test checks API keys. The other
 * launches an ESM and a GSA machine, finds them by name and by address, and shuts the GSA down.
 */
package com.mileren.rackspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.Socket;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jclouds.rackspace.cloudservers.domain.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openspaces.admin.Admin;
import org.openspaces.admin.AdminFactory;

import rackspace.CloudServersStandIn;

public class DeployerTest {
    private static CloudServersStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = new CloudServersStandIn("tester", "key", 0);
        System.setProperty("cloudservers.endpoint", cloud.getEndpoint());
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Test
    public void connectsOnlyWithTheRightKey() throws Exception {
        Deployer deployer = new Deployer("tester", "key");
        assertNotNull(deployer.getAllServers());
        deployer.destroy();

        // Only the first call is expected to fail, because the constructor stands outside the try.
        // A wrong key must therefore not stop a Deployer being built. fail throws an
        // AssertionError, which the catch of RuntimeException does not swallow.
        Deployer wrongKey = new Deployer("tester", "wrong");
        try {
            wrongKey.getAllServers();
            fail("listed servers with a wrong API key");
        } catch (RuntimeException expected) {
        } finally {
            wrongKey.destroy();
        }
    }

    @Test
    public void launchesFindsAndShutsDownMachines() throws Exception {
        Deployer deployer = new Deployer("tester", "key");
        deployer.setFlavorId(3);
        deployer.setImageId(14);
        final StringBuilder log = new StringBuilder();
        // Collects every message logged for StartESMTask, so the check below can search them for
        // the admin password. The handler is not removed afterwards.
        Logger.getLogger(StartESMTask.class.getName()).addHandler(new Handler() {
            public void publish(LogRecord record) { log.append(record.getMessage()).append('\n'); }
            public void flush() { }
            public void close() { }
        });
        Server esm = deployer.launchESMMachine("test-esm", null);
        assertNotNull(esm);
        assertFalse("the admin password was logged", log.toString().contains(esm.getAdminPass()));
        String esmIP = esm.getAddresses().getPrivateAddresses().iterator().next();
        // Connecting succeeds only if something listens at port 4164 of the new machine, which is
        // the port the Admin in this build polls for machines.
        new Socket(esmIP, 4164).close();

        Server found = deployer.getServer("test-esm");
        assertEquals(Integer.valueOf(3), found.getFlavorId());
        assertEquals(Integer.valueOf(14), found.getImageId());
        assertEquals(esm.getId(), deployer.getServerWithIP(esmIP).getId());
        assertEquals(esm.getId(), deployer.getServerWithIP(esm.getAddresses().getPublicAddresses().iterator().next()).getId());
        assertNull(deployer.getServer("no-such-server"));
        assertNull(deployer.getServerWithIP("127.0.0.254"));

        Admin admin = new AdminFactory().addLocator(esmIP).createAdmin();
        Server gsa = deployer.launchGSAMachine(esmIP, "test-gsa", admin);
        String gsaIP = gsa.getAddresses().getPrivateAddresses().iterator().next();
        // This is checked right after launchGSAMachine returns, with no wait in the test, so the
        // admin must already know the GSA by then.
        assertNotNull(admin.getMachines().getMachineByHostAddress(gsaIP));
        // The two servers are the ESM and the GSA. The count assumes the other test leaves no
        // servers in the shared CloudServersStandIn.
        assertEquals(2, deployer.getAllServers().size());

        assertTrue(deployer.shutdownMachine(gsa.getId()));
        assertNull(deployer.getServer("test-gsa"));
        assertEquals(1, deployer.getAllServers().size());
        admin.close();
        deployer.destroy();
    }
}
