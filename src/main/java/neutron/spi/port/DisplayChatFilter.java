/*
 * Registers a predicate that decides, per chat text, whether the line is hidden from display.
 */
package neutron.spi.port;

import java.util.function.Predicate;

/** Chat-display filter registration. */
public interface DisplayChatFilter {

  void hideWhen(final Predicate<String> dropChat);
}
