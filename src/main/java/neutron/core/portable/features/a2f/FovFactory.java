/*
 * Registers the FOV feature for WorldFovAccess and builds a Fov around each supplied port.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.WorldFovAccess;

public final class FovFactory extends A2fFeatures.Factory<WorldFovAccess> {
	public FovFactory() {
		super("FOV", WorldFovAccess.class, (port, adapter) -> new Fov(port), null);
	}
}
