/*
 * Port that configures a connection proxy and a blocklist bypass, each with its own supports
 * check.
 */
package neutron.spi.port;

public interface ServerConnections {
    boolean supportsProxy();
    boolean supportsBlocklist();
    void proxy(String host, int port, String username, String password);
    void bypassBlocklist(boolean bypass);
}
