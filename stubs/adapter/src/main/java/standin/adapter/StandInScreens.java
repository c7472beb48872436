/*
 * Stand-in version adapter, not a real one: ScreenFactory and TextClipboard over the stand-in game.
 * A feature screen is a game Screen that draws and handles nothing itself; the core draws it
 * through the screen hook and closes it on its own keys. Opening one replaces whatever screen is
 * open, and its closing, by the core or by the game, reaches the core as closed(kind) through the
 * hook of the screen change. The clipboard is the game's.
 */
package standin.adapter;

import java.awt.Graphics2D;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.port.TextClipboard;

final class StandInScreens implements ScreenFactory, TextClipboard {
    private final Minecraft mc;

    StandInScreens(Minecraft mc) {
        this.mc = mc;
    }

    /** The game's screen for one feature screen kind. */
    static final class FeatureScreen extends Screen {
        final ScreenKind kind;

        FeatureScreen(ScreenKind kind) {
            super(kind.name());
            this.kind = kind;
        }

        @Override public void render(Graphics2D g, int width, int height) {}

        @Override public void keyPressed(int code) {}
    }

    @Override
    public boolean supports(ScreenKind kind) {
        return true;
    }

    @Override
    public void open(ScreenKind kind) {
        mc.setScreen(new FeatureScreen(kind));
        System.out.println("[ScreenFactory] open " + kind);
    }

    @Override
    public boolean isCurrent(ScreenKind kind) {
        return mc.screen instanceof FeatureScreen screen && screen.kind == kind;
    }

    @Override
    public void closeIfCurrent(ScreenKind kind) {
        if (!isCurrent(kind)) return;
        System.out.println("[ScreenFactory] close " + kind);
        mc.setScreen(null);
    }

    @Override
    public String readText() {
        return mc.clipboard;
    }

    @Override
    public void writeText(String text) {
        mc.clipboard = text;
        System.out.println("[TextClipboard] " + text);
    }
}
