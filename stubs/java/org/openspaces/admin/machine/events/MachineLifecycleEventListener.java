// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin.machine.events;

import org.openspaces.admin.machine.Machine;

public interface MachineLifecycleEventListener {
    void machineAdded(Machine machine);

    void machineRemoved(Machine machine);
}
