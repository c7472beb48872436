/*
 * Collects game sounds reported through soundPlayed into a SubtitleHistory and draws the entries
 * that are still active as a stack of rows anchored at the bottom right. An event is kept only if
 * it arrives on the client thread while a world and a player exist, and a positional sound must
 * also pass SubtitleHistory.inRange for the listener position and the sound's volume. soundPlayed,
 * onTick and drawHud first report the current world to the shared history, and onDisable reports
 * null. drawHud measures every row before placement.begin so the panel size is known, then draws
 * plates, text and arrows, and always calls placement.end.
 */
package neutron.core.module.mods.audiosubtitles;

import java.util.Collection;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.portable.features.a2f.SubtitleHistory;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/** HUD element listing recently heard game sounds with direction arrows. */
public final class AudioSubtitlesModule extends HudElement {
    private final RenderAccess.AudioSubtitles access;
    private final SubtitleHistory history = new SubtitleHistory();
    /**
     * This setting is looked up by name rather than registered here, so it must already exist when
     * fields initialise, and the cast assumes it is a BoolSetting.
     */
    private final BoolSetting background = (BoolSetting) getSetting("Background");
    private final ColorSetting backgroundColor = register(new ColorSetting("Background Color", 0x000000));
    /**
     * Ranges from 0 to 255 and defaults to 204; drawHud divides it by 255 to get an alpha
     * fraction, so 204 becomes 0.8.
     */
    private final NumberSetting backgroundOpacity = register(new NumberSetting("Background Opacity", 0, 255, 1, 204));
    private final NumberSetting radius = register(new NumberSetting("Corner Radius", 0, 32, 1, 0));
    private final BoolSetting border = register(new BoolSetting("Border", false));
    private final NumberSetting borderThickness = register(new NumberSetting("Border Thickness", 0.5, 3, 0.5, 0.5));
    private final ColorSetting borderColor = register(new ColorSetting("Border Color", 0x000000));
    private final NumberSetting borderOpacity = register(new NumberSetting("Border Opacity", 0, 255, 1, 159));
    /**
     * Rows are built with an empty label and the sound name as value, so the default template
     * shows just the name.
     */
    private final HudFormat display = new HudFormat(this, style, "", "{label}{value}",
        "Each subtitle: {label} prefix, {value} or {name} sound, {direction} arrow.");

    public AudioSubtitlesModule(GameAccess game, RenderAccess.AudioSubtitles access) {
        super(game, "Audio Subtitles", "Shows recent game sounds and their direction.",
            Category.HUD, 80f, 80f, HudLayout.Anchor.BOTTOM_RIGHT, -12f, -32f, 0xFFFFFFFF,
            HudStyle.Panel.CUSTOM, 8, 5, false, true);
        this.access = access;
    }

    /** Records a played sound; ignored off the client thread, without a world or player, or when out of range. */
    public void soundPlayed(Object sound) {
        // Events from any other thread are discarded before any world, player or history state is
        // read.
        if (!access.isClientThread()) return;
        Object world = access.world();
        // The world is reported before the null check, so a world change is still recorded even
        // when this sound is dropped.
        history.updateWorld(world);
        Object player = access.player();
        if (world == null || player == null) return;
        // Non-positional sounds skip the range check and are stored with a null position.
        double[] position = null;
        if (access.positional(sound)) {
            position = access.position(sound);
            if (!SubtitleHistory.inRange(position, access.listenerPosition(player), access.volume(sound)))
                return;
        }
        // The timestamp comes from System.nanoTime, the same clock drawHud uses to age entries.
        history.add(access.soundId(sound), position, System.nanoTime());
    }

    @Override
    public void onTick() {
        history.updateWorld(access.world());
        history.active(System.nanoTime());
    }

    @Override
    protected void onDisable() {
        // Reporting a null world on disable lets the history drop its tie to the last world.
        history.updateWorld(null);
    }

