/*
 * Presents one module catalog row, a map with name, description, category, keybind and settings
 * entries, as a menu entry. State such as enabled flags, keybinds and setting values is read from
 * and written to the PortableSession, and every change is persisted at once. Setting widgets are
 * built from parsed SettingDescriptors, whose live values come from the session with the
 * descriptor default as fallback.
 */
package neutron.core.portable.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import neutron.core.module.settings.SettingDescriptor;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.input.KeyTable;
import neutron.core.portable.menu.MenuModule;
import neutron.core.portable.menu.MenuSetting;
import neutron.core.render.SystemFonts;

final class SessionMenu implements MenuModule {
    private final PortableSession session;
    private final Map<?, ?> row;
    private final String name;
    private List<?> sourceDefinitions;
    private List<SettingDescriptor> definitions;

    SessionMenu(PortableSession session, Map<?, ?> row) {
        this.session = session;
        this.row = row;
        this.name = (String) row.get("name");
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String description() {
        return Objects.toString(row.get("description"), "");
    }

    @Override
    public String category() {
        return (String) row.get("category");
    }

    @Override
    public boolean enabled() {
        return session.enabled(name);
    }

    @Override
    public void setEnabled(boolean enabled) {
        session.setEnabled(name, enabled);
        session.persist();
    }

    @Override
    public String unavailableReason() {
        return session.unavailableReason(name);
    }

    @Override
    public List<HudPlacement> hudParts() {
        return session.editorPlacements(name);
    }

    @Override
    public List<MenuSetting<?>> settings() {
        // An unavailable module shows no settings at all, not even its keybind.
        if (unavailableReason() != null) {
            return java.util.Collections.emptyList();
        }
        List<MenuSetting<?>> widgets = new ArrayList<>();
        for (SettingDescriptor spec : settingDefinitions()) {
            widgets.add(widget(spec).definedBy(spec));
        }
        Object bind = row.get("keybind");
        // The module keybind widget always comes last; its default is the row's keybind when that
        // is a Number, otherwise 0.
        widgets.add(MenuSetting.moduleKey(
                KeyTable::displayName,
                () -> session.keybind(name),
                value -> {
                    session.setKeybind(name, value);
                    session.persist();
                },
                bind instanceof Number ? ((Number) bind).intValue() : 0));
        return widgets;
    }

    @Override
    public List<SettingDescriptor> settingDefinitions() {
        Object value = row.get("settings");
        List<?> source = (List<?>) value;
        // Parsed descriptors are cached by the identity of the row's settings list. Reparsing
        // happens only when a different list object is stored under "settings", so changing the
        // same list in place is not picked up.
        if (source != sourceDefinitions) {
            List<SettingDescriptor> descriptors = new ArrayList<>();
            for (Object raw : source) {
                SettingDescriptor descriptor = SettingDescriptor.read((Map<?, ?>) raw);
                // Entries that SettingDescriptor.read turns into null are skipped.
                if (descriptor != null) {
                    descriptors.add(descriptor);
                }
            }
            definitions = java.util.Collections.unmodifiableList(descriptors);
            sourceDefinitions = source;
        }
        return definitions;
    }

    @Override
    public boolean settingVisible(SettingDescriptor setting) {
        if (unavailableReason() != null) {
            return false;
        }
        SettingDescriptor.Visibility visibility = setting.presentation.visibleWhen;
        if (visibility == null) {
            return true;
        }
        // Visibility depends on the setting named by visibleWhen.key. If no definition has that
        // key, the setting is hidden. Values for the match are looked up in the session, falling
        // back to that controlling setting's default.
        for (SettingDescriptor description : settingDefinitions()) {
            if (visibility.key.equals(description.key)) {
                return visibility.matches(key -> session.settingValue(
                        name, key, description.defaultValue));
            }
        }
        return false;
    }

    /**
     * Every widget edit goes through here, so each change is written to the session and persisted
     * immediately.
     */
    private void change(String setting, Object value) {
        session.setSetting(name, setting, value);
        session.persist();
    }

    private MenuSetting<?> widget(SettingDescriptor spec) {
        String key = spec.key;
        Object fallback = spec.defaultValue;
        // Re-reads the session on every call, so widgets always show the current stored value, not
        // one captured at build time.
        Supplier<Object> value = () -> session.settingValue(name, key, fallback);
        Supplier<Number> number = () -> {
            Object result = value.get();
            // A stored value that is not a Number falls back to the declared default.
            return result instanceof Number ? (Number) result : (Number) fallback;
        };
        switch (spec.kind) {
            case TOGGLE:
                // A non-Boolean stored value shows as on only when the default is Boolean.TRUE.
                return MenuSetting.toggle(key,
                        () -> value.get() instanceof Boolean
                                ? ((Boolean) value.get()).booleanValue()
                                : Boolean.TRUE.equals(fallback),
                        result -> change(key, result));
            case MODE:
                // Font Family is the one mode whose choices come from SystemFonts each time rather
                // than from the descriptor.
                if ("Font".equals(name) && "Font Family".equals(key)) {
                    return MenuSetting.dynamicMode(key, SystemFonts::choices,
                            () -> value.get() instanceof String ? (String) value.get()
                                    : (String) fallback,
                            result -> change(key, result));
                }
                // Choices are fetched once, when the widget is built, with a copy of the
                // descriptor's choices as fallback. A stored value not in that list shows as the
                // default.
                List<String> choices = session.settingChoices(
                        name, key, new ArrayList<>(spec.choices));
                return MenuSetting.mode(key, choices,
                        () -> choices.contains(value.get()) ? (String) value.get()
                                : (String) fallback,
                        result -> change(key, result));
            case NUMBER:
                return MenuSetting.number(key, spec.range.min, spec.range.max, spec.range.step,
                        () -> number.get().doubleValue(), result -> change(key, result));
            case COLOR:
                return MenuSetting.color(key, () -> color(value.get(), (Number) fallback),
                        result -> change(key, result));
            case KEY:
                return MenuSetting.key(key, spec.allowMouse, KeyTable::displayName,
                        () -> number.get().intValue(), result -> change(key, result));
            case TEXT:
                return MenuSetting.text(key, spec.text.maxLength, spec.text.secret,
                        () -> value.get() instanceof String ? (String) value.get() : "",
                        result -> {
                            change(key, result);
                            // Always accepts the typed text after storing it.
                            return true;
                        });
        }
        // Reached only if the switch gains no case for a new kind.
        throw new AssertionError(spec.kind);
    }

    /**
     * A Number gets full alpha forced, and "#ff8800" or "ff8800" gives 0xffff8800. An unparsable
     * string, or eight hex digits above 7fffffff that overflow parseInt, falls back to the default
     * unchanged, without forcing alpha.
     */
    private static int color(Object value, Number fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue() | 0xff000000;
        }
        if (value instanceof String) {
            String text = (String) value;
            if (text.startsWith("#")) {
                text = text.substring(1);
            }
            try {
                return 0xff000000 | Integer.parseUnsignedInt(text, 16);
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback.intValue();
    }
}
