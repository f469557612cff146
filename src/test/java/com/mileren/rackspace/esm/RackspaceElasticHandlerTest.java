/*
 * Drives RackspaceElasticHandler the way the ESM does, against a CloudServersStandIn started for
 * this test alone. It deploys a data grid with the handler configured by properties and finds the
 * GSA server the handler launches by its prefixed name. The handler must then ignore machines it
 * did not launch and the undeploy of other grids. Once its own grid is undeployed, it must shut
 * its servers down and refuse further work.
 */
package com.mileren.rackspace.esm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mileren.rackspace.Deployer;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.jclouds.rackspace.cloudservers.domain.Server;
import org.junit.Test;
import org.openspaces.admin.Admin;
import org.openspaces.admin.AdminFactory;
import org.openspaces.admin.esm.ElasticServiceManager;
import org.openspaces.admin.esm.deployment.ElasticDataGridDeployment;
import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.grid.esm.ElasticScaleHandlerConfig;
import org.openspaces.grid.esm.ElasticScaleHandlerContext;

import rackspace.CloudServersStandIn;

public class RackspaceElasticHandlerTest {

    @Test
    public void scalesOutAndInAsTheESMDrivesIt() throws Exception {
        CloudServersStandIn cloud = new CloudServersStandIn("tester", "key", 0);
        System.setProperty("cloudservers.endpoint", cloud.getEndpoint());
        try {
            Deployer deployer = new Deployer("tester", "key");
            String esmIP = deployer.launchESMMachine("handler-esm", null).getAddresses().getPrivateAddresses().iterator().next();
            Admin admin = new AdminFactory().addLocator(esmIP).createAdmin();
            ElasticServiceManager esm = admin.getElasticServiceManagers().waitForAtLeastOne();
            // With 250m of capacity over a 250m heap, getNumberOfInstances gives (250 + 250 - 1) /
            // 250 = 1, so exactly one GSA machine should be launched.
            ProcessingUnit pu = esm.deploy(new ElasticDataGridDeployment("!!!")
                    .elasticScaleHandler(new ElasticScaleHandlerConfig(RackspaceElasticHandler.class.getName())
                            .addProperty("user", "tester").addProperty("apiKei", "key").addProperty("machineNamePrefix", "gs-test-"))
                    .capacity("250m", "250m").maximumJavaHeapSize("250m"));
            assertTrue(pu.waitForSpace().waitFor(1, 2, TimeUnit.MINUTES));
            Server gsa = null;
            for (Server server : deployer.getAllServers()) {
                // A name is the machineNamePrefix, then digits, then -1; the loop keeps the last
                // server that matches.
                if (server.getName().matches("gs-test-\\d+-1")) {
                    gsa = server;
                }
            }
            assertNotNull(gsa);
            Machine gsaMachine = admin.getMachines().getMachineByHostAddress(gsa.getAddresses().getPrivateAddresses().iterator().next());
            assertNotNull(gsaMachine);
            // The cast expects the first entry of getProcessingUnitRemoved to be the handler that
            // the deployment started.
            RackspaceElasticHandler handler = (RackspaceElasticHandler) admin.getProcessingUnits().getProcessingUnitRemoved().get(0);
            assertTrue(handler.accept(gsaMachine));

            // Neither the ESM's own machine nor an address no server has may be shut down, so the
            // count stays at the ESM plus the GSA.
            handler.scaleIn(esm.getMachine());
            handler.scaleIn(new Machine("127.0.0.254", "agent"));
            assertEquals(2, deployer.getAllServers().size());
            // Undeploying another grid, which has no handler configured, must leave this handler
            // registered.
            esm.deploy(new ElasticDataGridDeployment("other").capacity("1G", "1G").maximumJavaHeapSize("1G")).undeploy();
            assertTrue(admin.getProcessingUnits().getProcessingUnitRemoved().contains(handler));

            pu.undeploy();
            assertNull(deployer.getServer(gsa.getName()));
            assertTrue(admin.getProcessingUnits().getProcessingUnitRemoved().isEmpty());
            try {
                // Once its own grid is gone, the handler must reject new work with a
                // RejectedExecutionException.
                handler.scaleOut(new ElasticScaleHandlerContext());
                throw new AssertionError("the deployer was not released");
            } catch (RejectedExecutionException expected) {
            }
            admin.close();
            deployer.destroy();
        } finally {
            cloud.stop();
        }
    }
}
