/*
 * Entry point for provisioning machines on Rackspace Cloud Servers through jclouds. The
 * constructor opens a "cloudservers" compute context with the given credentials and keeps its
 * provider-specific client. It also starts a four-thread pool that runs StartESMTask jobs. Lookup
 * methods list all servers with details and search them linearly. The launch methods submit a task
 * and either return its Future or block for up to 15 minutes. destroy releases both the context
 * and the pool, so it must run once the Deployer is no longer used.
 */
package com.mileren.rackspace;

import com.google.inject.Module;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PreDestroy;

import org.jclouds.compute.ComputeServiceContext;
import org.jclouds.compute.ComputeServiceContextFactory;
import org.jclouds.rackspace.cloudservers.CloudServersClient;
import org.jclouds.rackspace.cloudservers.domain.Server;
import org.jclouds.rackspace.cloudservers.options.ListOptions;
import org.openspaces.admin.Admin;

public class Deployer {	
 
    private static final int ESM_STARTUP_TIMEOUT = 15;
    private static final int IMAGE_CENTOS_55 = 51;
    private static final int FLAVOR_2MB = 5;
    private static final Logger logger = Logger.getLogger(Deployer.class.getName());
    
    //jClouds setttings
    private final ComputeServiceContext context;
    private final CloudServersClient rackspaceClient;
        
    //deployment settings
    private final ExecutorService exe;    
    /**
     * Fixed size of the executor. At most four machine launches run at once, and further
     * submissions queue.
     */
    private final int deploymentPoolSize = 4;
    private int imageId = IMAGE_CENTOS_55;
    private int flavorId = FLAVOR_2MB;
    
    public Deployer(String user, String apiKey) throws IOException {
        
        Properties overrides = new Properties();        
        Set<Module> wiring = new HashSet<Module>();
        
        // Empty wiring and overrides mean the jclouds defaults are used. The cast below only
        // succeeds because the "cloudservers" provider exposes a CloudServersClient as its API.
        context = new ComputeServiceContextFactory().createContext("cloudservers", user, apiKey, wiring, overrides);
        rackspaceClient = CloudServersClient.class.cast(context.getProviderSpecificContext().getApi());
        
        exe = Executors.newFixedThreadPool(deploymentPoolSize);
    }
     
    /**
     * Closing the context ends the client that queued tasks use. shutdown() lets already-submitted
     * tasks keep running, but they will then be working with a closed context.
     */
    @PreDestroy
    public void destroy() {
        context.close();
        exe.shutdown();
    }
     
    public List<Server> getAllServers() {
        return new ArrayList<Server>(rackspaceClient.listServers(new ListOptions().withDetails()));
    }
    
    /**
     * Private addresses are checked before public ones, and the first matching server in list
     * order wins. Null servers, address groups or lists are skipped. Returns null when nothing
     * matches.
     */
    public Server getServerWithIP(String address) {
        List<Server> servers = getAllServers();
        
        for (Server server : servers) {                       
            if (server != null) {
                if (server.getAddresses() != null) {
                    if ((server.getAddresses().getPrivateAddresses() != null) &&
                        (server.getAddresses().getPrivateAddresses().contains(address))) {                    
                        return server;
                    }
                    
                    if ((server.getAddresses().getPublicAddresses() != null) &&
                        (server.getAddresses().getPublicAddresses().contains(address))) {
                        return server;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Exact, case-sensitive name match. If several servers share a name, the first one listed is
     * returned. Returns null when none match.
     */
    public Server getServer(String name) {
    	List<Server> servers = getAllServers();
        
    	for (Server server : servers) {                       
            if ( (server.getName() != null) &&
            	 (server.getName().equals(name)) ) {                    
            	return server;                    
            }
    	}
        
        return null;
    }
    
    public Server launchESMMachine(String serverName, Admin admin) { 
    	Future<Server> f = launchESMMachineAsync(serverName, admin);
    	Server res = null;
    	try {
			// Waits ESM_STARTUP_TIMEOUT minutes (15). On interrupt, task failure or timeout the
			// error is only logged and null is returned. On timeout the task itself is not
			// cancelled and keeps running in the pool.
			res = f.get(ESM_STARTUP_TIMEOUT, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE, "Failed to start ESM", e);
		} catch (ExecutionException e) {
			logger.log(Level.SEVERE, "Failed to start ESM", e);
		} catch (TimeoutException e) {
			logger.log(Level.SEVERE, "Starting the ESM is taking too long!", e);			
		}
    	
    	return res;
    }
    
    public Future<Server> launchESMMachineAsync(String serverName, Admin admin) {
        // A null LUS address tells StartESMTask to run in ESM mode, where the new machine becomes
        // its own lookup locator.
        return exe.submit(new StartESMTask(rackspaceClient, serverName, flavorId, imageId, null, admin));
    }
    
    /**
     * Same blocking pattern and 15-minute limit as launchESMMachine. It returns null on any
     * failure.
     */
    public Server launchGSAMachine(String lusMachineIP, String serverName, Admin admin) {
    	Future<Server> f = launchGSAMachineAsync(lusMachineIP, serverName, admin) ;
    	Server res = null;
    	try {
    		res = f.get(ESM_STARTUP_TIMEOUT, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			logger.log(Level.SEVERE, "Failed to start ESM", e);
		} catch (ExecutionException e) {
			logger.log(Level.SEVERE, "Failed to start ESM", e);
		} catch (TimeoutException e) {
			logger.log(Level.SEVERE, "Starting the ESM is taking too long!", e);			
		}
    	
    	return res;    	    
    }
    
    public Future<Server> launchGSAMachineAsync(String lusMachineIP, String serverName, Admin admin) {
    	// Passing the lookup machine's IP switches StartESMTask to agent mode pointed at that
    	// existing LUS.
    	return exe.submit(new StartESMTask(rackspaceClient, serverName, flavorId, imageId, lusMachineIP, admin));
    }
       
    public void setFlavorId(int flavorId) {
        this.flavorId = flavorId;
    }
    
    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
    
    /**
     * Deletes the server by id and returns whatever success flag the client reports.
     */
    public boolean shutdownMachine(int serverId) {
    	return rackspaceClient.deleteServer(serverId);
    }
}
