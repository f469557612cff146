/*
 * Provisions one machine and starts the ESM software on it, either as a standalone ESM or as an
 * agent joining an existing lookup service. The machine is created with a start-esm.sh script
 * uploaded to /opt. The task then waits for ACTIVE and checks that SSH answers. It runs the script
 * over SSH as root and can wait for the machine to appear in the Admin view. In ESM mode it also
 * checks the LUS port. A machine that fails a connection check is deleted and the task returns
 * null. A timeout while waiting throws instead.
 */
package com.mileren.rackspace;

import com.mileren.rackspace.utils.FilesUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.optional.ssh.SSHExec;
import org.jclouds.rackspace.cloudservers.CloudServersClient;
import org.jclouds.rackspace.cloudservers.domain.Server;
import org.jclouds.rackspace.cloudservers.options.CreateServerOptions;
import org.openspaces.admin.Admin;
import org.openspaces.admin.machine.Machine;

public class StartESMTask extends AbstractStartServerTask {
	
	private static final int CLUSTER_JOIN_TIMEOUT_MILLIS = 60000;
	private static final int SSH_COMMAND_TIMEOUT = 30000;
	private static final int LUS_CONNECTION_RETRIES = 6;
	private static final int LUS_PORT = 4164;
	private static final int SSH_CONNECTION_RETRIES = 3;
	private static final int SSH_PORT = 22;
	private static final int CONNECTION_TEST_INTERVAL_MILLIS = 5000;
	private static final int CONNECTION_TEST_CONNECT_TIMEOUT_MILLIS = 10000;
	private static Logger logger = Logger.getLogger(StartESMTask.class.getName());
	
	private final String serverName;
	private final int flavorId;
	private final int imageId;
	private final String lusIP;
	private Admin admin;
	
	public StartESMTask(CloudServersClient rackspaceClient, 
			String serverName, int flavorId, int imageId, String lusIP, Admin admin) {
		
		super(rackspaceClient);				
		this.serverName = serverName;		
		this.flavorId = flavorId;
		this.imageId = imageId;
		this.lusIP = lusIP;
		this.admin = admin;
	}

	@Override
	public Server call() throws Exception {			
		Server server = createServer();
		
		// Uses the first element of the private address set as both the SSH target and the
		// connectivity-check target. An empty set throws ArrayIndexOutOfBoundsException.
		String targetIP = 
			(String) server.getAddresses().getPrivateAddresses().toArray()[0];
		
		// With no lusIP the new machine points its locator at itself. Otherwise it uses the given
		// lookup service address.
		String lusLocator = null;
		if (lusIP == null) {
			lusLocator = targetIP;
		}
		else {
			lusLocator = lusIP;
		}
		
		
		if (logger.isLoggable(Level.INFO)) {
			logger.info("ESM Server was created.");
			logger.info("Public IP: " + Arrays.toString(server.getAddresses().getPublicAddresses().toArray()));
			logger.info("Private IP: " + Arrays.toString(server.getAddresses().getPrivateAddresses().toArray()));
			logger.info("Target IP for connection: " + targetIP);
			logger.info("LUS IP for Locator: " + lusLocator);
			logger.info("Connect with putty using: " + "putty root@" + server.getAddresses().getPublicAddresses().toArray()[0]);
		}
					
	    //wait for server to be active
		logger.info("Please wait until server is active");
		super.waitUntilServerIsActive(server.getId());		
		logger.info("Server is now active and can be reached at the IPs specified above");
		
		//need to check address is reachable
		if (! (checkConnection(targetIP, SSH_PORT, SSH_CONNECTION_RETRIES)) ) {
			logger.severe("Failed to open a connection to the target machine (" + 
					targetIP + ") " +
					"on port " + SSH_PORT + ". Please check firewall settings");
			rackspaceClient.deleteServer(server.getId());
			return null;
		}
		
		logger.info("Calling startup script on target: " + targetIP + " with LOCATOR=" + lusLocator);		
		String cmd;
		// Both variants make the uploaded script executable and run it in the background so the
		// SSH session can return. Agent mode adds the "agent" argument after the locator.
		if (lusIP == null) {
			cmd = "chmod +x /opt/start-esm.sh;/opt/start-esm.sh " +
	    	  		lusLocator + " &";
		}
		else {
			cmd = "chmod +x /opt/start-esm.sh;/opt/start-esm.sh " +
		  		lusLocator + " " + "agent &";
		}
    	
    	sshCommand(targetIP, cmd, "root", server.getAdminPass());
		
    	// Waiting for the cluster join is skipped when no Admin is supplied. A machine that has
    	// not joined within 60 s makes the task throw IllegalStateException.
    	if (admin != null) {
    		waitForServerToJoin(targetIP);
    	}	  	
		
	    //check that lus is reachable
		if (lusIP == null) {
			if (!(checkConnection(targetIP, LUS_PORT, LUS_CONNECTION_RETRIES))) {
				logger.severe("Failed to open a connection to the target machine (" + 
						targetIP + ") " +
						"on port " + LUS_PORT + ". Please check firewall settings");
				rackspaceClient.deleteServer(server.getId());
				return null;
			}
		}
		
		return server;
	}

