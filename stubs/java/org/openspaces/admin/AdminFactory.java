// Stand-in for the MileRen grid (the maker's host program, not to be had here): the admin API.
package org.openspaces.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An admin created without a locator uses every locator that this JVM was given before.
 */
public class AdminFactory {
    private static final List<String> locatorsOfThisJVM = new CopyOnWriteArrayList<String>();

    private final List<String> locators = new ArrayList<String>();

    public AdminFactory addLocator(String locator) {
        locators.add(locator);
        locatorsOfThisJVM.add(locator);
        return this;
    }

    public Admin createAdmin() {
        // Without locators, the real factory discovers lookup services by group instead.
        return new Admin(locators.isEmpty() ? new ArrayList<String>(locatorsOfThisJVM) : locators);
    }
}
