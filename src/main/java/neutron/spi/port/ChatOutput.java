package neutron.spi.port;

/** Routing point for adapter-originated chat output. */
public interface ChatOutput {

  /** Send a chat message. */
  boolean send(final String plaintext);
}
