/*
 * Feeds boss-bar rows to an installed renderer. Each Bar pairs a name with a fill fraction, and
 * the renderer draws the whole list onto a Canvas for the given Frame.
 */
package neutron.spi.port;

import java.util.List;

import neutron.spi.Canvas;
import neutron.spi.Frame;

/** Boss-bar name and progress feed. */
public interface BossFeed {

  void setRenderer(Renderer renderer);

  /** One boss-bar row handed to {@link Renderer#draw}. */
  final class Bar {

    public final String name;

    /** Fill fraction. */
    public final float progress;

    public Bar(final String name, final float progress) {
      this.name = name;
      this.progress = progress;
    }
  }

  /** Boss-bar rendering contract. */
  interface Renderer {

    /** Draws the boss bars. */
    void draw(final Canvas canvas, final Frame frame, final List<Bar> bars);
  }
}
