// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin.esm.deployment;

import org.openspaces.grid.esm.ElasticScaleHandlerConfig;

/**
 * A data grid of minimum capacity / maximum heap instances, rounded up. This stand-in keeps no
 * backups and runs no isolation: those settings are taken and change nothing.
 */
public class ElasticDataGridDeployment {
    private final String name;
    private ElasticScaleHandlerConfig handlerConfig;
    private String minimumCapacity;
    private String maximumJavaHeapSize;

    public ElasticDataGridDeployment(String name) {
        this.name = name;
    }

    public ElasticDataGridDeployment elasticScaleHandler(ElasticScaleHandlerConfig config) {
        this.handlerConfig = config;
        return this;
    }

    public ElasticDataGridDeployment capacity(String minimum, String maximum) {
        // The maximum is dropped here, while the real deployment lets the grid grow up to it.
        this.minimumCapacity = minimum;
        return this;
    }

    public ElasticDataGridDeployment highlyAvailable(boolean highlyAvailable) {
        return this;
    }

    public ElasticDataGridDeployment publicDeploymentIsolation() {
        return this;
    }

    public ElasticDataGridDeployment maximumJavaHeapSize(String size) {
        this.maximumJavaHeapSize = size;
        return this;
    }

    /**
     * Ignored here too, though the real setting fixes the initial heap of the instances.
     */
    public ElasticDataGridDeployment initialJavaHeapSize(String size) {
        return this;
    }

    public String getName() {
        return name;
    }

    public ElasticScaleHandlerConfig getElasticScaleHandlerConfig() {
        return handlerConfig;
    }

    public int getNumberOfInstances() {
        long heap = megabytes(maximumJavaHeapSize);
        return (int) ((megabytes(minimumCapacity) + heap - 1) / heap);
    }

    private static long megabytes(String size) {
        long number = Long.parseLong(size.substring(0, size.length() - 1));
        return Character.toLowerCase(size.charAt(size.length() - 1)) == 'g' ? number * 1024 : number;
    }
}
