/*
 * Lets vanilla menu controls be repainted in Neutron's style, with each numbered part gated by one
 * of the registered settings through accepts. draw drops some parts outright, then keeps a
 * per-control hover fade for parts 0 and 1 and hands the geometry to a MenuPaint created on first
 * use. Hover state lives in a WeakHashMap keyed by control object, so entries go once a control is
 * unreferenced. onDisable clears that map and disposes the painter, and the next draw builds a new
 * one.
 */
package neutron.core.module.mods.vanillastyle;

import java.util.Map;
import java.util.WeakHashMap;

import neutron.core.features.menustyle.MenuLabels;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.MenuStyle;

/** Draws supported vanilla GUI controls with the active Neutron menu style. */
public final class MenuStyleModule extends Module {
    private final BoolSetting buttons =
            register(new BoolSetting("Buttons", true));
    private final BoolSetting backgrounds =
            register(new BoolSetting("Backgrounds", true));
    private final BoolSetting lists =
            register(new BoolSetting("Lists", true));
    private final BoolSetting fields =
            register(new BoolSetting("Text Fields", true));
    private final BoolSetting font =
            register(new BoolSetting("Use Neutron Font", true));

    private MenuPaint paint;
    private final Map<Object, Hover> hovers = new WeakHashMap<>();

    public MenuStyleModule(GameAccess game) {
        super(game, "Menu Style", "Use Neutron's menu style on Minecraft screens.", Category.RENDER);
    }

    /** Which vanilla painting callouts this module has opted into. */
    public boolean accepts(int part) {
        // Parts 0 and 2 follow Buttons, part 1 also needs Use Neutron Font, parts 3 and 4 follow
        // Backgrounds, 5 and 6 follow Lists, and 7 follows Text Fields; any other number is
        // refused.
        switch (part) {
            case 0: case 2: return buttons.isOn();
            case 1: return buttons.isOn() && font.isOn();
            case 4: case 3: return backgrounds.isOn();
            case 5: case 6: return lists.isOn();
            case 7: return fields.isOn();
            default: return false;
        }
    }

    public boolean draw(Renderer r, MenuStyle ms, Object control, int part,
                        int x, int y, int w, int h, int stateId, String label) {
        // These filters return false before any hover entry is made: part 0 needs label text, part
        // 1 needs a label the typeface can draw, and part 6 is drawn only when stateId is exactly
        // 255.
        if (part == 0 && (label == null || label.isEmpty())) return false;
        if (part == 1 && !supportsLabel(label)) return false;
        if (part == 6 && stateId != 255) return false;

        float hover = 0f;
        if (part == 0 || part == 1) {
            // The fade eases toward 1 only while stateId is 3, and one Hover per control object
            // keeps each control's fade separate.
            Hover span = hovers.computeIfAbsent(control, key -> new Hover());
            hover = span.update(stateId == 3, System.nanoTime());
        }
        if (paint == null) paint = new MenuPaint();
        paint.draw(r, ms, game.guiScale(), part, x, y, w, h, stateId, label, hover);
        return true;
    }

    static boolean supportsLabel(String label) {
        return MenuLabels.supported(label);
    }

    /** A frame-rate-independent, 120ms easing span. */
    static final class Hover {
        private long last;
        private float amount;

        float update(boolean over, long now) {
            // The first call (last == 0) gives step 0, so there is no jump; after that a 60ms gap
            // gives 0.5, and gaps of 120ms or more give 1, so a full fade takes 120ms at any frame
            // rate.
            float step = last == 0 ? 0f : Math.min(1f, (now - last) / 120_000_000f);
            last = now;
            // Clamped to the range 0 to 1, so amount 0.8 plus step 0.5 while hovered becomes 1,
            // not 1.3.
            amount = over ? Math.min(1f, amount + step) : Math.max(0f, amount - step);
            return amount;
        }
    }

    @Override
    protected void onDisable() {
        hovers.clear();
        if (paint != null) {
            paint.dispose();
            paint = null;
        }
    }
}
