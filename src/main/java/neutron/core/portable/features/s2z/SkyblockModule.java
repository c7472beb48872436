/*
 * Cleans Skyblock's repeated chat notices out of the chat display. While enabled it installs a
 * DisplayChatFilter predicate that hides a received line when it matches the notice of a group
 * whose toggle is on; the toggles are read per line, so changes apply at once. Formatting codes are
 * stripped before matching.
 */
package neutron.core.portable.features.s2z;

import java.util.regex.Pattern;

import neutron.core.module.settings.BoolSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.DisplayChatFilter;

/** Hides Skyblock chat spam. */
final class SkyblockModule extends Feature {
    private static final Pattern FORMATTING = Pattern.compile("(?i)\u00a7[0-9a-fk-or]");

    private final BoolSetting[] toggles = {
            register(new BoolSetting("Hide Ability Damage", true)),
            register(new BoolSetting("Hide Ability Cooldowns", true)),
            register(new BoolSetting("Hide Mana Warnings", true)),
            register(new BoolSetting("Hide Blocks in the Way", true)),
            register(new BoolSetting("Hide Kill Combo", false))};
    /** The notice of each toggle, by index. */
    private static final Pattern[] NOTICES = {
            Pattern.compile("Your .+ hit [\\d,]+ enem(?:y|ies) for [\\d,.]+ damage\\.?"),
            Pattern.compile("This ability is (?:currently )?on cooldown for [\\d.]+s?\\.?"),
            Pattern.compile("You do not have enough mana to do this!"),
            Pattern.compile("There are blocks in the way!"),
            Pattern.compile("\\+\\d+ Kill Combo.*|Your Kill Combo has expired!.*")};

    SkyblockModule(VersionAdapter adapter) {
        super(adapter, "Skyblock", DisplayChatFilter.class);
    }

    @Override public void enable() { port(DisplayChatFilter.class).hideWhen(this::hides); }

    @Override public void disable() { port(DisplayChatFilter.class).hideWhen(null); }

    boolean hides(String text) {
        if (text == null) return false;
        String plain = FORMATTING.matcher(text).replaceAll("").trim();
        for (int i = 0; i < NOTICES.length; i++)
            if (toggles[i].isOn() && NOTICES[i].matcher(plain).matches()) return true;
        return false;
    }
}
