package neutron.spi.port;

/** Port to the system clipboard for the text fields. */
public interface TextClipboard
{
    /** The clipboard text. */
    String readText();

    /** Writes text to the system clipboard. */
    void writeText(String text);
}
