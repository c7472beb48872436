/*
 * Registers the Action Bar feature, building each instance from an ActionBarAccess.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.ActionBarAccess;

public final class ActionBarFactory extends A2fFeatures.Factory<ActionBarAccess> {
    public ActionBarFactory() {
        super("Action Bar", ActionBarAccess.class, (port, adapter) -> new ActionBar(port), null);
    }
}
