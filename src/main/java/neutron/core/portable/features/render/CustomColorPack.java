/*
 * Loads custom fog colours and the sky and fog colour maps through a caller-supplied Resources
 * lookup, tolerating missing or broken files. The constructor reads the global properties first,
 * because their palette.format is the default for each map's own properties. Each map becomes a
 * Palette holding one fixed colour or a 256x256 pixel grid, or null when unsupported or
 * unreadable. Every read goes through bytes, which caps file size, and I/O and parse failures
 * become empty Properties, -1 or null.
 */
package neutron.core.portable.features.render;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Reads mcpatcher custom fog colours and sky/fog colormaps from a resource pack. */
public final class CustomColorPack {
	public interface Resources {
		InputStream open(String path) throws IOException;
	}

	public static final class Palette {
		final int fixed;
		final int[] pixels;

		Palette(int fixed, int[] pixels) {
			this.fixed = fixed;
			this.pixels = pixels;
		}

		/**
		 * Clamps both inputs to 0-1 and scales rainfall by temperature; the column falls as
		 * temperature rises and the row falls as that product rises. Example: 0.5 and 0.5 give
		 * humidity 0.25, x 127 and y 191.
		 */
		public int sample(float temperature, float rainfall) {
			if (pixels == null) {
				return fixed;
			}
			double heat = Math.max(0.0F, Math.min(1.0F, temperature));
			double humidity = heat * Math.max(0.0F, Math.min(1.0F, rainfall));
			int x = (int)((1 - heat) * 255);
			int y = (int)((1 - humidity) * 255);
			return pixels[y * 256 + x] & 0xffffff;
		}
	}

	public final int netherFog;
	public final int endFog;
	public final Palette sky;
	public final Palette fog;

	public CustomColorPack(Resources resources) {
		Properties global = properties(resources, "mcpatcher/color.properties");
		// -1 when a fog key is absent or is not exactly six hex digits.
		netherFog = rgb(global.getProperty("fog.nether"));
		endFog = rgb(global.getProperty("fog.end"));
		String format = global.getProperty("palette.format", "vanilla").trim();
		sky = palette(resources, "sky0", format);
		fog = palette(resources, "fog0", format);
	}

	private static Palette palette(Resources resources, String name, String defaultFormat) {
		String base = "mcpatcher/colormap/" + name;
		Properties config = properties(resources, base + ".properties");
		String format = config.getProperty("format", defaultFormat).trim();
		if ("fixed".equals(format)) {
			int color = rgb(config.getProperty("color", "ffffff"));
			return color < 0 ? null : new Palette(color, null);
		}
		// Other formats and source-based maps are not handled and yield null.
		if (!"vanilla".equals(format) || config.containsKey("source")) {
			return null;
		}
		// Capped at 512 KiB; the size check reads only the header, so wrong dimensions are refused
		// before the full decode.
		byte[] png = bytes(resources, base + ".png", 512 * 1024);
		if (png == null) {
			return null;
		}
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("png");
		if (!readers.hasNext()) {
			return null;
		}
		ImageReader reader = readers.next();
		try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(
				new ByteArrayInputStream(png))) {
			reader.setInput(input, true, true);
			if (reader.getWidth(0) != 256 || reader.getHeight(0) != 256) {
				return null;
			}
			BufferedImage image = reader.read(0);
			return new Palette(-1, image.getRGB(0, 0, 256, 256, null, 0, 256));
		} catch (IOException | RuntimeException ignored) {
			return null;
		} finally {
			reader.dispose();
		}
	}

	/**
	 * Six hex digits never exceed 0xffffff, so -1 cannot clash with a real colour.
	 */
	private static int rgb(String value) {
		return value != null && value.trim().matches("[0-9a-fA-F]{6}")
				? Integer.parseInt(value.trim(), 16) : -1;
	}

	private static Properties properties(Resources resources, String path) {
		Properties result = new Properties();
		byte[] data = bytes(resources, path, 256 * 1024);
		if (data != null) {
			try {
				result.load(new ByteArrayInputStream(data));
			} catch (IOException | IllegalArgumentException ignored) {
				result.clear();
			}
		}
		return result;
	}

	private static byte[] bytes(Resources resources, String path, int limit) {
		try (InputStream stream = resources.open(path)) {
			if (stream == null) {
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// Gives up with null as soon as the total would pass limit, so an oversized file is
			// never fully buffered.
			while ((count = stream.read(buffer)) > 0) {
				if (count > limit - bytes.size()) {
					return null;
				}
				bytes.write(buffer, 0, count);
			}
			return bytes.toByteArray();
		} catch (IOException ignored) {
			return null;
		}
	}
}
