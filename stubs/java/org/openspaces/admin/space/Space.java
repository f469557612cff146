// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin.space;

import java.util.concurrent.TimeUnit;

import org.openspaces.admin.machine.Machines;
import org.openspaces.core.GigaSpace;

/**
 * One instance runs on each joined agent machine, up to the total the deployment asks for.
 */
public class Space {
    private static final int POLL_MILLIS = 100;

    private final int totalNumberOfInstances;
    private final Machines machines;
    private final GigaSpace gigaSpace = new GigaSpace();

    public Space(int totalNumberOfInstances, Machines machines) {
        this.totalNumberOfInstances = totalNumberOfInstances;
        this.machines = machines;
    }

    public boolean waitFor(int numberOfInstances, long timeout, TimeUnit unit) throws InterruptedException {
        long end = System.currentTimeMillis() + unit.toMillis(timeout);
        while (getNumberOfInstances() < numberOfInstances) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(POLL_MILLIS);
        }
        return true;
    }

    public int getTotalNumberOfInstances() {
        return totalNumberOfInstances;
    }

    public int getNumberOfInstances() {
        return Math.min(totalNumberOfInstances, machines.getMachines("agent").size());
    }

    public GigaSpace getGigaSpace() {
        return gigaSpace;
    }
}
