/*
 * Stand-in, not the real game: the game's network connection to a server, made by the console's
 * connect HOST:PORT (for example to the stand-in game server standin.servers.GameServer). A host on
 * the game's blocklist (Minecraft.blockedServers) is refused unless a hook lets it through. An IP
 * address is taken as it is, but a host name stays the name as typed: the hooks see it unresolved
 * as the connection starts, and again with the channel before it connects, and the game resolves a
 * name only where the connect leaves the pipeline for the socket, so a tunnel a hook puts first in
 * the pipeline (a SOCKS5 proxy) sends the name on and its far end resolves it. Connected, the game greets the server with "hello NAME"
 * and prints each line the server answers.
 */
package net.minecraft.network;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.resolver.NoopAddressResolverGroup;
import io.netty.util.NetUtil;
import io.netty.util.concurrent.DefaultThreadFactory;
import net.minecraft.client.Minecraft;
import standin.game.Hooks;

public final class Connection {
    private static final EventLoopGroup NETWORK = new NioEventLoopGroup(1, new DefaultThreadFactory("Netty Client IO", true));
    private final Channel channel;

    private Connection(Channel channel) {
        this.channel = channel;
    }

    public static void connect(Minecraft mc, String address) {
        int colon = address.lastIndexOf(':');
        String host = colon < 0 ? address : address.substring(0, colon);
        int port = colon < 0 ? 25565 : Integer.parseInt(address.substring(colon + 1));
        boolean blocked = Arrays.asList(mc.blockedServers.split(",")).contains(host);
        for (Hooks hook : mc.hooks) blocked = hook.blocked(host, blocked);
        if (blocked) {
            System.out.println("[Game] connect " + address + ": refused, the server is on the blocklist");
            return;
        }
        if (mc.connection instanceof Connection old) old.close();
        mc.join(address);
        Object key = new Object();
        InetSocketAddress destination = NetUtil.isValidIpV4Address(host) || NetUtil.isValidIpV6Address(host)
                ? new InetSocketAddress(NetUtil.createInetAddressFromIpAddressString(host), port)
                : InetSocketAddress.createUnresolved(host, port);
        for (Hooks hook : mc.hooks) hook.connecting(key, destination);
        String greeting = "hello " + mc.player.name + "\n";
        Bootstrap bootstrap = new Bootstrap().group(NETWORK).channel(NioSocketChannel.class)
                .resolver(NoopAddressResolverGroup.INSTANCE).handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        channel.pipeline().addLast(new Greeting(address, greeting));
                        for (Hooks hook : mc.hooks) hook.channel(key, channel);
                        channel.pipeline().addFirst("resolve", new Resolver());
                    }
                });
        mc.connection = new Connection(bootstrap.connect(destination).addListener(done -> {
            if (!done.isSuccess()) System.out.println("[Game] connect " + address + ": failed: " + done.cause());
        }).channel());
    }

    public void close() {
        channel.close();
    }

    /** Resolves a name still unresolved when the connect reaches the socket end of the pipeline. */
    private static final class Resolver extends ChannelOutboundHandlerAdapter {
        @Override
        public void connect(ChannelHandlerContext ctx, SocketAddress remote, SocketAddress local, ChannelPromise promise) {
            InetSocketAddress to = (InetSocketAddress) remote;
            ctx.connect(to.isUnresolved() ? new InetSocketAddress(to.getHostString(), to.getPort()) : to, local, promise);
        }
    }

    /** Greets the server once connected and prints its answers, a line at a time. */
    private static final class Greeting extends ChannelInboundHandlerAdapter {
        private final String address, greeting;
        private final StringBuilder line = new StringBuilder();

        Greeting(String address, String greeting) {
            this.address = address;
            this.greeting = greeting;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            ctx.writeAndFlush(Unpooled.copiedBuffer(greeting, StandardCharsets.UTF_8));
            ctx.fireChannelActive();
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object message) {
            ByteBuf bytes = (ByteBuf) message;
            line.append(bytes.toString(StandardCharsets.UTF_8));
            bytes.release();
            for (int end; (end = line.indexOf("\n")) >= 0; line.delete(0, end + 1)) {
                System.out.println("[Game] server " + address + ": " + line.substring(0, end));
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            System.out.println("[Game] connection " + address + ": " + cause);
            ctx.close();
        }
    }
}
