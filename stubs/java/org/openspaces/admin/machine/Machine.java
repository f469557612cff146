// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin.machine;

import java.util.UUID;

public class Machine {
    private final String hostAddress;
    private final String uid = UUID.randomUUID().toString();
    final String role;

    public Machine(String hostAddress, String role) {
        this.hostAddress = hostAddress;
        this.role = role;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getUid() {
        return uid;
    }
}
