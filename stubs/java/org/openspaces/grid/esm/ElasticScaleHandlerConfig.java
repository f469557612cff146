// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.grid.esm;

import java.util.HashMap;
import java.util.Map;

public class ElasticScaleHandlerConfig {
    private final String className;
    private final Map<String, String> properties = new HashMap<String, String>();

    public ElasticScaleHandlerConfig(String className) {
        this.className = className;
    }

    public ElasticScaleHandlerConfig addProperty(String key, String value) {
        properties.put(key, value);
        return this;
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public String getClassName() {
        return className;
    }
}
