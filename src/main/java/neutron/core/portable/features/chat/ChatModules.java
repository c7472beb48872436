/*
 * Adds the chat module and the two auto-text modules, all sharing the given adapter, to the
 * session in a fixed order.
 */
package neutron.core.portable.features.chat;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;

/** Registers the shared chat modules with a session. */
public final class ChatModules {
	private ChatModules() {}

	public static void register(PortableSession session, VersionAdapter adapter) {
		session.register(new PortableChatModule(adapter));
		session.register(new PortableAutoTextActions(adapter));
		session.register(new PortableAutoTextHotkey(adapter));
	}
}
