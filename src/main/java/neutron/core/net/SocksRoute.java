/*
 * Decides per connection whether traffic goes through the configured SOCKS5 proxy and installs the
 * handler when it does. A caller records the decision under a key with connecting, then passes the
 * same key and the channel to initialize, which consumes the entry. Keys are held weakly, so
 * entries never consumed do not keep their keys alive.
 */
package neutron.core.net;

import java.util.Map;

public final class SocksRoute {
    private static final class Config {
        final String host;
        final int port;
        final String username;
        final String password;

        Config(String host, int port, String username, String password) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
        }
    }

    private final Map<Object, Config> pending = new java.util.WeakHashMap<>();
    private volatile Config configured;

    public void configure(String host, int port, String username, String password) {
        // A null host turns proxying off; connecting snapshots the config, so later calls leave
        // recorded connections unchanged.
        configured = host == null ? null : new Config(host, port, username, password);
    }

    public void connecting(Object key, java.net.InetAddress destination) {
        Config config = configured;
        boolean useProxy = config != null && !local(destination);
        // WeakHashMap is not thread-safe, so every access locks on it.
        synchronized (pending) {
            if (useProxy) pending.put(key, config);
            else pending.remove(key);
        }
    }

    /**
     * A null address is not local, so an unknown destination goes through the proxy.
     */
    static boolean local(java.net.InetAddress address) {
        if (address == null) return false;
        if (!address.isLoopbackAddress() && !address.isAnyLocalAddress() && !address.isLinkLocalAddress()
                && !address.isSiteLocalAddress()) {
            // IPv6 unique local addresses (fc00::/7)
            if (address instanceof java.net.Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc) {
                return true;
            }
            try {
                // An address bound to a local interface counts as local; lookup errors count as
                // not local.
                return java.net.NetworkInterface.getByInetAddress(address) != null;
            } catch (java.net.SocketException ignored) {
                return false;
            }
        }
        return true;
    }

    public void initialize(Object key, Object channel) {
        Config config;
        synchronized (pending) {
            config = pending.remove(key);
        }
        // No entry means the connection proceeds without a proxy; removing the entry makes a
        // second initialize do nothing.
        if (config == null) return;
        Socks5Handler.install(channel, config.host, config.port, config.username, config.password);
    }
}
