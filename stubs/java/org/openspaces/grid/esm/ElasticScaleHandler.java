// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.grid.esm;

import org.openspaces.admin.machine.Machine;

public interface ElasticScaleHandler {
    void init(ElasticScaleHandlerConfig config);

    void scaleOut(ElasticScaleHandlerContext context);

    void scaleIn(Machine machine);
}
