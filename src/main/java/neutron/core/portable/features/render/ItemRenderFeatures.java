/*
 * Registers three item render features with the session, each given the adapter's matching
 * ItemRenderAccess port, or null when the adapter does not offer it.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ItemRenderAccess;

final class ItemRenderFeatures {
	private ItemRenderFeatures() {}

	static void register(PortableSession session, VersionAdapter adapter) {
		session.register(new Physics(adapter.feature(ItemRenderAccess.Physics.class).orElse(null)));
		session.register(new Sprite(adapter.feature(ItemRenderAccess.Sprite.class).orElse(null)));
		session.register(new Held(adapter.feature(ItemRenderAccess.Held.class).orElse(null)));
	}
}
