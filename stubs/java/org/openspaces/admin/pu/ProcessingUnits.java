// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin.pu;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openspaces.admin.pu.events.ProcessingUnitRemovedEventListener;

/**
 * The processing units deployed from this JVM: each admin here shares them and their removal
 * listeners.
 */
public class ProcessingUnits {
    public static final ProcessingUnits IN_THIS_JVM = new ProcessingUnits();

    private final Map<String, ProcessingUnit> units = new ConcurrentHashMap<String, ProcessingUnit>();
    private final List<ProcessingUnitRemovedEventListener> removedListeners = new CopyOnWriteArrayList<ProcessingUnitRemovedEventListener>();

    public List<ProcessingUnitRemovedEventListener> getProcessingUnitRemoved() {
        return removedListeners;
    }

    public ProcessingUnit getProcessingUnit(String name) {
        return units.get(name);
    }

    public void add(ProcessingUnit processingUnit) {
        units.put(processingUnit.getName(), processingUnit);
    }

    public void remove(ProcessingUnit processingUnit) {
        units.remove(processingUnit.getName());
        for (ProcessingUnitRemovedEventListener listener : removedListeners) {
            listener.processingUnitRemoved(processingUnit);
        }
    }
}
