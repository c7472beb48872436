/*
 * Turns a map of setting values into a selection Style and, while enabled, installs a host
 * renderer that submits that Style. The renderer reads the field on each call, so configure may
 * run before or after enable and later changes apply on the next draw.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.BlockSelectionAccess;

/**
 * Selection outline with optional fill, supplied through the host's block
 * outline seam.
 */
final class BlockOverlay extends RenderFeature {

    private final BlockSelectionAccess port;
    /**
     * Volatile so the renderer sees the latest Style written by configure.
     */
    private volatile BlockSelectionAccess.Style style;

    BlockOverlay(BlockSelectionAccess port) {
        super("Block Overlay", BlockSelectionAccess.class);
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> values) {
        int rgb = color(values);
        float width = number(values, "Line Width", 1.0D, 5.0D, 0.5D, 2.0D);
        boolean fill = flag(values, "Fill", false);
        float opacity = number(values, "Fill Opacity", 0.05D, 0.8D, 0.05D, 0.2D);
        // Fill off gives alpha 0; opacity 0.2 gives round(51.0) = 51.
        int alpha = fill ? Math.round(255F * opacity) : 0;
        // Alpha goes in the top byte over rgb's low 24 bits, so rgb 0xFFFFFF with alpha 51 becomes
        // 0x33FFFFFF.
        style = new BlockSelectionAccess.Style(rgb, width, (alpha << 24) | (rgb & 0xFFFFFF));
    }

    @Override
    public void enable() {
        // A null selection returns false without submitting.
        port.setRenderer(selection -> selection != null && selection.submit(style));
    }

    @Override
    public void disable() {
        port.setRenderer(null);
    }
}
