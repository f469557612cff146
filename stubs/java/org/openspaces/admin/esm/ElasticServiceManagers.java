// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin.esm;

import java.util.List;

import org.openspaces.admin.Admin;
import org.openspaces.admin.machine.Machine;

public class ElasticServiceManagers {
    private static final int POLL_MILLIS = 100;

    private final Admin admin;

    public ElasticServiceManagers(Admin admin) {
        this.admin = admin;
    }

    /**
     * Blocks until a manager machine is registered: its ESM runs there.
     */
    public ElasticServiceManager waitForAtLeastOne() {
        while (true) {
            List<Machine> managers = admin.getMachines().getMachines("manager");
            if (!managers.isEmpty()) {
                return new ElasticServiceManager(admin, managers.get(0));
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                throw new IllegalStateException("Interrupted while waiting for an ESM", e);
            }
        }
    }
}
