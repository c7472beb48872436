/*
 * Writes the default template files for a wardrobe slot into a directory, in the forms that
 * LocalCosmeticStore loads back: the cape as cape.png in the 64x32 cape layout, every other slot
 * as <key>.obj (one box in body space around its attachment point, v/vt/f lines only) with a
 * <key>.png atlas that each box face covers whole. The images are blank white, ready to paint.
 */
package neutron.core.portable.cosmetics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.imageio.ImageIO;

import neutron.core.cosmetics.Slot;

/** Default editable templates for local cosmetics. */
public final class LocalTemplates {
	private LocalTemplates() {}

	public static void export(Slot slot, Path directory) throws IOException {
		Files.createDirectories(directory);
		if (slot == Slot.CAPE) {
			png(directory.resolve("cape.png"), 64, 32);
			return;
		}
		png(directory.resolve(slot.key + ".png"), 64, 64);
		Files.write(directory.resolve(slot.key + ".obj"), box(slot).getBytes(StandardCharsets.UTF_8));
	}

	private static void png(Path file, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		if (!ImageIO.write(image, "png", file.toFile())) throw new IOException("PNG encoder unavailable");
	}

	/** Origin and size of the template box, in model pixels with -y up and the face at -z. */
	private static float[] bounds(Slot slot) {
		switch (slot) {
			case HEAD: return new float[] {-4.5F, -9, -4.5F, 9, 2, 9};
			case FACE: return new float[] {-4, -5.5F, -5, 8, 2, 0.5F};
			case WINGS: return new float[] {-8, 0, 0, 16, 10, 1};
			case SHIELD: return new float[] {-6, -8, -0.5F, 12, 16, 1};
			case PET: return new float[] {-1, -2, -1, 2, 2, 2};
			default: throw new AssertionError(slot);
		}
	}

	private static String box(Slot slot) {
		float[] b = bounds(slot);
		StringBuilder obj = new StringBuilder("# Neutron " + slot.key + " template\n");
		for (int corner = 0; corner < 8; corner++) {
			obj.append(String.format(Locale.ROOT, "v %s %s %s\n", b[0] + (corner & 1) * b[3],
					b[1] + (corner >> 1 & 1) * b[4], b[2] + (corner >> 2 & 1) * b[5]));
		}
		obj.append("vt 0 0\nvt 0 1\nvt 1 1\nvt 1 0\n");
		for (int[] face : Mesh.FACES) {
			obj.append('f');
			for (int i = 0; i < 4; i++) obj.append(' ').append(face[i] + 1).append('/').append(i + 1);
			obj.append('\n');
		}
		return obj.toString();
	}
}
