package neutron.spi.port;

/** Port to the text field calculator. */
public interface TextFieldCalculator
{
    /** Turns the calculator on or off. */
    void setEnabled(boolean enabled);
}
