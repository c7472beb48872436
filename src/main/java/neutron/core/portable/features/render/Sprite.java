/*
 * Pushes the 2D item sprite width to an ItemRenderAccess.Sprite port, where a width of 0 means
 * off. configure always recomputes the width from Scale, while enable and disable decide whether
 * the port sees it.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.features.twoditems.ItemSprite;
import neutron.spi.port.ItemRenderAccess;

/**
 * Portable 2D-item-sprites feature: draw dropped items as camera-facing flat
 * sprites. Backed by {@link ItemRenderAccess.Sprite}; the sprite width comes from
 * the {@code "Scale"} setting, and a width of 0 turns the sprites off.
 */
final class Sprite extends RenderFeature {

  final ItemRenderAccess.Sprite port;

  float width = 0.5f;
  boolean enabled;

  Sprite(ItemRenderAccess.Sprite port) {
    super("2D Items", ItemRenderAccess.Sprite.class);
    this.port = port;
  }

  @Override
  public void configure(Map<String, Object> s) {
    width = ItemSprite.width(number(s, "Scale", 0.5, 2.0, 0.05, 1.0));
    // While the feature is disabled the port keeps its zero width; enable later pushes the stored
    // value.
    if (enabled) {
      port.setWidth(width);
    }
  }

  @Override
  public void enable() {
    port.setWidth(width);
    enabled = true;
  }

  @Override
  public void disable() {
    port.setWidth(0f);
    enabled = false;
  }
}
