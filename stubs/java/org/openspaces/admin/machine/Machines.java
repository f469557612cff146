// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin.machine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openspaces.admin.machine.events.MachineLifecycleEventListener;

/**
 * The machines that the lookup service lists, each with its role: "manager" or "agent".
 */
public class Machines {
    private final Map<String, Machine> machines = new ConcurrentHashMap<String, Machine>();
    private final List<MachineLifecycleEventListener> listeners = new CopyOnWriteArrayList<MachineLifecycleEventListener>();

    public Machine getMachineByHostAddress(String hostAddress) {
        return machines.get(hostAddress);
    }

    public void addLifecycleListener(MachineLifecycleEventListener listener) {
        // Only machines that join later are reported to the listener, whereas the real Machines
        // also reports the ones it already knows as added.
        listeners.add(listener);
    }

    public void removeLifecycleListener(MachineLifecycleEventListener listener) {
        listeners.remove(listener);
    }

    public List<Machine> getMachines(String role) {
        List<Machine> found = new ArrayList<Machine>();
        for (Machine machine : machines.values()) {
            if (machine.role.equals(role)) {
                found.add(machine);
            }
        }
        return found;
    }

    /**
     * Takes the addresses and roles listed now, and tells the listeners who joined and who left.
     */
    public void update(Map<String, String> listed) {
        for (Map.Entry<String, String> entry : listed.entrySet()) {
            if (!machines.containsKey(entry.getKey())) {
                Machine machine = new Machine(entry.getKey(), entry.getValue());
                machines.put(entry.getKey(), machine);
                for (MachineLifecycleEventListener listener : listeners) {
                    listener.machineAdded(machine);
                }
            }
        }
        for (Machine machine : machines.values()) {
            if (!listed.containsKey(machine.getHostAddress())) {
                machines.remove(machine.getHostAddress());
                for (MachineLifecycleEventListener listener : listeners) {
                    listener.machineRemoved(machine);
                }
            }
        }
    }
}
