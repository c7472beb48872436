/*
 * Negotiates a SOCKS5 CONNECT tunnel on a Netty channel before application traffic may pass. It
 * intercepts the outbound connect and either connects straight to a local destination or resolves
 * and connects to the proxy. On channelActive it sends the method greeting, and channelRead then
 * drives a state machine through optional username/password authentication, the CONNECT request
 * and the variable-length reply. Writes issued before the tunnel is up are queued and replayed,
 * and a 10 s deadline bounds the whole process. READY and FAILED are one-way: ready removes the
 * handler, while fail closes the channel and fails every pending promise.
 */
package neutron.core.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class Socks5Handler extends ChannelDuplexHandler {
    /**
     * METHOD through BOUND_ADDRESS each name the reply segment currently being collected into
     * reply; READY and FAILED are terminal and turn fail into a no-op.
     */
    private enum Phase { TCP, DIRECT, METHOD, AUTH, HEADER, DOMAIN_LENGTH, BOUND_ADDRESS, READY, FAILED }

    /**
     * Indexed by the CONNECT reply code; slot 0 is success and is never read, and codes from 9 up
     * fall back to "unknown reply code".
     */
    private static final String[] ERRORS = {
        "", "general server failure", "connection prohibited by ruleset",
        "network unreachable", "host unreachable", "connection refused",
        "TTL expired", "command unsupported", "address type unsupported"
    };

    /**
     * A write issued before the tunnel is ready, kept with its promise so it can be forwarded in
     * order or failed with the handshake error.
     */
    private static final class Write {
        final Object message;
        final ChannelPromise promise;

        Write(Object message, ChannelPromise promise) {
            this.message = message;
            this.promise = promise;
        }
    }

    private final String proxyHost;
    private final int proxyPort;
    private final String username;
    private final String password;
    private final ArrayDeque<Write> writes = new ArrayDeque<>();
    /**
     * 257 bytes is the largest segment: a domain name of up to 255 bytes plus the 2 port bytes.
     */
    private final byte[] reply = new byte[257];
    private int received;
    /**
     * Stays 0 until the greeting is sent, which channelRead treats as data arriving too early.
     */
    private int expected;
    private Phase phase = Phase.TCP;
    private InetSocketAddress destination;
    /**
     * The caller's connect promise, completed only by ready or fail; being non-null also marks
     * that connect was already called.
     */
    private ChannelPromise connection;
    private ScheduledFuture<?> deadline;
    /**
     * Kept so writes arriving after the failure are failed with the same cause.
     */
    private Throwable failure;

    private Socks5Handler(String host, int port, String username, String password) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.username = username;
        this.password = password;
    }

    /**
     * The handler goes first in the pipeline so it sees connect and raw bytes before any other
     * handler; if installing throws, the channel is closed before the error is rethrown.
     */
    static void install(Object nativeChannel, String host, int port, String username,
            String password) {
        Channel channel = (Channel) nativeChannel;
        try {
            channel.pipeline().addFirst("neutron-socks5",
                    new Socks5Handler(host, port, username, password));
        } catch (RuntimeException | LinkageError e) {
            channel.close();
            throw e;
        }
    }

    @Override
    public void connect(ChannelHandlerContext ctx, SocketAddress remote,
            SocketAddress local, ChannelPromise promise) {
        if (connection != null) {
            promise.tryFailure(new java.io.IOException("SOCKS5 connection already started"));
            return;
        }
        connection = promise;
        // Cancelling the caller's promise tears the attempt down through fail.
        promise.addListener(f -> {
            if (f.isCancelled()) fail(ctx, new java.io.IOException("SOCKS5 connection cancelled"));
        });
        if (promise.isCancelled()) return;
        destination = (InetSocketAddress) remote;
        // Local destinations skip the proxy and get no deadline; channelActive then calls ready
        // directly.
        if (SocksRoute.local(destination.getAddress())) {
            phase = Phase.DIRECT;
            ctx.connect(remote, local).addListener(f -> {
                if (!f.isSuccess()) fail(ctx, f.cause());
            });
            return;
        }
        // One deadline covers proxy resolution, the TCP connect and the whole handshake; ready or
        // fail cancels it.
        deadline = ctx.executor().schedule(() -> fail(ctx, new java.net.SocketTimeoutException(
                "SOCKS5 connect or handshake timed out after 10 s")),
                10, TimeUnit.SECONDS);
        if (proxyHost.trim().isEmpty()) {
            fail(ctx, new java.io.IOException("SOCKS5 proxy host is empty"));
            return;
        }
        // Resolution may block, so it runs on the common pool, and the result is handled back on
        // ctx.executor() so phase and ctx are touched only on the channel's thread.
        CompletableFuture.supplyAsync(() -> new InetSocketAddress(proxyHost, proxyPort))
                .whenCompleteAsync((proxy, error) -> {
                    // If a timeout or cancellation failed the attempt meanwhile, phase is FAILED
                    // and the result is ignored.
                    if (phase != Phase.TCP) return;
                    if (error != null || proxy.isUnresolved()) {
                        fail(ctx, new java.io.IOException(
                                "Could not resolve SOCKS5 proxy " + proxyHost, error));
                    } else {
                        // Connects to the proxy, not the destination; the destination is named
                        // later in the CONNECT request.
                        ctx.connect(proxy, local).addListener(f -> {
                            if (!f.isSuccess()) {
                                fail(ctx, new java.io.IOException(
                                        "Could not connect to SOCKS5 proxy " + proxy, f.cause()));
                            }
                        });
                    }
                }, ctx.executor());
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        if (phase == Phase.DIRECT) {
            ready(ctx);
            return;
        }
        if (phase != Phase.TCP) return;
        // Greeting is version 5 with one method: 2 (username/password) when credentials are set,
        // else 0 (none); the 2-byte reply carries version and chosen method. expect runs before
        // send so the reply always finds its length set.
        expect(Phase.METHOD, 2);
        send(ctx, ctx.alloc().buffer(3).writeByte(5).writeByte(1)
                .writeByte(authenticated() ? 2 : 0));
        // Without auto-read, nothing arrives unless a read is requested here.
        if (!ctx.channel().config().isAutoRead()) ctx.read();
    }

    private boolean authenticated() {
        // Either credential being non-empty selects username/password; credential then requires
        // both to hold 1 to 255 bytes, so having only one set fails once the method is accepted.
        return !username.isEmpty() || !password.isEmpty();
    }

    private void send(ChannelHandlerContext ctx, ByteBuf packet) {
        ctx.writeAndFlush(packet).addListener(f -> {
            if (!f.isSuccess()) {
                fail(ctx, new java.io.IOException("Unable to write SOCKS5 handshake", f.cause()));
            }
        });
    }

    private void expect(Phase next, int length) {
        phase = next;
        received = 0;
        expected = length;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) {
        try {
            if (!(message instanceof ByteBuf)) {
                throw new java.io.IOException("Unexpected SOCKS5 response");
            }
            ByteBuf bytes = (ByteBuf) message;
            // One buffer may hold several segments; a 10-byte IPv4 CONNECT reply fills the 4-byte
            // header, advance sets 6 more, and the loop finishes BOUND_ADDRESS in the same call.
            while (bytes.isReadable() && phase != Phase.READY && phase != Phase.FAILED) {
                if (expected == 0) {
                    throw new java.io.IOException("Unexpected data before SOCKS5 greeting");
                }
                // Partial segments accumulate in reply at offset received across reads.
                int count = Math.min(expected - received, bytes.readableBytes());
                bytes.readBytes(reply, received, count);
                received += count;
                if (received == expected) advance(ctx);
            }
            // Bytes after the reply belong to the tunnelled stream; retain balances the release in
            // finally.
            if (phase == Phase.READY && bytes.isReadable()) {
                ctx.fireChannelRead(bytes.retain());
            }
        } catch (java.io.IOException | IllegalArgumentException invalid) {
            fail(ctx, invalid);
        } finally {
            ReferenceCountUtil.release(message);
        }
    }

    private void advance(ChannelHandlerContext ctx) throws java.io.IOException {
        // Unsigned bytes 0 and 1 of the segment just completed; in DOMAIN_LENGTH, first is the
        // length byte.
        int first = reply[0] & 0xff;
        int second = reply[1] & 0xff;
        switch (phase) {
            case METHOD:
                // The proxy must choose exactly the method that was offered.
                if (first != 5 || second != (authenticated() ? 2 : 0)) {
                    throw new java.io.IOException(
                            "SOCKS5 proxy rejected the offered authentication method (method "
                            + second + ")");
                }
                if (authenticated()) {
                    byte[] user = credential(username);
                    byte[] pass = credential(password);
                    // Sub-negotiation is version 1 followed by length-prefixed username and
                    // password; success is the reply 1, 0.
                    expect(Phase.AUTH, 2);
                    send(ctx, ctx.alloc().buffer(3 + user.length + pass.length).writeByte(1)
                            .writeByte(user.length).writeBytes(user)
                            .writeByte(pass.length).writeBytes(pass));
                } else {
                    sendConnect(ctx);
                }
                break;
            case AUTH:
                if (first != 1 || second != 0) {
                    throw new java.io.IOException("SOCKS5 username/password authentication rejected");
                }
                sendConnect(ctx);
                break;
            case HEADER:
                // Header is version, reply code, reserved byte (must be 0) and address type.
                if (first != 5 || reply[2] != 0) {
                    throw new java.io.IOException("Invalid SOCKS5 CONNECT reply");
                }
                if (second != 0) {
                    throw new java.io.IOException("SOCKS5 CONNECT failed (" + second + "): "
                            + (second < ERRORS.length ? ERRORS[second] : "unknown reply code"));
                }
                // Bound address sizes include the 2 port bytes: IPv4 4+2=6, IPv6 16+2=18; a domain
                // first needs its length byte.
                switch (reply[3]) {
                    case 1: expect(Phase.BOUND_ADDRESS, 6); break;
                    case 4: expect(Phase.BOUND_ADDRESS, 18); break;
                    case 3: expect(Phase.DOMAIN_LENGTH, 1); break;
                    default: throw new java.io.IOException("Invalid SOCKS5 bound address type");
                }
                break;
            case DOMAIN_LENGTH:
                if (first == 0) throw new java.io.IOException("Empty SOCKS5 bound domain name");
                // A length byte of 11 means 13 more bytes; the maximum, 257, fits reply.
                expect(Phase.BOUND_ADDRESS, first + 2);
                break;
            case BOUND_ADDRESS:
                // The bound address is only consumed, never parsed.
                ready(ctx);
                break;
            default:
                throw new java.io.IOException("Unexpected SOCKS5 reply");
        }
    }

    private static byte[] credential(String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        if (bytes.length == 0 || bytes.length > 255) {
            throw new java.io.IOException(
                    "SOCKS5 username and password must each contain 1 to 255 UTF-8 bytes");
        }
        return bytes;
    }

    private void sendConnect(ChannelHandlerContext ctx) throws java.io.IOException {
        String host = destination.getHostString();
        byte[] address;
        int type;
        // A name is sent (type 3) when the address is unresolved or the host string is a name
        // rather than the literal address; any host string with a colon is taken as an IPv6
        // literal, since its text can differ from getHostAddress.
        if (destination.isUnresolved()
                || (!host.equals(destination.getAddress().getHostAddress()) && host.indexOf(':') < 0)) {
            address = java.net.IDN.toASCII(host).getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            if (address.length == 0 || address.length > 255) {
                throw new java.io.IOException("Invalid SOCKS5 destination name");
            }
            type = 3;
        } else {
            address = destination.getAddress().getAddress();
            // Raw address bytes: 4 bytes select type 1, 16 select type 4.
            type = address.length == 4 ? 1 : 4;
        }
        // Request is version 5, command 1 (CONNECT), reserved 0, type, optional length byte,
        // address and 2-byte port; 7 extra bytes cover all fixed fields.
        ByteBuf packet = ctx.alloc().buffer(7 + address.length).writeByte(5).writeByte(1)
                .writeByte(0).writeByte(type);
        if (type == 3) packet.writeByte(address.length);
        expect(Phase.HEADER, 4);
        send(ctx, packet.writeBytes(address).writeShort(destination.getPort()));
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // Queued writes are neither sent nor flushed until ready replays them in order.
        if (phase == Phase.READY) ctx.write(msg, promise);
        else if (phase != Phase.FAILED) writes.add(new Write(msg, promise));
        else {
            ReferenceCountUtil.release(msg);
            promise.tryFailure(failure);
        }
    }

    @Override
    public void flush(ChannelHandlerContext ctx) {
        // Flushes before READY are dropped; ready flushes the replayed writes itself.
        if (phase == Phase.READY) ctx.flush();
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Handshake reads are hidden from downstream handlers, but reads are still requested when
        // auto-read is off.
        if (phase == Phase.READY) ctx.fireChannelReadComplete();
        else if (phase != Phase.FAILED && !ctx.channel().config().isAutoRead()) ctx.read();
    }

    private void ready(ChannelHandlerContext ctx) {
        // phase is set before remove so the handlerRemoved call it triggers finds READY and does
        // not fail.
        phase = Phase.READY;
        if (deadline != null) deadline.cancel(false);
        ctx.pipeline().remove(this);
        Write write;
        while ((write = writes.poll()) != null) ctx.write(write.message, write.promise);
        ctx.flush();
        // channelActive was withheld during negotiation, so downstream handlers see it only now,
        // after the queued writes are flushed.
        ctx.fireChannelActive();
        connection.trySuccess();
    }

    private void fail(ChannelHandlerContext ctx, Throwable reason) {
        // Only the first failure counts; later causes are ignored.
        if (phase == Phase.READY || phase == Phase.FAILED) return;
        phase = Phase.FAILED;
        failure = reason;
        if (deadline != null) deadline.cancel(false);
        // connection is null when the failure comes before connect, e.g. through exceptionCaught.
        if (connection != null) connection.tryFailure(reason);
        Write write;
        while ((write = writes.poll()) != null) {
            ReferenceCountUtil.release(write.message);
            write.promise.tryFailure(reason);
        }
        ctx.close();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        fail(ctx, cause);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // The connect promise is failed before inactive is forwarded, so it carries this reason.
        fail(ctx, new java.io.IOException("SOCKS5 proxy closed the connection during negotiation"));
        ctx.fireChannelInactive();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Any removal before READY aborts the handshake; ready's own removal is a no-op because
        // phase is already READY.
        fail(ctx, new java.io.IOException("SOCKS5 handler removed during negotiation"));
    }
}
