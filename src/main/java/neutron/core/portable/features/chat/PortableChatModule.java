/*
 * Hands the chat presentation to the ChatAccess port. enable installs a ChatLayout built from the
 * current settings, each configure while enabled installs a fresh one, since ChatLayout reads its
 * settings once, and disable gives the chat back to the host's own presentation.
 */
package neutron.core.portable.features.chat;

import java.time.ZoneId;
import java.util.Collections;
import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ChatAccess;

/** Timestamps, stacking, history, background, scale and slide for the host chat. */
final class PortableChatModule implements PortableModule {
	private static final PortableModuleDescriptor DESCRIPTOR =
		PortableModuleDescriptor.forModule("Chat", ChatAccess.class);
	private final VersionAdapter adapter;
	private Map<String, Object> settings = Collections.emptyMap();
	private ChatAccess chat;

	PortableChatModule(VersionAdapter adapter) {
		this.adapter = adapter;
	}

	@Override public PortableModuleDescriptor descriptor() {
		return DESCRIPTOR;
	}

	@Override public void configure(Map<String, Object> settings) {
		this.settings = settings;
		// Before enable and after disable the settings are only kept.
		if (chat != null) chat.setPresentation(new ChatLayout(settings, ZoneId.systemDefault()));
	}

	@Override public void enable() {
		chat = adapter.feature(ChatAccess.class).get();
		chat.setPresentation(new ChatLayout(settings, ZoneId.systemDefault()));
	}

	@Override public void disable() {
		if (chat != null) chat.setPresentation(null);
		chat = null;
	}

	@Override public void detach() {
		disable();
	}
}