    @Override
    protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        history.updateWorld(access.world());
        long now = System.nanoTime();
        Collection<SubtitleHistory.Entry> entries = history.active(now);
        Object player = access.player();
        // With no entries or no player, the method returns before placement.begin, so no panel is
        // laid out.
        if (entries.isEmpty() || player == null) return;
        double[] listener = access.listenerPosition(player);
        float yaw = access.yaw(player);
        HudFont font = style.font(r, r.caption);
        // The arrow slot is as wide as the wider of the two arrows, rounded up so either fits:
        // widths 5.2 and 5.6 give 6.
        float arrowWidth = (float) Math.ceil(Math.max(font.width("<"), font.width(">")));
        // The inset reserves padding, the arrow slot and a 4px gap on each side of the text.
        float inset = style.padX() + arrowWidth + 4f;
        // Example: boxWidth 80, screen 1920 at scale 2, padX 8 and arrowWidth 6 give an inset of
        // 18, so the result is min(260, min(80, 960) - 36) = 44.
        float maxLabelWidth = Math.min(260f, Math.min(boxWidth.getFloat(), width / placement.scale().getFloat()) - 2f * inset);
        SubtitleHistory.Entry[] rows = entries.toArray(new SubtitleHistory.Entry[0]);
        HudFormat.Line[] names = new HudFormat.Line[rows.length];
        float widest = 0f;
        for (int i = 0; i < rows.length; i++) {
            SubtitleHistory.Entry row = rows[i];
            int direction = row.direction(listener, yaw);
            // A negative direction maps to "<", a positive one to ">", and zero to no arrow.
            String arrow = direction < 0 ? "<" : direction > 0 ? ">" : "";
            names[i] = display.row("", row.name, new String[] {"name", row.name, "direction", arrow})
                .ellipsis(font, maxLabelWidth);
            widest = Math.max(widest, names[i].width(font));
        }
        // The panel is as wide as the widest shortened label, rounded up, plus both insets, after
        // layoutWidth adjusts it.
        float rowWidth = placement.layoutWidth((float) Math.ceil(widest) + 2f * inset);
        float rowHeight = font.drawHeight + 2f * style.padY();
        // Rows are stacked with 2px gaps and the trailing gap is removed: three rows 15px high
        // give 3 * 17 - 2 = 49.
        float panelHeight = rows.length * (rowHeight + 2f) - 2f;
        placement.begin(width, height, rowWidth, panelHeight);
        try {
            int plateColor = Theme.alpha(backgroundColor.get(), backgroundOpacity.getFloat() / 255f);
            int outlineColor = Theme.alpha(borderColor.get(), borderOpacity.getFloat() / 255f);
            for (int i = 0; i < rows.length; i++) {
                float y = i * (rowHeight + 2f);
                if (background.isOn()) {
                    // A zero radius draws a plain rectangle instead of a rounded one.
                    if (radius.getFloat() == 0f) r.rect(0f, y, rowWidth, rowHeight, plateColor);
                    else r.rounded(0f, y, rowWidth, rowHeight, radius.getFloat(), plateColor);
                }
                if (border.isOn()) r.ring(0f, y, rowWidth, rowHeight, radius.getFloat(), borderThickness.getFloat(), outlineColor);
                SubtitleHistory.Entry row = rows[i];
                // Age is measured in 3-second units: after 1.5 s it is 0.5, so the fade factor is
                // 1 - 0.7 * 0.5 = 0.65.
                float age = (now - row.time) / 3_000_000_000f;
                int textColor = Theme.fade(color(), 1f - 0.7f * age);
                float textY = style.textY(y, rowHeight, font.drawHeight, y + style.padY());
                float textX = style.textX(0f, rowWidth, names[i].width(font),
                    style.padX() + arrowWidth + 4f);
                // With a separate value colour, the base colour and the fade factor are passed
                // separately; otherwise the already faded colour is used.
                if (display.separateValueColor()) display.draw(r, font, names[i], textX, textY, color(), 1f - 0.7f * age);
                else display.draw(r, font, names[i], textX, textY, textColor);
                // The left arrow sits at the left padding and the right arrow in the slot at the
                // right edge; a zero direction draws no arrow.
                int direction = row.direction(listener, yaw);
                if (direction < 0) label(r, font, "<", style.padX(), textY, textColor);
                else if (direction > 0) label(r, font, ">", rowWidth - style.padX() - arrowWidth, textY, textColor);
            }
        } finally {
            // Calling end in finally keeps begin and end paired even if drawing throws.
            placement.end();
        }
    }
}
