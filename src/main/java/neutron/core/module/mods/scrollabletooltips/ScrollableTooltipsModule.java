/*
 * Draws item tooltips on container screens itself when they must be scaled, started at a later
 * line or moved, and turns mouse-wheel input into scrolling through one shared TooltipScroll. Each
 * frame, draw binds that state to the hovered screen, slot, stack and stack count. applyWheel
 * scrolls only while the slot under the wheel event still matches that binding, so the wheel does
 * nothing until draw has run for the same slot. Ordinary screens reach applyWheel through
 * mouseInput and creative screens through creativeWheel. onTick and onDisable drop the state.
 */
package neutron.core.module.mods.scrollabletooltips;

import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.tooltip.TooltipScroll;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

/**
 * Tooltip scrolling for container screens. Tooltips are drawn here only when they do not fit or
 * have been scrolled, and are scrolled only while hovering the item slot they belong to.
 */
public final class ScrollableTooltipsModule extends Module {
    private final BoolSetting startAtTop =
            register(new BoolSetting("Start at Top", true));
    private final BoolSetting shiftForVertical =
            register(new BoolSetting("Shift for Vertical Scroll", false));
    private final NumberSetting scale =
            register(new NumberSetting("Tooltip Scale", 0.25, 2.5, 0.05, 1.0));
    private final BoolSetting freeScroll =
            register(new BoolSetting("Free Scroll", false));
    private final BoolSetting shiftLines =
            register(new BoolSetting("Line Shift Mode", false));
    private final RenderAccess.ScrollableTooltips access;
    private final TooltipScroll scroll = new TooltipScroll();

    public ScrollableTooltipsModule(GameAccess game, RenderAccess.ScrollableTooltips access) {
        super(game, "Scrollable Tooltips", "Use the mouse wheel to read long item tooltips.", Category.RENDER);
        this.access = access;
    }

    /** Draws the tooltip itself when it needs scaling or scrolling; returns false to leave it to the game. */
    public boolean draw(Object screen, List<String> lines, int mouseX, int mouseY,
                        Object renderer, Object expectedStack) {
        // Outside an active container nothing is bound, and the game draws its usual tooltip.
        if (!access.activeContainer(screen)) {
            return false;
        }
        Object slot = access.slotAt(screen, mouseX, mouseY);
        Object stack = access.stack(slot);
        // Clearing here keeps a scroll offset from carrying over to a different item or to a stack
        // the caller did not expect.
        if (lines.isEmpty() || stack == null || (expectedStack != null && stack != expectedStack)) {
            scroll.clear();
            return false;
        }
        scroll.bind(screen, slot, stack, access.count(stack), lines);
        int screenWidth = access.width(screen), screenHeight = access.height(screen);
        float scaleFactor = scale.getFloat();
        boolean top = startAtTop.isOn(), free = freeScroll.isOn(), lineShift = shiftLines.isOn();
        // Compares the whole scaled box, text plus 8 px of padding, with the screen; for example
        // (300 + 8) * 1.0 > 240 pins it.
        boolean pinnedVertically = (TooltipScroll.textHeight(lines.size()) + 8) * scaleFactor > screenHeight;
        // Dividing by the scale gives the room in unscaled text units: a 240 px screen at scale 2
        // leaves 120 units for lines.
        int first = scroll.firstVisibleLine(lines.size(), screenHeight / scaleFactor, lineShift, top, free);
        List<String> visible = first == 0 ? lines : lines.subList(first, lines.size());
        int textHeight = TooltipScroll.textHeight(visible.size());
        int textWidth = access.textWidth(screen, renderer, visible);
        float scaledWidth = (textWidth + 8) * scaleFactor, scaledHeight = (textHeight + 8) * scaleFactor;
        float defaultX = mouseX + 8 * scaleFactor;
        // Flips the box to the left of the cursor when it would pass the right edge: mouseX 300,
        // scaled width 100 on a 320 px screen gives 308 + 100 > 320, so x becomes 300 - 12 - 100 =
        // 188.
        if (defaultX + scaledWidth > screenWidth) defaultX = mouseX - 12 * scaleFactor - scaledWidth;
        float x = scroll.horizontal.place(screenWidth, scaledWidth, defaultX, top, free);
        float y;
        if (lineShift && pinnedVertically) {
            scroll.vertical.clear();
            y = 0;
        } else {
            // In line-shift mode the lines scroll rather than the box, so free vertical movement
            // is turned off.
            y = scroll.vertical.place(screenHeight, scaledHeight, mouseY - 16 * scaleFactor, top, free && !lineShift);
        }
        // At normal scale, a tooltip that fits, has not scrolled and would not wrap is left to the
        // game's own drawing.
        if (scaleFactor == 1 && scaledWidth <= screenWidth && !pinnedVertically && first == 0
                && !scroll.horizontal.moved() && !scroll.vertical.moved()
                && !access.wouldWrapText(screenWidth, mouseX, textWidth)) return false;

        // Whatever these base values are, the translation below maps the point (baseX + 8, baseY -
        // 16) exactly onto (x, y).
        int baseX = Math.min(-12, screenWidth - textWidth - 16);
        int baseY = Math.min(12, screenHeight - textHeight + 6);
        // The matrix is popped in finally, so a throwing draw cannot leave the translate and scale
        // on the GL stack.
        GL11.glPushMatrix();
        try {
            // Move the tooltip's own origin onto the placed box, then scale about its top-left corner.
            GL11.glTranslatef(x - (baseX + 8) * scaleFactor,
                    y - (baseY - 16) * scaleFactor, 0);
            GL11.glScalef(scaleFactor, scaleFactor, 1);
            access.draw(screen, renderer, visible, baseX, baseY);
        } finally {
            GL11.glPopMatrix();
        }
        return true;
    }

    /** Applies the current mouse event's wheel delta, except on creative screens. */
    public void mouseInput(Object screen) {
        if (!access.creativeContainer(screen)) {
            applyWheel(screen, Mouse.getEventDWheel());
        }
    }

    /** Creative screens supply the wheel delta here; returns 0 when it was used for scrolling. */
    public int creativeWheel(int remaining, Object screen) {
        // Returning 0 tells the creative screen the wheel was used up; otherwise it gets the delta
        // back to use itself.
        return applyWheel(screen, remaining) ? 0 : remaining;
    }

    private boolean applyWheel(Object screen, int direction) {
        // A wheel event on a screen that draw has not bound clears the state instead of scrolling
        // it.
        if (screen != scroll.screen() || !access.activeContainer(screen)) {
            scroll.clear();
            return false;
        }
        // Uses the event's own coordinates, which may differ from the current pointer position.
        Object slot = access.eventSlot(screen, Mouse.getEventX(), Mouse.getEventY());
        Object stack = access.stack(slot);
        if (stack == null || !scroll.matches(screen, slot, stack, access.count(stack))) {
            scroll.clear();
            return false;
        }
        // A zero delta keeps the binding but is not counted as consumed.
        if (direction == 0) return false;
        boolean shift = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
        // Shift inverts the setting: with the vertical setting off, holding shift passes true, and
        // with it on, holding shift passes false.
        return scroll.scroll(direction, shift != shiftForVertical.isOn(), shiftLines.isOn());
    }

    /** Drops scroll state once its screen is no longer an active container. */
    @Override public void onTick() {
        // Checked every tick, because closing a screen gives draw no call through which it could
        // clear the state.
        if (scroll.screen() != null && !access.activeContainer(scroll.screen())) scroll.clear();
    }

    @Override protected void onDisable() {
        scroll.clear();
    }
}
