/*
 * Runs each HTTP or HTTPS call on a shared daemon pool while the caller waits against a deadline.
 * execute checks the URI and builds the request head through HttpMessage. It wraps the exchange in
 * a Call whose FutureTask owns a direct socket, and records it in active so close can cancel it.
 * The deadline fixed at the start of execute bounds connect, socket reads and the caller's wait;
 * remainingMillis turns it into millisecond timeouts. The public methods differ only in body
 * limit, error-body handling and timeout, and badges adapts the same path to
 * BadgeSession.Transport.
 */
package neutron.core.net;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import neutron.core.portable.badges.BadgeSession;

public final class HttpTransport implements Closeable {
	/**
	 * Shared by all instances: no core threads, at most eight, and idle threads end after five
	 * seconds. The SynchronousQueue holds nothing, so a ninth concurrent call is rejected rather
	 * than queued, and execute reports that as transport busy.
	 */
	private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(0, 8, 5,
			TimeUnit.SECONDS, new SynchronousQueue<>(), task -> {
				Thread thread = new Thread(task, "Neutron service HTTP");
				thread.setDaemon(true);
				thread.setContextClassLoader(null);
				return thread;
			});

	/**
	 * Counts threads running calls across every instance, not only this one.
	 */
	static int runningCalls() {
		return IO.getActiveCount();
	}

	private final int timeoutMillis;
	/**
	 * Calls started and not yet finished; guarded by this object's lock together with closed.
	 */
	private final Set<Call> active = new HashSet<>();
	private boolean closed;

	public HttpTransport() {
		this(5000);
	}

	public HttpTransport(int timeoutMillis) {
		if (timeoutMillis <= 0)
			throw new IllegalArgumentException("Expected positive call timeout");
		this.timeoutMillis = timeoutMillis;
	}

	public static final class Response {
		public final int status;
		public final String retryAfter;
		public final byte[] body;

		Response(int status, String retryAfter, byte[] body) {
			this.status = status;
			this.retryAfter = retryAfter;
			this.body = body;
		}
	}

	/**
	 * Badge calls always POST with error bodies dropped, so any status other than 200 arrives with
	 * an empty body.
	 */
	public BadgeSession.Transport badges() {
		return (endpoint, headers, body) -> {
			if (body == null)
				throw new IllegalArgumentException("Missing POST body");

			// Watch calls get a longer deadline than the regular call timeout.
			Response response = execute(endpoint, headers, body, false,
					HttpMessage.MAX_BODY, endpoint.getPath().endsWith("/v1/watch") ? 32000 : timeoutMillis);
			return new BadgeSession.Response(response.status, response.retryAfter, response.body);
		};
	}

	public Response get(URI endpoint, Map<String, String> headers) throws IOException {
		return execute(endpoint, headers, null, true, HttpMessage.MAX_BODY);
	}

	/**
	 * Asset fetches drop the body of non-200 responses and cap it at the caller's limit, which may
	 * be at most 8388608 bytes.
	 */
	public Response asset(URI endpoint, int maxBytes) throws IOException {
		if (maxBytes <= 0 || maxBytes > 8 * 1024 * 1024)
			throw new IOException("Invalid asset size");
		return execute(endpoint, Collections.emptyMap(), null, false, maxBytes);
	}

	public Response post(URI endpoint, Map<String, String> headers, byte[] body)
			throws IOException {
		if (body == null)
			throw new IllegalArgumentException("Missing POST body");
		return execute(endpoint, headers, body, true, HttpMessage.MAX_BODY);
	}

	private Response execute(URI endpoint, Map<String, String> headers, byte[] body,
			boolean allowErrorBody, int maxBody) throws IOException {
		return execute(endpoint, headers, body, allowErrorBody, maxBody, timeoutMillis);
	}

