package com.mileren.rackspace.examples;

import com.mileren.rackspace.Deployer;
import com.j_spaces.core.client.SQLQuery;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.jclouds.rackspace.cloudservers.domain.Server;
import org.openspaces.admin.Admin;
import org.openspaces.admin.AdminFactory;
import org.openspaces.admin.esm.ElasticServiceManager;
import org.openspaces.admin.esm.deployment.ElasticDataGridDeployment;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.space.Space;
import org.openspaces.core.GigaSpace;
import org.openspaces.grid.esm.ElasticScaleHandlerConfig;

/**
 * This is a very simple demo to try out Rackspace elastic deployment. It
 * provides a simple #main method to run that will deploy a data grid with
 * 1GB storage and a maximum of 2GB storage capacity. It then writes 1000
 * entries to the data grid and reads them back.
 * 
 * Important: For this sample to properly run, in the working directory
 * create a rackspace.properties file with the following contents:
 * user=YOUR_RACKSPACE_USER_NAME
 * apiKey=THE_API_KEY_THAT_APPEARS_IN_YOUR_ACCOUNT_WHEN_YOU_LOGIN
 * 
 * If the file is not found it will be created with placeholder values. It is
 * then up to you to set the values and try again.
 */
public final class ESMDemo {
    private static final String RACKSPACE_PROPERTIES_FILE = "rackspace.properties";

    /**
     * Reads every Data entry through the MileRen JDBC driver.
     */
    public static final class JDBCQuery {
        private JDBCQuery() {
        }

        public static void testJDBC(String locator) throws Exception {
            Connection conn = null;
            Statement st = null;
            try {
                // Loading the class registers the driver with DriverManager before getConnection
                // is called.
                Class.forName ("com.j_spaces.jdbc.driver.GDriver").newInstance();
                // The space name in the URL must match the "myElasticDataGrid" name that main
                // deploys.
                String url = "jdbc:mileren:url:jini://*/*/myElasticDataGrid?locators=" + locator;
                conn = DriverManager.getConnection(url);

                st = conn.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM com.mileren.rackspace.examples.Data");
                int i = 0;
                while (rs.next()) {
                    System.out.println("Data [" + i++ + "] " + rs.getString ("data"));
                }
            } finally {
                // The statement is closed before the connection, and closing it also closes its
                // ResultSet.
                if (st != null) {
                    st.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
        }
    }

    /**
     * For i = 5 this gives address "5 Broadway", socialSecurity 1232287647 and salary 10005. For i
     * from 0 to 999, salaries run from 10000 to 10999, which is the range main queries.
     */
    public static Map<String, Object> createInfo(long i) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("address", i + " Broadway");
        info.put("socialSecurity", 1232287642L + i);
        info.put("salary", 10000L + i);
        return info;
    }