	private Server createServer() throws IOException {
		CreateServerOptions options = new CreateServerOptions();
		// The script is read from the classpath resource and uploaded as file content at creation
		// time, so it exists before the SSH step runs it.
		options.withFile("/opt/start-esm.sh", FilesUtils.getBytesFromResource("config/start-esm.sh"));
		
		logger.info("Starting ESM Server");
		return super.createServer(serverName, flavorId, imageId, options);
	}
	
	private void waitForServerToJoin(String address) {
	
		long startTime = System.currentTimeMillis();
		long now = 0;
		// Polls the Admin machine list by host address until the machine appears or more than
		// CLUSTER_JOIN_TIMEOUT_MILLIS (60000) have passed since the first check. The loop body
		// always runs at least once.
		do {
			logger.fine("Checking if " + address + " has joined");
			Machine m = admin.getMachines().getMachineByHostAddress(address);
		
			if (m != null) {
				logger.fine(address + " has joined the cluster!");
				return;
				
			}
		
			logger.fine(address + " has not joined yet, sleeping");
			now = System.currentTimeMillis();
		}
		while ((now - startTime) <= CLUSTER_JOIN_TIMEOUT_MILLIS);
		
		logger.severe("Server " + address + " failed to join cluster before timeout expired");
		
		throw new IllegalStateException("Server " + address + 
				" failed to join cluster before timeout expired"); 
	}
	
	/**
	 * Each attempt opens a fresh socket with a 10 s connect timeout and closes it on success. A
	 * failed attempt sleeps 5 s before the next one. Returns false once all retries fail; zero
	 * retries returns false immediately.
	 */
	private boolean checkConnection(String address, int port, int retries) {
	
		for (int i = 0; i < retries; i++) {			
			Socket sock = new Socket();
			
			try {
				logger.info("Checking connection to: " + address + ":" + port);
				sock.connect(new InetSocketAddress(address, port), CONNECTION_TEST_CONNECT_TIMEOUT_MILLIS);
				sock.close();
				return true;				
			}
			catch (IOException e) {
				
				try {
					Thread.sleep(CONNECTION_TEST_INTERVAL_MILLIS);
				} catch (InterruptedException e1) {					
				}
			}
		}
		
		return false;
	}
	
	private void sshCommand(String ip, String command, String username, String password) {
		SSHExec task = new SSHExec();
		task.setCommand(command);
		task.setHost(ip);
		// setTrust(true) accepts the new machine's host key without a known-hosts entry. The 30 s
		// timeout bounds how long the command may run.
		task.setTrust(true);
		task.setUsername(username);
		task.setPassword(password);
		task.setTimeout(SSH_COMMAND_TIMEOUT);

		try {
			logger.info("Executing command: " + command + " on " + ip);
			task.execute();
		}
		catch (BuildException e) {
			logger.info("ssh execution ends with timeout: " + e.getCause());			
		}
	}
}
