// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openspaces.admin.esm.ElasticServiceManagers;
import org.openspaces.admin.machine.Machines;
import org.openspaces.admin.pu.ProcessingUnits;

/**
 * Reads the machines of the grid, about once a second, from the lookup-service stand-in
 * (stubs/mileren/lib/LookupService.java) at port 4164 of its locators.
 */
public class Admin {
    private static final int LUS_PORT = 4164;
    private static final int REFRESH_MILLIS = 1000;

    private final List<String> locators;
    private final Machines machines = new Machines();
    private final Thread refresher = new Thread(this::refresh, "admin-machines");

    Admin(List<String> locators) {
        this.locators = locators;
        refresher.setDaemon(true);
        refresher.start();
    }

    public Machines getMachines() {
        return machines;
    }

    public ElasticServiceManagers getElasticServiceManagers() {
        return new ElasticServiceManagers(this);
    }

    /**
     * Every admin gets the one list shared by this JVM, unlike the real Admin, whose processing
     * units are the ones it has discovered.
     */
    public ProcessingUnits getProcessingUnits() {
        return ProcessingUnits.IN_THIS_JVM;
    }

    public void close() {
        refresher.interrupt();
    }

    private void refresh() {
        while (!Thread.currentThread().isInterrupted()) {
            Map<String, String> roles = new LinkedHashMap<String, String>();
            for (String locator : locators) {
                try (Socket socket = new Socket(locator, LUS_PORT)) {
                    OutputStream out = socket.getOutputStream();
                    out.write("LIST\n".getBytes());
                    out.flush();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    for (String line; (line = in.readLine()) != null;) {
                        String[] machine = line.split(" ");
                        roles.put(machine[0], machine[1]);
                    }
                } catch (IOException e) {
                    // this locator does not answer now: its machines count as gone
                }
            }
            machines.update(roles);
            try {
                Thread.sleep(REFRESH_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
