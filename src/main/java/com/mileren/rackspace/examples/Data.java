/*
 * Holds an entry's id, message and info map in final fields; only the message and the map have
 * getters, so the id cannot be read through them.
 */
package com.mileren.rackspace.examples;

import java.util.Map;

/**
 * The entry that ESMDemo writes: a message, and an info map that the demo queries by its "salary".
 */
public class Data {
    private final Long id;
    private final String data;
    private final Map<String, Object> info;

    public Data(Long id, String data, Map<String, Object> info) {
        this.id = id;
        this.data = data;
        this.info = info;
    }

    public String getData() {
        return data;
    }

    public Map<String, Object> getInfo() {
        return info;
    }
}
