/*
 * Holds locally supplied cosmetic images and meshes, plus the custom cape chosen from a config
 * folder. configureCapes must run first: it sets the cape directory and the choice file and
 * reloads the saved choice. The cape methods list, select, cycle and reload files through
 * CustomCape. replaceCape and replaceModel store per-slot overrides read from bounded, checked PNG
 * and OBJ files. get prefers an override and falls back to the saved cape only for the CAPE slot.
 * All public methods are synchronized on the store.
 */
package neutron.core.portable.cosmetics;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import neutron.core.cosmetics.CustomCape;
import neutron.core.cosmetics.Slot;

/** Local cosmetic assets and the persisted custom cape choice. */
public final class LocalCosmeticStore {
	/**
	 * Caps file size, per-side size and total pixel count before any decoded image is allocated.
	 */
	private static final int MAX_PNG_BYTES = 4 * 1024 * 1024;

	private static final int MAX_DIMENSION = 2048;

	private static final int MAX_PIXELS = 4 * 1024 * 1024;

	private static final byte[] PNG_SIGNATURE = {
			(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
			};

	/**
	 * Pixels are stored as packed ARGB ints from getRGB. pixels() hands out a clone so callers
	 * cannot change the stored array.
	 */
	public static final class Image {
		public final int width;

		public final int height;

		private final int[] pixels;

		private Image(BufferedImage image) {
			width = image.getWidth();
			height = image.getHeight();
			pixels = image.getRGB(0, 0, width, height, null, 0, width);
		}

		public int[] pixels() {
			return pixels.clone();
		}
	}

	/**
	 * mesh is null for capes. The BufferedImage is rebuilt from a copy of the image's pixels.
	 */
	public static final class Asset {
		public final Image image;

		public final CosmeticMesh mesh;

		private final BufferedImage pixels;

		private Asset(Image image, CosmeticMesh mesh) {
			this.image = image;
			this.mesh = mesh;
			pixels = new BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB);
			pixels.setRGB(0, 0, image.width, image.height, image.pixels(), 0, image.width);
		}

		public BufferedImage pixels() {
			return pixels;
		}
	}

	/**
	 * Holds overrides set by replaceCape and replaceModel; clear and clearAll remove only these
	 * entries, never the saved cape.
	 */
	private final EnumMap<Slot, Asset> assets = new EnumMap<>(Slot.class);

	private Path capeDirectory;

	private Path choiceFile;

	private String capeChoice;

	private Asset persistentCape;

