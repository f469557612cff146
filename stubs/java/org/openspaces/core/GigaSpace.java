// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.core;

import com.j_spaces.core.client.SQLQuery;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GigaSpace {
    private final List<Object> entries = new CopyOnWriteArrayList<Object>();

    public void write(Object entry) {
        entries.add(entry);
    }

    @SuppressWarnings("unchecked")
    public <T> T[] readMultiple(SQLQuery<T> query, int maxEntries) {
        List<T> found = new ArrayList<T>();
        for (Object entry : entries) {
            if (found.size() < maxEntries && query.matches(entry)) {
                found.add(query.getType().cast(entry));
            }
        }
        return found.toArray((T[]) Array.newInstance(query.getType(), found.size()));
    }
}
