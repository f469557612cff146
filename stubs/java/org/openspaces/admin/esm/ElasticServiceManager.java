// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin.esm;

import org.openspaces.admin.Admin;
import org.openspaces.admin.esm.deployment.ElasticDataGridDeployment;
import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.pu.ProcessingUnit;

public class ElasticServiceManager {
    private final Admin admin;
    private final Machine machine;

    ElasticServiceManager(Admin admin, Machine machine) {
        this.admin = admin;
        this.machine = machine;
    }

    public Machine getMachine() {
        return machine;
    }

    /**
     * Registers the processing unit in this JVM and returns it at once; its scale handler is
     * started in the background.
     */
    public ProcessingUnit deploy(ElasticDataGridDeployment deployment) {
        ProcessingUnit processingUnit = new ProcessingUnit(deployment, admin);
        admin.getProcessingUnits().add(processingUnit);
        // Scaling runs on a daemon thread in this JVM, whereas the real ESM runs in a process of
        // its own.
        Thread scaler = new Thread(processingUnit::scaleOut, "esm-" + deployment.getName());
        scaler.setDaemon(true);
        scaler.start();
        return processingUnit;
    }
}
