// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin.pu;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openspaces.admin.Admin;
import org.openspaces.admin.esm.deployment.ElasticDataGridDeployment;
import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.space.Space;
import org.openspaces.grid.esm.ElasticScaleHandler;
import org.openspaces.grid.esm.ElasticScaleHandlerConfig;
import org.openspaces.grid.esm.ElasticScaleHandlerContext;

public class ProcessingUnit {
    private static final Logger logger = Logger.getLogger(ProcessingUnit.class.getName());

    private final ElasticDataGridDeployment deployment;
    private final Admin admin;
    private final Space space;
    private volatile ElasticScaleHandler handler;

    public ProcessingUnit(ElasticDataGridDeployment deployment, Admin admin) {
        this.deployment = deployment;
        this.admin = admin;
        this.space = new Space(deployment.getNumberOfInstances(), admin.getMachines());
    }

    public String getName() {
        return deployment.getName();
    }

    public Space waitForSpace() {
        return space;
    }

    /**
     * The ESM's part: loads the handler by its class name, calls init, then scaleOut once for
     * each agent machine still missing.
     */
    public void scaleOut() {
        ElasticScaleHandlerConfig config = deployment.getElasticScaleHandlerConfig();
        if (config == null) {
            return;
        }
        try {
            handler = (ElasticScaleHandler) Class.forName(config.getClassName()).getDeclaredConstructor().newInstance();
            handler.init(config);
            // scaleOut is called once per missing instance right after deploy and never again,
            // unlike the real ESM, which keeps watching the grid.
            for (int i = space.getNumberOfInstances(); i < space.getTotalNumberOfInstances(); i++) {
                handler.scaleOut(new ElasticScaleHandlerContext());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to scale out " + getName(), e);
        }
    }

    public void undeploy() {
        if (handler != null) {
            for (Machine machine : admin.getMachines().getMachines("agent")) {
                handler.scaleIn(machine);
            }
        }
        admin.getProcessingUnits().remove(this);
    }
}
