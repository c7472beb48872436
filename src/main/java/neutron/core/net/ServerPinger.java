package neutron.core.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public final class ServerPinger implements Closeable {
	private static final int TIMEOUT_MS = 3000;

	private final Samples samples = new Samples();
	private final Thread worker;
	private Socket active;
	private boolean closed;

	public ServerPinger(InetSocketAddress peer, String address, int protocol) {
		if (peer.isUnresolved())
			throw new IllegalArgumentException("Expected a connected peer");
		String host = handshakeHost(peer, address);
		worker = new Thread(() -> run(peer, host, protocol), "neutron-server-ping");
		worker.setDaemon(true);
		worker.start();
	}

	private static String handshakeHost(InetSocketAddress peer, String address) {
		if (address == null || address.isEmpty())
			return peer.getHostString();
		if (address.startsWith("[") && address.indexOf(']') > 0)
			return address.substring(1, address.indexOf(']'));
		int colon = address.indexOf(':');
		if (colon < 0 || colon != address.lastIndexOf(':'))
			return address;
		return address.substring(0, colon);
	}

	public int value() {
		return samples.value();
	}

	private void run(InetSocketAddress peer, String host, int protocol) {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				int sample;
				try (Socket socket = new Socket(Proxy.NO_PROXY)) {
					synchronized (this) {
						if (closed)
							return;
						active = socket;
					}
					sample = measure(socket, peer, host, protocol);
				} catch (IOException | SecurityException ignored) {
					sample = -1;
				}
				synchronized (this) {
					active = null;
					if (closed)
						return;
				}
				Thread.sleep(samples.record(sample));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() {
		boolean joinFailed = false;
		synchronized (this) {
			closed = true;
			worker.interrupt();
			if (active != null)
				try {
					active.close();
				} catch (IOException ignored) {
				}
		}
		while (true)
			try {
				worker.join();
				break;
			} catch (InterruptedException e) {
				joinFailed = true;
			}
		if (joinFailed)
			Thread.currentThread().interrupt();
	}

	static final class Samples {
		private volatile int value = -1;
		private long delay = 5000;

		long record(int sample) {
			if (sample < 0) {
				value = -1;
				delay = Math.min(60_000, delay * 2);
			} else {
				int previous = value;
				value = previous < 0 ? sample : (int) Math.round(((double) previous + sample) / 2.0);
				delay = 5000;
			}
			return delay;
		}

		int value() {
			return value;
		}
	}

	private interface ByteReader {
		int read() throws IOException;
	}

	private static int measure(Socket socket, InetSocketAddress peer, String host, int protocol)
			throws IOException {
		if (host.isEmpty() || host.length() > 255 || host.indexOf('\u0000') >= 0)
			throw new IOException("Invalid status handshake host");

		socket.connect(peer, TIMEOUT_MS);
		socket.setTcpNoDelay(true);
		DataInputStream in = new DataInputStream(
				new BufferedInputStream(socket.getInputStream()));
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());

		ByteArrayOutputStream build = new ByteArrayOutputStream();
		DataOutputStream builder = new DataOutputStream(build);
		byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);

		builder.writeByte(0x00);
		writeVarInt(builder, protocol);
		writeVarInt(builder, hostBytes.length);
		builder.write(hostBytes);
		builder.writeShort(peer.getPort());
		builder.writeByte(0x01);
		writeVarInt(out, build.size());
		build.writeTo(out);
		out.write(new byte[] { 0x01, 0x00 });
		out.flush();

		DataInputStream status = readFrame(socket, in, 131074);
		if (readVarInt(status) != 0x00 || readVarInt(status) != status.available())
			throw new IOException("Invalid status response");

		// Ping frame: length 9, packet id 1, echoed token.
		build.reset();
		long challenge = System.nanoTime();
		builder.writeByte(0x09);
		builder.writeByte(0x01);
		builder.writeLong(challenge);
		long start = System.nanoTime();
		build.writeTo(out);
		out.flush();

		DataInputStream pong = readFrame(socket, in, 9);
		if (pong.readUnsignedByte() != 0x01 || pong.readLong() != challenge)
			throw new IOException("Invalid status pong");
		return (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
	}

	private static DataInputStream readFrame(Socket socket, DataInputStream in, int maxLength)
			throws IOException {

		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIMEOUT_MS);
		int length = readVarInt(() -> {
			setReadTimeout(socket, deadline);
			return in.readUnsignedByte();
		});
		if (length < 1 || length > maxLength)
			throw new IOException("Invalid status packet length");

		byte[] frame = new byte[length];
		for (int read = 0; read < length;) {
			setReadTimeout(socket, deadline);
			int count = in.read(frame, read, length - read);
			if (count < 0)
				throw new IOException("Truncated status response");
			read += count;
		}
		return new DataInputStream(new ByteArrayInputStream(frame));
	}

	private static void setReadTimeout(Socket socket, long deadline) throws IOException {
		long remaining = deadline - System.nanoTime();
		if (remaining <= 0)
			throw new SocketTimeoutException("Status response timed out");
		socket.setSoTimeout((int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining)));
	}

	static void writeVarInt(DataOutputStream out, int value) throws IOException {
		while ((value & 0xFFFFFF80) != 0) {
			out.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		out.writeByte(value);
	}

	static int readVarInt(DataInputStream in) throws IOException {
		return readVarInt(in::readUnsignedByte);
	}

	private static int readVarInt(ByteReader in) throws IOException {
		int value = 0;
		for (int shift = 0; shift <= 28; shift += 7) {
			int next = in.read();
			if (shift == 28 && (next & 0xF0) != 0)
				throw new IOException("Oversized VarInt");
			value |= (next & 0x7F) << shift;
			if ((next & 0x80) == 0)
				return value;
		}
		throw new IOException("Oversized VarInt");
	}
}
