// Stand-in of the host platform's API: this server instance (cluster name from the setting host.cluster.name).
package kd.bos.instance;

public class Instance {

    public static String getClusterName() {
        return System.getProperty("host.cluster.name", "local");
    }
}
