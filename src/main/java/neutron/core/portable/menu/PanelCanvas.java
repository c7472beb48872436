/*
 * Declares a small drawing surface for panels: filled and rounded rectangles, outlines of a set
 * thickness, and shadows with a blur.
 */
package neutron.core.portable.menu;

public interface PanelCanvas {
  void rect(float x, float y, float width, float height, int color);
  void rounded(float x, float y, float width, float height, float radius, int color);
  void ring(float x, float y, float width, float height, float radius, float thickness, int color);
  void shadow(float x, float y, float width, float height, float radius, float blur);
}
