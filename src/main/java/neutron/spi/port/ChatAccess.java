/*
 * Hands chat presentation to a core-supplied Presentation. The adapter gives it opaque host
 * Message handles, and it returns the Row list to display, with a prefix and suffix around each
 * message's text. The same object also answers copy text, history limit, background color, text
 * shadow, scale and slide timing. Row keeps a reference to its Message, so copy requests get back
 * to the host line and its plain text, receipt time and stacking key.
 */
package neutron.spi.port;

import java.util.List;

/** Chat presentation hooks: row layout, copying, scale, and slide timing. */
public interface ChatAccess {

  void setPresentation(final Presentation presentation);

  /** Chat presentation contract. */
  interface Presentation {

    /** Host message rows to display. */
    List<Row> rows(final List<? extends Message> messages);

    /** Text to place on the clipboard when a chat line is copied. */
    String textToCopy(final Row row, final int lineWithinMessage, final boolean fullLine);

    /** Limit of the chat history. */
    int historyLimit();

    /** Background color for the given opacity. */
    int background(final int opacity);

    /** Whether chat text has a shadow. */
    boolean textShadow();

    /** Chat scale for the given factor. */
    float scale(final float factor);

    /** Slide progress for a new-message animation. */
    float slide(final long frames);
  }

  /** One chat row: the host message plus the decoration around its text. */
  final class Row {

    /** The host message this line came from. */
    public final Message message;

    /** Decoration drawn before the message text. */
    public final String prefix;

    /** Decoration drawn after the message text. */
    public final String suffix;

    /**
     * The row stores the message reference as passed, so it keeps identity with the adapter's host
     * line.
     */
    public Row(final Message message, final String prefix, final String suffix) {
      this.message = message;
      this.prefix = prefix;
      this.suffix = suffix;
    }
  }

  /** Opaque handle for a host chat line. */
  interface Message {

    String plainText();

    /** Host receipt time. */
    long receivedMillis();

    /** Key identifying messages that stack together. */
    Object stackingKey();
  }
}
