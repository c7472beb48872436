/*
 * Unchecked exception carrying the missing symbol, release id and namespace as public fields, so
 * handlers can read them without parsing the message.
 */
package neutron.spi;

/** A missing mapped symbol for a release. */
public final class UnresolvedSymbolException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public final String symbol;

  public final String releaseId;

  public final String namespace;

  public UnresolvedSymbolException(final String symbol, final String releaseId, final String namespace) {
    // Message format example: symbol foo on release bar in namespace baz gives "unresolved foo on
    // bar (baz)".
    super("unresolved " + symbol + " on " + releaseId + " (" + namespace + ")");
    this.symbol = symbol;
    this.releaseId = releaseId;
    this.namespace = namespace;
  }
}
