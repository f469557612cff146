/*
 * Grows and shrinks a grid by launching and shutting down Rackspace cloud servers. init reads
 * credentials and a machine-name prefix from the handler config, builds a Deployer and an Admin,
 * records the address of the discovered ESM machine, and registers the handler for machine and
 * processing-unit removal events. init must run before scaleIn, scaleOut or the listeners, since
 * they all use the deployer, admin or recorded address. scaleOut launches a GSA machine named from
 * the prefix plus a counter, while scaleIn maps a machine address to a Rackspace server and shuts
 * it down. Removing the processing unit named "!!!" tears down the listeners, the deployer and the
 * admin.
 */
package com.mileren.rackspace.esm;

import com.mileren.rackspace.Deployer;

import java.io.File;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jclouds.rackspace.cloudservers.domain.Server;
import org.openspaces.admin.Admin;
import org.openspaces.admin.AdminFactory;
import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.machine.events.MachineLifecycleEventListener;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.events.ProcessingUnitRemovedEventListener;
import org.openspaces.grid.esm.ElasticScaleHandler;
import org.openspaces.grid.esm.ElasticScaleHandlerConfig;
import org.openspaces.grid.esm.ElasticScaleHandlerContext;

public class RackspaceElasticHandler implements ElasticScaleHandler, MachineLifecycleEventListener, ProcessingUnitRemovedEventListener {
    /**
     * Upper bound for the random part of the prefix, so the suffix is between 0 and 999.
     */
    private static final int ESM_NAME_RANDOM_LIMIT = 1000;
    private static final Logger logger = Logger.getLogger(RackspaceElasticHandler.class.getName());

    private Deployer deployer;
    private String lusIP;
    /**
     * Starts at 1, and each scaleOut takes the next value atomically, so concurrent launches get
     * distinct name numbers.
     */
    private final AtomicInteger serverCounter = new AtomicInteger(1);
    private String machineNamePrefix;
    private Admin admin;

    /**
     * Every machine is accepted; no filtering is applied.
     */
    public boolean accept(Machine machine) {
        return true;
    }

    @Override
    public void init(ElasticScaleHandlerConfig config) {
        logger.info("ESM Handler INIT. Working directory is: " + new File(".").getAbsolutePath());
        final String user = config.getProperty("user");
        // The API key is read under the key "apiKei", so callers must set it under that exact
        // name, as ESMDemo does.
        final String apiKey = config.getProperty("apiKei");
        String prefix = config.getProperty("machineNamePrefix");
        // A null or empty prefix falls back to the default.
        if (prefix == null || prefix.length() == 0) {
            prefix = "gs-esm-gsa-";
        }
        // Example: prefix "gs-esm-gsa-" and a random value of 42 give "gs-esm-gsa-42-", so the
        // first launched machine is named "gs-esm-gsa-42-1".
        machineNamePrefix = prefix + new Random().nextInt(ESM_NAME_RANDOM_LIMIT) + "-";

        logger.info("Creating NEW rackspace deployer with user: " + user);
        try {
            deployer = new Deployer(user, apiKey);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to initialize Deployer", e);
            // Rethrown unchecked so init fails outright instead of leaving deployer null for later
            // calls.
            throw new IllegalStateException("Failed to initialize Rackspace Deployer: " + e.getMessage(), e);
        }
        admin = new AdminFactory().createAdmin();
        // Blocks until an ESM is discovered; its host address becomes lusIP, which is handed to
        // new machines and protected in scaleIn.
        lusIP = admin.getElasticServiceManagers().waitForAtLeastOne().getMachine().getHostAddress();
        logger.info("ESM INIT: My (LUS) IP is: " + lusIP);
        
        // Add listener for each machine being added/removed from this cluster
        admin.getMachines().addLifecycleListener(this);
        // Add listener for processing unit removal in order to cleanup Rackspace and local resources
        admin.getProcessingUnits().getProcessingUnitRemoved().add(this);
    }

    public void machineAdded(Machine machine) {
        logger.info("machine added: " + machine.getHostAddress());
    }

    public void machineRemoved(Machine machine) {
        logger.info("machine removed: " + machine.getHostAddress());
    }

    public void processingUnitRemoved(ProcessingUnit processingUnit) {
        logger.info("Processing Unit Removed: " + processingUnit.getName());
        
        // Only the removal of the "!!!" processing unit triggers a clean up
        if (!processingUnit.getName().equals("!!!")) {
            return;
        }
        
        // clean up the cloud
        cleanUp();
    }
    
    /**
     * Listeners are removed first so no further events reach the handler while the deployer and
     * admin are torn down; neither can be used afterwards.
     */
    private void cleanUp() {
        // remove listeners
        admin.getMachines().removeLifecycleListener(this);
        admin.getProcessingUnits().getProcessingUnitRemoved().remove(this);
        
        // destroy rackspace resources
        deployer.destroy();
        
        // close the admin
        admin.close();
    }
    
    public void scaleIn(Machine machine) {
        String ip = machine.getHostAddress();
        logger.info("Scale IN -- " + ip + " --");
        logger.fine("Check that we are not shutting down LUS or ESM - lusIP = " + lusIP);
        
        // Security precaution: we never want to shutdown our LUS or ESM
        // server while we are inside the ESM
        if (lusIP.equals(ip)) {
            // The ESM host is left running and no Rackspace lookup is made.
            logger.info("Recieved scale in request for LUS/ESM server. Ignoring.");
            return;
        }
        logger.fine("Looking Up Racksapce server with this IP");
        // Find the rackspace server by this IP
        Server server = deployer.getServerWithIP(ip);
        
        // A null server means no Rackspace server has this address; this is only logged, and no
        // exception is thrown.
        if (server != null) {
            // Found the server ID. Now shut it down
            logger.info("Found server: " + server.getId() + ". Shutting it down");
            // A false return is only logged, and a true return means shutdown has started, not
            // finished.
            if (!deployer.shutdownMachine(server.getId())) {
                // could not shutdown this server
                logger.log(Level.SEVERE, "Failed to shut down machine with Rackspace ID " + server.getId());
            } else {
                logger.info("Server: " + server.getId() + " shutdown has started.");
            }
        } else {
            // Could not find the server ID
            logger.log(Level.SEVERE, "Recieved scale in request for machine with ip " + ip + " " +
                                     "and id " + machine.getUid() + " but this IP " +
                                     "could not be found in the Rackspace server list");
        }
    }
    
    /**
     * The context is not read; each call launches exactly one machine.
     */
    public void scaleOut(ElasticScaleHandlerContext context) {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("Scale Out! Launching new server with lusIP: " + lusIP);
        }
        
        // Launch a new machine on the Rackspace cloud
        Server server = deployer.launchGSAMachine(lusIP, machineNamePrefix + serverCounter.getAndIncrement(), admin);
        
        // On failure the counter has already advanced, so that name number is never used.
        if (server == null) {
            logger.log(Level.SEVERE, "Failed to launch new rackspace server");
            return;
        } else {
            // The first reported private address is the one logged.
            String privateIp = (String)server.getAddresses().getPrivateAddresses().toArray()[0];
            logger.info("Launched new machine with internal IP: " + 
                    privateIp + " and ID: " + server.getId());
        }
    }
}
