/*
 * Stand-in version adapter, not a real one: ServerConnections over the stand-in game's network
 * connection. The proxy goes straight to the core's SocksRoute: each connection records its
 * destination as it starts (the game keeps the name as typed, so an unresolved name goes through
 * the proxy, which resolves it) and its channel has the SOCKS5 handler put first when the route
 * says so. With the bypass on, a blocklisted server is joined anyway.
 */
package standin.adapter;

import java.net.InetSocketAddress;

import neutron.core.net.SocksRoute;
import neutron.spi.port.ServerConnections;
import standin.game.Hooks;

final class ConnectionsPort extends Port implements ServerConnections {
    private final SocksRoute route = new SocksRoute();
    private String proxy;
    private boolean bypass;
    private final Hooks connections = new Hooks() {
        @Override
        public boolean blocked(String host, boolean blocked) {
            if (blocked && bypass) say("blocklist bypassed for " + host);
            return blocked && !bypass;
        }

        @Override
        public void connecting(Object key, InetSocketAddress destination) {
            route.connecting(key, destination.isUnresolved() ? null : destination.getAddress());
            if (proxy != null) say("connecting to " + destination.getHostString() + ":" + destination.getPort()
                    + (destination.isUnresolved() ? " by name" : " by address") + ", proxy " + proxy);
        }

        @Override
        public void channel(Object key, Object channel) {
            route.initialize(key, channel);
        }
    };

    ConnectionsPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public boolean supportsProxy() { return true; }
    @Override public boolean supportsBlocklist() { return true; }

    @Override
    public void proxy(String host, int port, String username, String password) {
        route.configure(host, port, username, password);
        proxy = host == null ? null : host + ":" + port;
        say(host == null ? "proxy off" : "proxy SOCKS5 " + proxy + (username.isEmpty() ? "" : " as " + username));
        listen();
    }

    @Override
    public void bypassBlocklist(boolean bypass) {
        this.bypass = bypass;
        say("bypass blocklist " + bypass);
        listen();
    }

    private void listen() {
        mc.hooks.remove(connections);
        if (proxy != null || bypass) mc.hooks.add(connections);
    }
}