	public synchronized void configureCapes(Path configDirectory) throws IOException {
		Files.createDirectories(configDirectory);
		capeDirectory = configDirectory.resolve("custom-capes");
		Files.createDirectories(capeDirectory);
		// The directory is checked again without following links, so a symbolic link at that path
		// is rejected.
		if (!Files.isDirectory(capeDirectory, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Invalid cape directory");
		}
		choiceFile = configDirectory.resolve("local-cape.txt");
		// The choice is reset first, so it stays null if the choice file is missing, over 1024
		// bytes or does not load as a cape.
		capeChoice = null;
		persistentCape = null;
		if (Files.isRegularFile(choiceFile, LinkOption.NOFOLLOW_LINKS) && Files.size(choiceFile) <= 1024) {
			// The 1024-byte bound makes this int cast exact.
			byte[] data = new byte[(int) Files.size(choiceFile)];
			try (SeekableByteChannel source = Files.newByteChannel(choiceFile,
					StandardOpenOption.READ,
					LinkOption.NOFOLLOW_LINKS)) {

				ByteBuffer destination = ByteBuffer.wrap(data);
				// A single read may fill the buffer only in part, so reading repeats until the
				// buffer is full; end of stream first means the file shrank.
				while (destination.hasRemaining()) {
					if (source.read(destination) < 0) {
						throw new IOException("Truncated cape choice");
					}
				}
			}
			String chosen = new String(data, StandardCharsets.UTF_8);
			try {
				persistentCape = cape(chosen);
				capeChoice = chosen;
			} catch (IOException ignored) {
			}
		}
	}

	private Asset cape(String file) throws IOException {
		return new Asset(new Image(CustomCape.loadFromDirectory(capeDirectory, file)), null);
	}

	/**
	 * A file is listed only if it fully loads as a cape, so each call decodes every entry. The
	 * names are sorted so nextCape gets a stable order.
	 */
	public synchronized List<String> capeFiles() throws IOException {
		if (capeDirectory == null) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<>();
		try (DirectoryStream<Path> directoryEntries = Files.newDirectoryStream(capeDirectory)) {
			for (Path path : directoryEntries) {
				String file = path.getFileName().toString();
				try {
					cape(file);
					result.add(file);
				} catch (IOException | RuntimeException ignored) {
				}
			}
		}
		Collections.sort(result);
		return result;
	}

	public synchronized String capeChoice() {
		return capeChoice;
	}

	public synchronized Path capeDirectory() {
		return capeDirectory;
	}

	/**
	 * The cape is loaded before the choice file is touched, so a bad file throws and leaves both
	 * the file and the state unchanged. A null file clears the choice.
	 */
	public synchronized void selectCape(String file) throws IOException {
		if (choiceFile == null) {
			throw new IOException("Cape directory unavailable");
		}
		Asset loaded = file == null ? null : cape(file);
		if (file == null) {
			Files.deleteIfExists(choiceFile);
		} else {
			try (SeekableByteChannel destination = Files.newByteChannel(choiceFile,
					StandardOpenOption.WRITE,
					StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING,
					LinkOption.NOFOLLOW_LINKS)) {

				ByteBuffer source = ByteBuffer.wrap(file.getBytes(StandardCharsets.UTF_8));
				while (source.hasRemaining()) {
					destination.write(source);
				}
			}
		}
		// The in-memory state changes only after the choice was written or deleted.
		capeChoice = file;
		persistentCape = loaded;
	}

	/**
	 * indexOf returns -1 when there is no choice or it is no longer listed, which selects the
	 * first file. For example, with [a, b]: no choice gives a, a gives b, and b gives index 2,
	 * which clears the choice.
	 */
	public synchronized void nextCape() throws IOException {
		List<String> capes = capeFiles();
		int index = capes.indexOf(capeChoice) + 1;
		selectCape(index >= capes.size() ? null :capes.get(index));
	}

	/**
	 * On failure the loaded cape is dropped but capeChoice is kept, so a later reload can try the
	 * same file again.
	 */
	public synchronized void reloadCape() throws IOException {
		if (capeChoice != null) {
			try {
				persistentCape = cape(capeChoice);
			} catch (IOException failure) {
				persistentCape = null;
				throw failure;
			}
		}
	}

	public synchronized void openCapeDirectory() throws IOException {
		if (capeDirectory == null || !Desktop.isDesktopSupported()) {
			throw new IOException("Cannot open cape folder");
		}
		Desktop.getDesktop().open(capeDirectory.toFile());
	}

	public synchronized Asset get(Slot slot) {
		Asset local = assets.get(Objects.requireNonNull(slot));
		return local != null ? local :slot == Slot.CAPE ? persistentCape :null;
	}

	public synchronized void clear(Slot slot) {
		assets.remove(Objects.requireNonNull(slot));
	}

	public synchronized void clearAll() {
		assets.clear();
	}

	/**
	 * The Asset is built first because CustomCape.frames takes its BufferedImage; a result of 0
	 * rejects the image before it replaces any current override.
	 */
	public synchronized void replaceCape(Path png) throws IOException {
		Image image = readPng(png);
		Asset asset = new Asset(image, null);
		if (CustomCape.frames(asset.pixels()) == 0) {
			throw new IOException("Cape must use a 64x32 layout or a scaled animation of that layout");
		}
		assets.put(Slot.CAPE, asset);
	}

	/**
	 * The atlas is decoded before the model, and the mesh is built with CosmeticTexture.WHITE; the
	 * atlas image is stored beside it in the Asset.
	 */
	public synchronized void replaceModel(Slot slot, Path model, Path atlas, Attachment attachment)
			throws IOException {

		Objects.requireNonNull(slot);
		if (slot == Slot.CAPE) {
			throw new IllegalArgumentException("Use replaceCape for capes");
		}
		Image image = readPng(atlas);
		CosmeticMesh mesh = LocalObj.load(model, attachment, CosmeticTexture.WHITE);
		assets.put(slot, new Asset(image, mesh));
	}

	/**
	 * Checks run from cheapest to most costly: file type, byte size, signature, header dimensions,
	 * then full decode. Any failure, including a runtime error in the decoder, comes out as an
	 * IOException.
	 */
	private static Image readPng(Path path) throws IOException {
		if (path == null || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("Expected a regular PNG file");
		}
		byte[] bytes;
		try (SeekableByteChannel source = Files.newByteChannel(path,
				StandardOpenOption.READ,
				LinkOption.NOFOLLOW_LINKS)) {

			long size = source.size();
			if (size < PNG_SIGNATURE.length || size > MAX_PNG_BYTES) {
				throw new IOException("PNG size out of range");
			}
			ByteBuffer data = ByteBuffer.allocate((int) size);
			while (data.hasRemaining()) {
				if (source.read(data) < 0) {
					throw new IOException("Truncated PNG");
				}
			}
			bytes = data.array();
		}
		// The size check above guarantees at least eight bytes, so this loop cannot run past the
		// array.
		for (int index = 0; index < PNG_SIGNATURE.length; index++) {
			if (bytes[index] != PNG_SIGNATURE[index]) {
				throw new IOException("Expected PNG signature");
			}
		}
		try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
			if (input == null) {
				throw new IOException("Cannot read PNG");
			}
			Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("PNG");
			if (!readers.hasNext()) {
				throw new IOException("PNG decoder unavailable");
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(input, true, true);
				// Width and height come from the header before read(0), so oversized images are
				// rejected before their pixels are allocated. For example, 2048 x 2048 is exactly
				// MAX_PIXELS and passes, while 2048 x 2049 fails the dimension check.
				int width = reader.getWidth(0);
				int height = reader.getHeight(0);
				if (width <= 0
					|| height <= 0
					|| width > MAX_DIMENSION
					|| height > MAX_DIMENSION
					|| (long) width * height > MAX_PIXELS) {

					throw new IOException("PNG dimensions out of range");
				}
				BufferedImage image = reader.read(0);
				// The decoded image must match the header's size, so the limits checked above also
				// hold for the pixels.
				if (image == null
					|| image.getWidth() != width
					|| image.getHeight() != height) {

					throw new IOException("Invalid PNG");
				}
				return new Image(image);
			} finally {
				reader.dispose();
			}
		} catch (RuntimeException failure) {
			throw new IOException("Invalid PNG", failure);
		}
	}
}
