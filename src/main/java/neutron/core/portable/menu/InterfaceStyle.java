/*
 * Holds the menu's visual style model together with the edits made since loading. It turns these
 * into theme colours, menu widgets and saved config. load restores a preset and then applies saved
 * values. Widget edits and selectPreset record JSON values in edits. save merges edits over the
 * stored style map and always writes the current base and preset. Nothing is written while edits
 * is empty.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.MenuStyle;

/** Portable presentation settings shared by every Neutron menu frontend. */
final class InterfaceStyle {
    final MenuStyle model = new MenuStyle();
    /**
     * Maps a setting name to its JSON value in insertion order. Only these keys override the
     * stored style on save.
     */
    private final Map<String, Object> edits = new LinkedHashMap<>();

    void load(Object saved) {
        // A non-map saved value counts as no values, so preset defaults stand.
        Map<?, ?> values = saved instanceof Map ? (Map<?, ?>) saved : Collections.emptyMap();
        edits.clear();
        // The preset is restored first so that individual saved values then override it.
        model.restorePreset(values.get("preset"), values.get("base"));
        for (Setting<?> s : model.settings) {
            Object value = values.get(s.getName());
            // Skips non-finite numbers and colour strings that are not one to six hex digits with
            // an optional leading hash. Every other value goes to fromJson.
            if (s instanceof NumberSetting && value instanceof Number && !Double.isFinite(((Number) value).doubleValue())
                    || s instanceof ColorSetting && value instanceof String
                    && !((String) value).matches("#?[0-9a-fA-F]{1,6}")) {
                continue; // leave the preset default if the old config contains a corrupt visual value
            }
            s.fromJson(value);
        }
    }

    UiTheme theme(int accent) {
        return new UiTheme(model.scrim.argb(), model.window.argb(), model.tile.argb(),
                model.border.argb(), model.windowRadius.getFloat(), model.tileRadius.getFloat(), accent);
    }

    List<MenuSetting<?>> widgets(MenuSetting<Integer> accent, Consumer<Setting<?>> changed) {
        List<MenuSetting<?>> out = new ArrayList<>();
        for (Setting<?> s : model.settings) {
            // The manual scale slider is hidden while auto scale is on.
            if (s == model.scale && model.autoScale.isOn()) continue;
            if (s instanceof BoolSetting) {
                BoolSetting bool = (BoolSetting) s;
                out.add(MenuSetting.toggle(bool == model.autoScale ? "Auto ClickGUI scale" : bool.getName(),
                        bool::get, v -> edit(bool, v, changed)));
                // When an accent widget is given, it is inserted right after each boolean toggle.
                if (accent != null) out.add(accent);
            } else if (s instanceof NumberSetting) {
                NumberSetting number = (NumberSetting) s;
                out.add(MenuSetting.number(number == model.scale ? "ClickGUI scale" : number.getName(),
                        number.getMin(), number.getMax(), number.getStep(), number::get, v -> edit(number, v, changed)));
            } else if (s instanceof ColorSetting) {
                ColorSetting color = (ColorSetting) s;
                out.add(MenuSetting.color(color.getName(), color::get, v -> edit(color, v, changed)));
            }
        }
        return out;
    }

    void selectPreset(String name) {
        // After the preset is applied, every setting is recorded so that the save captures the
        // whole preset.
        model.restorePreset(name, null);
        for (Setting<?> s : model.settings) {
            edits.put(s.getName(), s.toJson());
        }
    }

    /** Record the current preset name without its visual values, which load restores from the preset. */
    void recordPreset() {
        edits.put("preset", model.preset());
    }

    private <T> void edit(Setting<T> setting, T value, Consumer<Setting<?>> changed) {
        setting.set(value);
        // Any direct edit switches the style to custom.
        model.markCustom();
        edits.put(setting.getName(), setting.toJson());
        changed.accept(setting);
    }

    void save(Map<String, Object> gui) {
        if (edits.isEmpty()) return;
        Map<String, Object> style = new LinkedHashMap<>();
        Object stored = gui.get("style");
        if (stored instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) stored).entrySet()) {
                // Entries with non-string keys are dropped from the stored map.
                if (e.getKey() instanceof String) style.put((String) e.getKey(), e.getValue());
            }
        }
        // Edits win over older stored values, and base and preset are written last.
        style.putAll(edits);
        style.put("base", model.base());
        style.put("preset", model.preset());
        gui.put("style", style);
    }
}
