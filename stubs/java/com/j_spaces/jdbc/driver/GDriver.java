// Stand-in for the MileRen grid (the maker's host program, not to be had here): its JDBC driver.
package com.j_spaces.jdbc.driver;

import com.j_spaces.core.client.SQLQuery;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.ProcessingUnits;
import org.openspaces.core.GigaSpace;

/**
 * Connects to a space deployed from this JVM, jdbc:mileren:url:jini://*&#47;*&#47;SPACE?locators=..., and
 * answers "SELECT * FROM CLASS" with a row per stored entry of that class, its columns read
 * through getters. Only the calls that ESMDemo makes are supported.
 */
public class GDriver implements Driver {
    private static final Pattern URL = Pattern.compile("jdbc:mileren:url:jini://[^/]*/[^/]*/([^?]+).*");
    private static final Pattern SELECT_ALL = Pattern.compile("(?i)SELECT \\* FROM ([\\w.$]+)");

    static {
        try {
            DriverManager.registerDriver(new GDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        Matcher matcher = URL.matcher(url);
        if (!matcher.matches()) {
            return null;
        }
        // The locators in the URL are ignored, and only a space deployed from this JVM is found,
        // whereas the real driver looks the space up over the network.
        ProcessingUnit processingUnit = ProcessingUnits.IN_THIS_JVM.getProcessingUnit(matcher.group(1));
        if (processingUnit == null) {
            throw new SQLException("No space named " + matcher.group(1));
        }
        GigaSpace space = processingUnit.waitForSpace().getGigaSpace();
        InvocationHandler executeQuery = (proxy, method, args) -> selectAll(space, (String) args[0]);
        Object statement = jdbc(Statement.class, Collections.singletonMap("executeQuery", executeQuery));
        return (Connection) jdbc(Connection.class, Collections.singletonMap("createStatement", (proxy, method, args) -> statement));
    }

    private static Object selectAll(GigaSpace space, String sql) throws SQLException, ClassNotFoundException {
        Matcher matcher = SELECT_ALL.matcher(sql.trim());
        // Only SELECT * FROM with a class name is taken, with no WHERE clause, while the real
        // driver parses fuller SQL.
        if (!matcher.matches()) {
            throw new SQLFeatureNotSupportedException("Unsupported query: " + sql);
        }
        Class<?> type = Class.forName(matcher.group(1), true, Thread.currentThread().getContextClassLoader());
        Iterator<?> rows = Arrays.asList(space.readMultiple(new SQLQuery<>(type, ""), Integer.MAX_VALUE)).iterator();
        Object[] row = new Object[1];
        InvocationHandler next = (proxy, method, args) -> {
            row[0] = rows.hasNext() ? rows.next() : null;
            return row[0] != null;
        };
        InvocationHandler getString = (proxy, method, args) -> {
            Object value = SQLQuery.getProperty(row[0], (String) args[0]);
            return value == null ? null : value.toString();
        };
        return jdbc(ResultSet.class, Map.of("next", next, "getString", getString));
    }

    private static Object jdbc(Class<?> type, Map<String, InvocationHandler> methods) {
        return Proxy.newProxyInstance(GDriver.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Any method besides the mapped ones and close throws here. A ResultSet therefore
            // answers only next and getString, unlike a real JDBC result set.
            if (methods.containsKey(method.getName())) {
                return methods.get(method.getName()).invoke(proxy, method, args);
            }
            if (method.getName().equals("close")) {
                return null;
            }
            throw new SQLFeatureNotSupportedException(type.getSimpleName() + "." + method.getName() + " is not supported");
        });
    }

    public boolean acceptsURL(String url) {
        return URL.matcher(url).matches();
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
