/*
 * Names which feature screen is meant when opening, checking or closing a screen, and in screen
 * events.
 */
package neutron.spi;

/** Surface kind; selects which implementations materialize. */
public enum ScreenKind {
  CLICK_GUI,
  REPLAY,
}
