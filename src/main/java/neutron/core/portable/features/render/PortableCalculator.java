/*
 * Switches the game's text field calculator on while enabled and off on disable; the text fields
 * themselves evaluate what is typed into them.
 */
package neutron.core.portable.features.render;

import neutron.spi.port.TextFieldCalculator;

final class PortableCalculator extends RenderFeature {
    private final TextFieldCalculator port;

    PortableCalculator(TextFieldCalculator port) {
        super("Text Field Calculator", TextFieldCalculator.class);
        this.port = port;
    }

    @Override public void enable() { port.setEnabled(true); }
    @Override public void disable() { port.setEnabled(false); }
}
