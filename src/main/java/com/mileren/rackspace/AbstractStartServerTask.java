/*
 * Base for Callable tasks that create a Rackspace Cloud Servers machine through a shared
 * CloudServersClient and then poll until it is usable. Subclasses call createServer first and then
 * waitUntilServerIsActive with the returned server's id. A machine that does not become ACTIVE in
 * time is deleted before the failure is thrown.
 */
package com.mileren.rackspace;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.jclouds.rackspace.cloudservers.CloudServersClient;
import org.jclouds.rackspace.cloudservers.domain.Server;
import org.jclouds.rackspace.cloudservers.domain.ServerStatus;
import org.jclouds.rackspace.cloudservers.options.CreateServerOptions;

public abstract class AbstractStartServerTask implements Callable<Server> {
	private static final int DEFAULT_RETRIES = 3;
	private static final int WAIT_THREAD_SLEEP_MILLIS = 10000;
	private static final int WAIT_TIMEOUT_MILLIS = 360000;
	private static final Logger logger = Logger.getLogger(AbstractStartServerTask.class.getName());
	
	protected CloudServersClient rackspaceClient;
	protected int retries = DEFAULT_RETRIES;
	
	protected AbstractStartServerTask(CloudServersClient rackspaceClient) {
		this.rackspaceClient = rackspaceClient;
	}
	
	public Server createServer(String name, int flavorID, int imageID, CreateServerOptions options) {		
		logger.info("Loading Server - " 
				+ "Name:"  + name + 
				" FlavorId:" + flavorID +
				" ImageId:" + imageID +  "... ");
		// The client is given the image id before the flavor id, the reverse of this method's own
		// parameter order.
		return rackspaceClient.createServer(name, imageID, flavorID, options);
	}
	
	protected ServerStatus waitUntilServerIsActive(final int serverId ) {
		// The deadline is fixed once, 360000 ms (6 minutes) from now. Each poll is followed by a
		// 10 s sleep, so about 36 polls fit in that window.
		long time = System.currentTimeMillis() + WAIT_TIMEOUT_MILLIS;
		while (true) {
			Server server = rackspaceClient.getServer(serverId);			
			if (server.getStatus().compareTo(ServerStatus.ACTIVE) == 0) {				
				return server.getStatus();
			}
			else if (System.currentTimeMillis() > time) {
				// A server stuck in a non-active state is removed here so it is not left running
				// when the IllegalStateException reaches the caller.
				rackspaceClient.deleteServer(serverId);
				throw new IllegalStateException("Server [ " + serverId + " ] has been starting up for more more than 6 minutes!");
			}			
			logger.fine("Server Status (" + server.getStatus().value() + ") still not active, please wait...");

			try {
				Thread.sleep(WAIT_THREAD_SLEEP_MILLIS);
			} catch (InterruptedException ie) {}
		}
	}
}
