package neutron.spi;

/** Builds and opens screens by kind. */
public interface ScreenFactory {

  /** Whether an implementation of this kind exists on the loaded adapter. */
  boolean supports(ScreenKind kind);

  /** Construct the kind's screen and open it. */
  void open(ScreenKind kind);

  /** Whether a screen of the kind is currently open. */
  boolean isCurrent(ScreenKind kind);

  /** Close the kind's screen if it is open. */
  void closeIfCurrent(ScreenKind kind);
}
