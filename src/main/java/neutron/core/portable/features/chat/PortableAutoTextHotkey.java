/*
 * Sends a configured chat message or /command when its key is pressed in a world. Each of the
 * SLOTS slots has a "Message N" text setting, checked by the HotkeyMessages rules, and a
 * "Message N Key" binding. Key repeats, unbound keys and empty or rejected messages send nothing.
 */
package neutron.core.portable.features.chat;

import java.util.Collections;
import java.util.Map;

import neutron.core.module.settings.HotkeyMessages;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ChatOutput;

/** Chat messages bound to keys. */
final class PortableAutoTextHotkey implements PortableModule {
	static final int SLOTS = 5;
	private static final PortableModuleDescriptor DESCRIPTOR =
		PortableModuleDescriptor.forModule("Auto Text Hotkey", ChatOutput.class);
	private final VersionAdapter adapter;
	private final StringSetting[] messages = new StringSetting[SLOTS];
	private Map<String, Object> settings = Collections.emptyMap();
	private ChatOutput output;

	PortableAutoTextHotkey(VersionAdapter adapter) {
		this.adapter = adapter;
		for (int slot = 0; slot < SLOTS; slot++) messages[slot] = HotkeyMessages.setting(slot);
	}

	@Override public PortableModuleDescriptor descriptor() {
		return DESCRIPTOR;
	}

	@Override public void configure(Map<String, Object> settings) {
		this.settings = settings;
	}

	@Override public void enable() {
		output = adapter.feature(ChatOutput.class).get();
	}

	@Override public void disable() {
		output = null;
	}

	@Override public void key(int binding, boolean pressed, boolean repeat) {
		if (!pressed || repeat || binding == 0 || output == null || !adapter.game().isInWorld()) return;
		for (int slot = 0; slot < SLOTS; slot++) {
			if (binding != key(slot)) continue;
			String message = message(slot);
			if (!message.isEmpty()) output.send(message);
		}
	}

	private int key(int slot) {
		Object value = settings.get(messages[slot].getName() + " Key");
		return value instanceof Number ? ((Number) value).intValue() : 0;
	}

	/** The slot's message after the HotkeyMessages checks, or "" when absent, blank or rejected. */
	private String message(int slot) {
		StringSetting setting = messages[slot];
		Object value = settings.get(setting.getName());
		if (!(value instanceof String) || !setting.trySet((String) value)) return "";
		return setting.get().trim();
	}
}