	private Response execute(URI endpoint, Map<String, String> headers, byte[] body,
			boolean allowErrorBody, int maxBody, int timeoutMillis) throws IOException {
		// The deadline is fixed before validation and submission, so their time counts against the
		// same budget.
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
		if (Thread.currentThread().isInterrupted())
			throw new InterruptedIOException("HTTP call interrupted");

		boolean secure = "https".equalsIgnoreCase(endpoint.getScheme());
		// A missing port (-1) passes here, and exchange later replaces it with the scheme default.
		if (!secure && !"http".equalsIgnoreCase(endpoint.getScheme()) || endpoint.getHost() == null
				|| endpoint.getUserInfo() != null || endpoint.getFragment() != null
				|| endpoint.getPort() > 65535)
			throw new IOException("Expected an absolute HTTP service URI");

		// Header checks run here on the caller's thread, so bad headers fail before any thread or
		// socket is used.
		String head = HttpMessage.request(endpoint, headers, body);
		// The clone keeps later changes by the caller out of what the worker sends.
		byte[] request = body == null ? null : body.clone();
		Call call = new Call(endpoint, secure, head, request, deadline, allowErrorBody, maxBody);
		try {
			// Checking closed and registering under one lock means close either sees this call or
			// makes it fail. A rejected submit throws before the add.
			synchronized (this) {
				if (closed)
					throw new IOException("HTTP transport closed");
				IO.execute(call.task);
				active.add(call);
			}
			// Waits only for the time left. The remainingMillis check after it reports a result
			// obtained once the deadline has passed as a timeout.
			Response response = call.task.get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
			remainingMillis(deadline);
			return response;
		} catch (TimeoutException e) {
			throw new SocketTimeoutException("HTTP call timed out");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("HTTP call interrupted");
		} catch (CancellationException e) {
			throw new IOException("HTTP call cancelled", e);
		} catch (RejectedExecutionException e) {
			throw new IOException("HTTP transport busy", e);
		} catch (ExecutionException e) {
			// Unwraps the worker's failure so callers see the original IOException or Error; any
			// other throwable is wrapped.
			Throwable cause = e.getCause();
			if (cause instanceof IOException)
				throw (IOException) cause;
			if (cause instanceof Error)
				throw (Error) cause;
			throw new IOException("HTTP call failed", cause);
		} finally {
			// Always runs, so a timed-out or interrupted wait still interrupts the worker and
			// closes its socket, and the call leaves active.
			call.cancel();
			synchronized (this) {
				active.remove(call);
			}
		}
	}

	private static final class Call {
		/**
		 * Proxy.NO_PROXY gives a direct socket. Creating it as a field lets cancel close it even
		 * while connect is still in progress.
		 */
		final Socket tcp = new Socket(Proxy.NO_PROXY);
		final FutureTask<Response> task;

		Call(URI endpoint, boolean secure, String head, byte[] body, long deadline,
				boolean allowErrorBody, int maxBody) {
			task = new FutureTask<>(() -> {
				// The worker closes the socket when the exchange ends, whatever the outcome.
				try (Socket owned = tcp) {
					return exchange(owned, endpoint, secure, head, body, deadline,
							allowErrorBody, maxBody);
				}
			});
		}

		private static Response exchange(Socket tcp, URI endpoint, boolean secure, String head,
				byte[] body, long deadline, boolean allowErrorBody, int maxBody) throws IOException {

			String host = endpoint.getHost();
			// getHost keeps IPv6 brackets, which must be removed for InetSocketAddress and the TLS
			// host name.
			if (host.startsWith("["))
				host = host.substring(1, host.length() - 1);
			int port = endpoint.getPort();
			if (port < 0)
				port = secure ? 443 : 80;
			InetSocketAddress peer = new InetSocketAddress(host, port);

			tcp.connect(peer, remainingMillis(deadline));
			// The read timeout is set once from the time left, so it bounds each blocking read,
			// not their total. The caller's timed wait and cancel enforce the overall deadline.
			tcp.setSoTimeout(remainingMillis(deadline));
			if (!secure)
				return send(tcp, head, body, deadline, allowErrorBody, maxBody);

			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			// Wraps the connected socket with autoClose true. HTTPS endpoint identification makes
			// the handshake check the certificate against the host name.
			try (SSLSocket tls = (SSLSocket) factory.createSocket(tcp, host, port, true)) {
				SSLParameters parameters = tls.getSSLParameters();
				parameters.setEndpointIdentificationAlgorithm("HTTPS");
				tls.setSSLParameters(parameters);
				tls.startHandshake();
				return send(tls, head, body, deadline, allowErrorBody, maxBody);
			}
		}

		private static Response send(Socket tcp, String head, byte[] body, long deadline,
				boolean allowErrorBody, int maxBody) throws IOException {
			// Fails before writing if connecting or the handshake used up the deadline.
			remainingMillis(deadline);
			OutputStream out = tcp.getOutputStream();
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			if (body != null)
				out.write(body);
			out.flush();
			return HttpMessage.read(tcp.getInputStream(), allowErrorBody, maxBody);
		}

		/**
		 * Interrupting the task alone does not unblock socket I/O, so the socket is also closed,
		 * which makes a blocked connect, read or write fail.
		 */
		void cancel() {
			task.cancel(true);
			try {
				tcp.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static int remainingMillis(long deadline) throws SocketTimeoutException {
		long remaining = deadline - System.nanoTime();
		if (remaining <= 0)
			throw new SocketTimeoutException("HTTP call timed out");
		// Rounds down but never below 1, because a socket timeout of 0 means no timeout; for
		// example, 400000 ns left gives 1 ms.
		return (int) Math.max(1, TimeUnit.NANOSECONDS.toMillis(remaining));
	}

	@Override
	public synchronized void close() {
		closed = true;
		for (Call call : active)
			call.cancel();
		active.clear();
	}
}