    public static void main(String[] args) throws Exception {
        // First, we need to get the properties for Rackspace
        Properties props = loadProperties();
        String user = props.getProperty("user");
        // The key is read here as "apiKey" but is passed to the handler as "apiKei", the key its
        // init reads.
        String apiKey = props.getProperty("apiKey");

        System.out.println("Deploying Data Grid..");
        // The returned locator is used for the admin, the GUI and the JDBC connection.
        String locator = startESMNode("gs-esm-manager", user, apiKey);
        startGUI(locator);

        // Create an admin using the locator of the ESM we have just started
        Admin admin = new AdminFactory().addLocator(locator)
                                        .createAdmin();
        
        // Wait for this ESM to start (discover it)
        ElasticServiceManager esm = admin.getElasticServiceManagers()
                                         .waitForAtLeastOne();

        /*
         * This is where it all takes place:
         * our ESM is now waiting for us to issue the deployment command
         * to deploy a data grid, which is simply done by deploying the
         * data grid archive and giving it a deployment template
         * instance.
         * 
         * The deployment will:
         *   - Use our Rackspace handler
         *   - Give it our user name and API Key to be able to access
         *     the relevant account
         *   - The prefix given to machines on rackspace
         *   - Generates a data grid with the name "myElasticDataGrid"
         *   - Configures the total storage capacity to be 1G (min) to
         *     2G (max)
         *   - Gives each GSA 250MB of RAM and a max of 250MB of RAM
         */
        ProcessingUnit pu = esm.deploy(new ElasticDataGridDeployment("myElasticDataGrid")
                .elasticScaleHandler(new ElasticScaleHandlerConfig("com.mileren.rackspace.esm.RackspaceElasticHandler")
                        .addProperty("user", user)
                        .addProperty("apiKei", apiKey)
                        .addProperty("machineNamePrefix", "gs-esm-gsa"))
                .capacity("1G", "2G")
                .highlyAvailable(false)
                .publicDeploymentIsolation()
                .maximumJavaHeapSize("250m")
                .initialJavaHeapSize("250m")
         );

        // If any step fails, the grid is undeployed and the JVM exits with status 1. On success
        // the grid stays deployed.
        try {
            /*
             * Wait to discover any deployed space; this is just
             * a concise way to assure the data grid is bootstrapped...
             */
            System.out.println("Waiting for data grid deployment completion ..");
            // Blocks until a space of this processing unit is discovered.
            Space space = pu.waitForSpace();
            /*
             * This will guarantee all instances (storage and backups)
             * are bootstrapped..
             */
            while (!space.waitFor(space.getTotalNumberOfInstances(),
                                       10,
                                       TimeUnit.SECONDS)) {
                // Printed after each 10-second wait that ends short of the total. The loop has no
                // overall time limit.
                System.out.println("Waiting for all partitions to deploy. Available: " + space.getNumberOfInstances() + ", " +
                                   "Required: " + space.getTotalNumberOfInstances());
            }
            System.out.println("All instances have been deployed, the Data Grid is ready for action");

            // Create a normal gigaspace instance on the discovered single space
            // instance.
            GigaSpace gigaSpace = space.getGigaSpace();

            // Writing 1000 objects
            System.out.println("Writing 1000 objects");
            for (long i = 0; i < 1000; ++i) {
                gigaSpace.write(new Data(i, "message" + i, createInfo(i)));
            }

            /*
             * Use an indexed query to get all elements matching their
             * salary range
             */
            System.out.println("Reading 1000 objects");
            // Integer.MAX_VALUE removes the result cap. The range 10000 <= salary < 11000 covers
            // all 1000 written entries.
            Data[] d = (Data[]) gigaSpace.readMultiple(new SQLQuery(Data.class, "info.salary < 11000 and info.salary >= 10000"), Integer.MAX_VALUE);
            System.out.println("SQLQuery<Data>(Data.class, info.salary < 15000 and info.salary >= 8000) results -> [" + d.length + " ]");

            System.out.println("Reading 1000 using JDBC connector objects");
            JDBCQuery.testJDBC(locator);
            System.out.println("Done!");

            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Caught exception: Undeploying... ");
            pu.undeploy();
            System.exit(1);
        }
    }

    private static Properties loadProperties() throws IOException {
        Properties props = new Properties();
        File file = new File(RACKSPACE_PROPERTIES_FILE);
        // On the first run a template with placeholder values is written and an exception is
        // thrown, so the demo stops until the values are edited.
        if (!file.exists()) {
            props.put("user", "MY_RACKSPACE_USERNAME");
            props.put("apiKey", "MY_RACKSPACE_ACCESS_KEY");
            FileWriter writer = new FileWriter(file);
            try {
                props.store(writer, "Generated properties file for ESM Demo Rackspace properties");
            } finally {
                writer.close();
            }
            throw new FileNotFoundException("Could not find properties file: " + file.getAbsolutePath() + ". " +
                    "A default one was created, " +
                    "please set the values according to your Rackspace account");
        } else {
            Reader reader = new FileReader(file);
            try {
                props.load(reader);
            } finally {
                reader.close();
            }
            return props;
        }
    }

    private static void startGUI(String locator) throws IOException {
        // Open command window and run the gs-ui script
        ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", "start", "c:/Mileren/mileren-xap-premium-7.1.1-ga/bin/gs-ui.bat");
        pb.environment().put("LOOKUPLOCATORS", locator);
        pb.start();
    }

    /**
     * Returns the first private address of the named server as the lookup locator. An empty
     * address set throws.
     */
    private static String startESMNode(String name, String user, String apiKey) throws IOException {
        Deployer deployer = null;

        try {
            deployer = new Deployer(user, apiKey);
            System.out.println("Checking if server already exists.");
            Server server = deployer.getServer(name);
            // An existing server with this name is reused as it is, and no new machine is
            // launched.
            if (server != null) {
                // Server exists, return its IP
                String locator =(String) server.getAddresses().getPrivateAddresses().toArray()[0];
                System.out.println("Server " + name + " already exists, locator = " + locator);

                return locator;
            }

            server = deployer.launchESMMachine(name, null);
            if (server == null) {
                throw new IllegalStateException("Failed to start MileRen server!");
            }
            return (String) server.getAddresses().getPrivateAddresses().toArray()[0];
        } finally {
            // This runs on every exit, including the early return for an existing server, so the
            // deployer is always destroyed before the caller gets the locator.
            if (deployer != null) {
                deployer.destroy();
            }
        }
    }

    private ESMDemo() {
    }
}
