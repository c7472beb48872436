/*
 * Draws a configurable crosshair at the screen centre, registering itself with the reticle port
 * while enabled. configure reads the style, size, gap, thickness, colour and flags from a settings
 * map. draw then scales GUI units to pixels and asks CrosshairGeometry for the shape. That
 * geometry comes back through a Sink whose rects, rings and strokes are painted on the canvas,
 * with an optional black outline pass first.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.features.crosshair.CrosshairGeometry;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.ReticleAccess;

/**
 * Custom crosshair as a portable client feature. It renders the reticle through {@link ReticleAccess},
 * drawing the shape geometry from {@link CrosshairGeometry} in GUI units around the screen centre.
 */
final class Crosshair extends RenderFeature implements ReticleAccess.Renderer {

	private final ReticleAccess port;
	private String shape;
	private float size, gap, thickness;
	private int color;
	private boolean outline, dynamic, hideThirdPerson;

	Crosshair(ReticleAccess port) {
		super("Custom Crosshair", new Class<?>[]{ReticleAccess.class});
		this.port = port;
	}

	@Override
	public void configure(Map<String, Object> values) {
		// A missing "Style" entry is written into the caller's map as "Cross". A non-String value
		// also falls back to "Cross".
		Object styles = values.computeIfAbsent("Style", key -> "Cross");
		this.shape = styles instanceof String string ? string : "Cross";
		this.size = number(values, "Size", 1, 24, 0.5, 5);
		this.gap = number(values, "Gap", 0, 16, 0.5, 2);
		this.thickness = number(values, "Thickness", 0.5, 8, 0.5, 1);
		this.color = color(values);
		this.outline = flag(values, "Outline", true);
		this.dynamic = flag(values, "Dynamic Gap", false);
		this.hideThirdPerson = flag(values, "Hide in Third Person", true);
	}

	/**
	 * The port holds this renderer only between enable and disable, where it is cleared with null.
	 */
	@Override public void enable() { port.setRenderer(this); }
	@Override public void disable() { port.setRenderer(null); }

	/** Centres the canvas on the screen, scales pixels to GUI units and draws the outline and the shape. */
	@Override
	public boolean draw(Canvas canvas, Frame frame, boolean thirdPerson, boolean moving) {
		// Returning false draws nothing. The non-positive size checks also keep the divisions
		// below from dividing by zero.
		if ((thirdPerson && hideThirdPerson) || frame.guiWidth() <= 0 || frame.guiHeight() <= 0
				|| frame.pixelWidth() <= 0 || frame.pixelHeight() <= 0) {
			return false;
		}

		// With gap 2, moving and dynamic enabled, separation becomes 4.
		float separation = gap + (moving && dynamic ? 2 : 0);
		// For example, 1920 pixels over 960 GUI units gives scale 2, so the geometry is expressed
		// in GUI units.
		float scaleX = (float) frame.pixelWidth() / frame.guiWidth();
		float scaleY = (float) frame.pixelHeight() / frame.guiHeight();
		canvas.pushTransform(frame.pixelWidth() / 2f, frame.pixelHeight() / 2f, scaleX, scaleY, 0);
		// The finally pops the transform even if drawing throws, keeping push and pop balanced.
		try {
			// The outline pass uses border 1 and runs first so the coloured shape is painted over
			// it.
			if (outline) drawShape(canvas, separation, 1, 0xFF000000);
			drawShape(canvas, separation, 0, color);
			return true;
		} finally {
			canvas.popTransform();
		}
	}

	private void drawShape(Canvas canvas, float separation, float border, int argb) {
		CrosshairGeometry.draw(shape, size, separation, thickness, border, new CrosshairGeometry.Sink() {
			@Override public void rect(float left, float top, float right, float bottom) {
				canvas.rect(left, top, right - left, bottom - top, argb);
			}
			@Override public void circle(float radius, float halfThickness) {
				float outer = radius + halfThickness;
				// The ring's bounding square has side 2*outer and is centred on the origin.
				canvas.ring(-outer, -outer, 2 * outer, 2 * outer, outer, 2 * halfThickness, argb);
			}
			@Override public void stroke(float x1, float y1, float x2, float y2, float width, float strokeBorder) {
				// direction is -1 when the stroke rises (y2 < y1), mirroring the arm's rotation.
				Crosshair.this.stroke(canvas, x1, y1, y2 < y1 ? -1 : 1, strokeBorder, argb);
			}
		});
	}

	/**
	 * One arm of the X: starts at ({@code cx},{@code cy}) and runs along the atan(0.5) direction, mirrored
	 * by {@code direction}. The rectangle is drawn horizontally inside a transform rotated about the start point.
	 */
	private void stroke(Canvas canvas, float cx, float cy, int direction, float border, int argb) {
		// atan(0.5) is about 26.57 degrees, the slope of an arm that rises half a unit per unit
		// across.
		float rotation = (float) Math.toDegrees(Math.atan(0.5)) * direction;
		float width = thickness + 2 * border;
		canvas.pushTransform(cx, cy, 1, 1, rotation);
		try {
			// The length is the arm's diagonal, about 5.59 for size 5. Starting at -border extends
			// the border past both ends, and the width is centred on the arm's line.
			canvas.rect(-border, -width / 2, (float) Math.hypot(size, size / 2) + 2 * border, width, argb);
		} finally {
			canvas.popTransform();
		}
	}
}
