// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin.pu.events;

import org.openspaces.admin.pu.ProcessingUnit;

public interface ProcessingUnitRemovedEventListener {
    void processingUnitRemoved(ProcessingUnit processingUnit);
}
