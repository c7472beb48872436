/*
 * On enable, loads auto-reply rules from the game directory given by the playtime feature. It then
 * registers a chat listener that passes each message to the rules and sends any reply through the
 * chat output feature. The incoming field holds the chat source so disable can clear the listener
 * by passing null, and detach just reuses disable.
 */
package neutron.core.portable.features.chat;

import java.nio.file.Path;

import neutron.core.module.config.autotext.AutoTextConfig;
import neutron.core.module.config.autotext.AutoTextRules;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ChatOutput;
import neutron.spi.port.IncomingChat;
import neutron.spi.port.PlaytimeAccess;

final class PortableAutoTextActions implements PortableModule {
    /**
     * Declares the three version features this module relies on: incoming chat, chat output and
     * playtime access for the game directory.
     */
    private static final PortableModuleDescriptor DESCRIPTOR = PortableModuleDescriptor.forModule("Auto Text Actions",
            new Class<?>[]{IncomingChat.class, ChatOutput.class, PlaytimeAccess.class});
    private final AutoTextRules rules = new AutoTextRules(System::nanoTime);
    private final VersionAdapter adapter;
    private IncomingChat incoming;

    PortableAutoTextActions(VersionAdapter adapter) {
        this.adapter = adapter;
    }

    @Override public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override public void enable() {
        Path directory = adapter.feature(PlaytimeAccess.class).get().gameDirectory();
        // Without a directory nothing is loaded and no listener is registered, so incoming stays
        // null and disable does nothing.
        if (directory == null) {
            return;
        }
        AutoTextConfig.load(directory, rules);
        ChatOutput output = adapter.feature(ChatOutput.class).get();
        incoming = adapter.feature(IncomingChat.class).get();
        incoming.listen(text -> {
            // Checked for each message rather than once at registration, so replies pause while a
            // screen is open or outside a world.
            if (adapter.game().isInWorld() && !adapter.game().isScreenOpen()) {
                rules.respond(text, output::send);
            }
        });
    }

    @Override public void disable() {
        if (incoming != null) {
            incoming.listen(null);
        }
        // Clearing the field makes a repeated disable or detach a no-op.
        incoming = null;
    }

    @Override public void detach() {
        disable();
    }
}
