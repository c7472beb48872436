/*
 * Parses one connected-texture rule from a properties file and answers which tile index to draw
 * for a face, a neighbour mask and a block position. The constructor checks every setting through
 * require, so any bad setting surfaces as IllegalArgumentException; NumberFormatException and
 * Enum.valueOf failures are of that type too. It resolves the blocks or sprites the rule applies
 * to, expands the tile list into namespaced PNG paths and precomputes cumulative weights. The
 * renderer then calls index per face, with offset locating neighbours and needsNeighbors telling
 * whether a mask is needed at all.
 */
package neutron.core.portable.features.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

/** Connected-texture tile selection rule parsed from a resource pack properties file. */
public final class CtmPackRule {
	/**
	 * Only these keys are accepted; a file with any other key is rejected as a whole by the
	 * constructor.
	 */
	private static final Set<String> KEYS = new HashSet<>(Arrays.asList("method", "matchBlocks", "matchTiles", 
			"faces", "connect", "tiles", "weight", "width", "height", "weights", "symmetry", 
			"innerSeams", "linked", "minHeight", "maxHeight"));
	/**
	 * Namespaced resource id: an optional lowercase namespace and colon, then a lowercase path
	 * that may contain slashes and dots.
	 */
	private static final Pattern ID = Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9_./-]+");
	private static final Pattern RANGE = Pattern.compile("[0-9]+-[0-9]+");
	private static final int[] HORIZONTAL = {3, 2, 0, 1};
	private static final int[] VERTICAL = {3, 0, 2, 1};
	/**
	 * One row per face (0-5) giving the x/y/z step that offset scales by SIDE_U; UP is scaled by
	 * SIDE_V in the same way.
	 */
	private static final int[][] RIGHT = {
		{1, 0, 0},
		{1, 0, 0},
		{-1, 0, 0},
		{1, 0, 0},
		{0, 0, 1},
		{0, 0, -1}
	};
	private static final int[][] UP = {
		{0, 0, 1},
		{0, 0, -1},
		{0, 1, 0},
		{0, 1, 0},
		{0, 1, 0},
		{0, 1, 0}
	};
	/**
	 * For neighbour bits 0-7, how many RIGHT and UP steps away the neighbour lies; bits 4-7
	 * combine both directions.
	 */
	private static final int[] SIDE_U = {-1, 1, 0, 0, -1, 1, -1, 1};
	private static final int[] SIDE_V = {0, 0, 1, -1, 1, 1, -1, -1};
	/**
	 * Maps every 8-bit neighbour mask to a tile index below 47; built by ctmTable.
	 */
	private static final int[] CTM = ctmTable();

	private enum Method {CTM, HORIZONTAL, VERTICAL, RANDOM, REPEAT, FIXED}

	public final Set<String> blocks;
	public final Set<String> sprites;
	public final String[] resources;
	public final int weight;
	public final int faces;
	public final int minY;
	public final int maxY;
	private final Method method;
	private final int width;
	private final int height;
	private final int symmetry;
	/**
	 * Running totals of tile weights; the last entry is the total that index samples against for
	 * RANDOM.
	 */
	private final int[] cumulativeWeights;

	public CtmPackRule(String path, Properties p, IntFunction<String> blockName) {
		require(KEYS.containsAll(p.stringPropertyNames()));
		// Method.valueOf throws IllegalArgumentException for an unknown name, the same type that
		// require throws.
		method = Method.valueOf(p.getProperty("method", "ctm").trim()
				.toUpperCase(java.util.Locale.ROOT));
		String blockSpec = p.getProperty("matchBlocks");
		String tileSpec = p.getProperty("matchTiles");
		// With neither match key, the file name decides: block_stone.properties gives block spec
		// stone, block12.properties gives numeric id 12, and any other name is taken as a tile
		// name.
		if (blockSpec == null && tileSpec == null) {
			String base = path.substring(path.lastIndexOf('/') + 1,
					path.length() - ".properties".length());
			if (base.startsWith("block_")) {
				blockSpec = base.substring("block_".length());
			} else if (base.matches("block[0-9]+")) {
				blockSpec = base.substring("block".length());
			} else {
				tileSpec = base;
			}
		}
		blocks = names(blockSpec, false, blockName);
		sprites = names(tileSpec, true, blockName);
		// connect defaults to block only when the rule matches blocks; the neighbour-based methods
		// accept nothing but block.
		String connect = p.getProperty("connect", blocks.isEmpty() ? "tile" : "block").trim();
		if (method == Method.CTM || method == Method.HORIZONTAL || method == Method.VERTICAL) {
			require(connect.equals("block"));
		}
		// Only an explicit or default false passes for innerSeams and linked; any other value
		// rejects the rule.
		require("false".equals(p.getProperty("innerSeams", "false").trim()));
		require("false".equals(p.getProperty("linked", "false").trim()));
		faces = faceBits(p.getProperty("faces", "all"));
		minY = number(p, "minHeight", Integer.MIN_VALUE);
		maxY = number(p, "maxHeight", Integer.MAX_VALUE);
		require(minY <= maxY);
		weight = number(p, "weight", 0);
		width = number(p, "width", 0);
		height = number(p, "height", 0);
		String sym = p.getProperty("symmetry", "none").trim();
		symmetry = Arrays.asList("none", "opposite", "all").indexOf(sym);
		// symmetry is 0, 1 or 2 for none, opposite and all; RANDOM accepts any, REPEAT only
		// opposite, and every other method only none.
		require(symmetry >= 0 && (symmetry == 0 || method == Method.RANDOM
				|| method == Method.REPEAT && symmetry == 1));
		// tiles defaults to an empty string, which words rejects, so the key is effectively
		// mandatory.
		resources = tiles(path, p.getProperty("tiles", ""));
		int count = resources.length;
		switch (method) {
			case CTM: require(count == 47); break;
			case HORIZONTAL:
			case VERTICAL: require(count == 4); break;
			// The long product keeps a large width * height from wrapping around into a value
			// equal to count.
			case REPEAT: require(width > 0 && height > 0 && (long)width * height == count); break;
			case FIXED: require(count == 1); break;
			default: break;
		}
		cumulativeWeights = new int[count];
		String[] weights = p.containsKey("weights") ? words(p.getProperty("weights")) : null;
		// Explicit weights apply only to RANDOM and must give one per tile; otherwise every tile
		// weighs 1.
		require(weights == null || method == Method.RANDOM && weights.length == count);
		int sum = 0;
		for (int i = 0; i < count; i++) {
			int w = weights == null ? 1 : Integer.parseInt(weights[i]);
			// Checked before adding, so the running total never overflows; a zero weight leaves
			// the total unchanged, and the search in index never lands on that tile.
			require(w >= 0 && w <= Integer.MAX_VALUE - sum);
			cumulativeWeights[i] = sum += w;
		}
		require(sum > 0);
	}

	private static int number(Properties p, String key, int fallback) {
		return p.containsKey(key) ? Integer.parseInt(p.getProperty(key).trim()) : fallback;
	}

	/**
	 * The list order sets bit 0 for bottom through bit 5 for east; all sets 63 and sides sets 60,
	 * bits 2-5, north through east. Example: "top sides" gives 2 | 60 = 62.
	 */
	private static int faceBits(String value) {
		int result = 0;
		List<String> order = Arrays.asList("bottom", "top", "north", "south", "west", "east");
		for (String token : words(value)) {
			if ("all".equals(token)) {
				result |= 63;
			} else if ("sides".equals(token)) {
				result |= 60;
			} else {
				int face = order.indexOf(token);
				require(face >= 0);
				result |= 1 << face;
			}
		}
		return result;
	}

	/**
	 * Normalises block or tile names to namespace:path. Numeric block tokens are resolved through
	 * blockName and must yield a name. Tile names lose .png and a leading textures/, and gain
	 * blocks/ when they have no folder, so textures/blocks/glass.png and glass both become
	 * minecraft:blocks/glass. Block names must be a single path segment and must not be purely
	 * numeric after resolution.
	 */
	private static Set<String> names(String spec, boolean tile, IntFunction<String> blockName) {
		if (spec == null) {
			return Collections.emptySet();
		}
		Set<String> names = new HashSet<>();
		for (String value : words(spec)) {
			if (!tile && value.matches("[0-9]+")) {
				value = blockName.apply(Integer.parseInt(value));
				require(value != null);
			}
			require(ID.matcher(value).matches());
			String domain = domain(value);
			String path = path(value);
			if (tile) {
				path = withoutPng(path);
				if (path.startsWith("textures/")) {
					path = path.substring("textures/".length());
				}
				if (!path.contains("/")) {
					path = "blocks/" + path;
				}
			} else {
				require(!path.contains("/") && !path.matches("[0-9]+"));
			}
			names.add(domain + ':' + path);
		}
		return names;
	}

	/**
	 * Expands the tiles value relative to the folder of the rule's path and caps the list at 256
	 * entries.
	 */
	private static String[] tiles(String rule, String spec) {
		List<String> result = new ArrayList<>();
		String folder = rule.substring(0, rule.lastIndexOf('/') + 1);
		for (String token : words(spec)) {
			// A range such as 0-3 adds 0.png to 3.png in the rule's folder, always in the
			// minecraft namespace; the long counter lets end be Integer.MAX_VALUE without i++
			// wrapping.
			if (RANGE.matcher(token).matches()) {
				String[] ends = token.split("-");
				int start = Integer.parseInt(ends[0]);
				int end = Integer.parseInt(ends[1]);
				// The range's size, end - start + 1, must fit in the room left below 256; the
				// subtraction is done in long so a huge end cannot overflow.
				require(end >= start && (long)end - start < 256 - result.size());
				for (long i = start; i <= end; i++) {
					result.add("minecraft:" + folder + i + ".png");
				}
				continue;
			}
			String ns = domain(token);
			String file = path(token);
			// ./ is relative to the rule's folder, ~/ to the first segment of the rule path, / to
			// the namespace root, and a bare name with no namespace to the rule's folder. Example:
			// rule ctm/glass/glass.properties with ~/x/y gives minecraft:ctm/x/y.png.
			if (file.startsWith("./")) {
				file = folder + file.substring(2);
			} else if (file.startsWith("~/")) {
				file = rule.substring(0, rule.indexOf('/') + 1) + file.substring(2);
			} else if (file.startsWith("/")) {
				file = file.substring(1);
			} else if (!file.contains("/") && !token.contains(":")) {
				file = folder + file;
			}
			if (!file.endsWith(".png")) {
				file += ".png";
			}
			// Rejects paths that climb out of or collapse folders, and any tile past the 256th.
			require(ID.matcher(ns + ':' + file).matches() && !file.contains("..")
					&& !file.contains("//") && !file.startsWith("/") && !file.contains("/./")
					&& result.size() < 256);
			result.add(ns + ':' + file);
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Every caller relies on this rejecting blank input and lists of more than 256 tokens.
	 */
	private static String[] words(String value) {
		String trimmed = value.trim();
		require(!trimmed.isEmpty());
		String[] result = trimmed.split("\\s+");
		require(result.length <= 256);
		return result;
	}

	/**
	 * A name without a colon gets the minecraft namespace; path then returns the whole name, since
	 * indexOf gives -1.
	 */
	public static String domain(String name) {
		int colon = name.indexOf(':');
		return colon < 0 ? "minecraft" : name.substring(0, colon);
	}

	public static String path(String name) {
		return name.substring(name.indexOf(':') + 1);
	}

	public static String withoutPng(String path) {
		return path.endsWith(".png") ? path.substring(0, path.length() - 4) : path;
	}

	private static void require(boolean valid) {
		if (!valid) {
			throw new IllegalArgumentException("Invalid CTM rule");
		}
	}

	/**
	 * mask is read only by the neighbour methods, and x, y and z only by RANDOM and REPEAT; FIXED
	 * always gets tile 0.
	 */
	public int index(int face, int mask, int x, int y, int z) {
		switch (method) {
			case CTM: return CTM[mask & 255];
			case HORIZONTAL: return HORIZONTAL[mask & 3];
			// HORIZONTAL reads mask bits 0-1 and VERTICAL bits 2-3; for example, mask 3 gives tile
			// 1 horizontally and tile 3 vertically.
			case VERTICAL: return VERTICAL[(mask >>> 2) & 3];
			case RANDOM: {
				// With opposite, face / 2 pairs faces 0/1, 2/3 and 4/5; with all, every face
				// shares one seed and so one tile.
				int seedFace = symmetry == 2 ? 0 : symmetry == 1 ? face / 2 : face;
				long hash = x * 341873128712L ^ z * 132897987541L ^ y * 42317861L ^ seedFace;
				hash = (hash ^ (hash >>> 33)) * -49064778989728563L;
				hash = (hash ^ (hash >>> 33)) * -4265267296055464877L;
				// floorMod keeps the sample in [0, total) even for a negative hash, and the binary
				// search returns the first index whose running total exceeds it. Example: weights
				// 1 and 3 give totals [1, 4]; sample 0 picks tile 0 and samples 1-3 pick tile 1.
				int sample = Math.floorMod((int)(hash ^ (hash >>> 33)),
						cumulativeWeights[cumulativeWeights.length - 1]);
				int low = 0;
				int high = cumulativeWeights.length - 1;
				while (low < high) {
					int mid = (low + high) >>> 1;
					if (sample < cumulativeWeights[mid]) {
						high = mid;
					} else {
						low = mid + 1;
					}
				}
				return low;
			}
			case REPEAT: {
				// With opposite symmetry an odd face clears bit 0 and reuses the layout of the
				// even face before it.
				int side = symmetry == 1 ? face & ~1 : face;
				int u = side <= 1 || side == 3 ? x : side == 2 ? -x - 1 : side == 4 ? z : -z - 1;
				int v = side == 0 ? -z - 1 : side == 1 ? z : -y - 1;
				// floorMod makes the pattern wrap for negative coordinates. Example: width 2,
				// height 3, side 1, x = -1, z = 4 give u 1 and v 1, so tile 1 * 2 + 1 = 3.
				return Math.floorMod(v, height) * width + Math.floorMod(u, width);
			}
			default: return 0;
		}
	}

	/**
	 * Displacement in column axis (0-2) of RIGHT and UP for neighbour bit on side. Example: side
	 * 0, bit 0, axis 0 gives -1 * 1 + 0 * 0 = -1.
	 */
	public static int offset(int side, int bit, int axis) {
		return SIDE_U[bit] * RIGHT[side][axis] + SIDE_V[bit] * UP[side][axis];
	}

	boolean needsNeighbors() {
		return method == Method.CTM || method == Method.HORIZONTAL || method == Method.VERTICAL;
	}

	/**
	 * Seeds each listed mask with its position in masks, then rewrites every mask with the tile of
	 * its normalised form.
	 */
	private static int[] ctmTable() {
		int[] masks = {
			0, 2, 3, 1, 10, 9, 14, 11, 47, 143, 95, 63, 8, 138, 203, 73,
			6, 5, 7, 13, 31, 79, 207, 175, 12, 174, 255, 93, 142, 75, 46, 139,
			127, 191, 111, 159, 4, 38, 55, 21, 39, 29, 23, 77, 223, 239, 15
		};
		int[] table = new int[256];
		for (int tile = 0; tile < masks.length; tile++) {
			table[masks[tile]] = tile;
		}
		// Edge bits 0-3 always stay; corner bits 16, 32, 64 and 128 survive only when both edge
		// bits 1|4, 2|4, 1|8 and 2|8, in that order, are set. Normalising never raises a mask and
		// changes nothing the second time, so reading table[normalized] after earlier slots were
		// rewritten still yields the seeded tile. Example: mask 17 keeps only bit 1 and gets tile
		// 3.
		for (int mask = 0; mask < 256; mask++) {
			int edges = mask & 15;
			int normalized = edges;
			if ((edges & 5) == 5) normalized |= mask & 16;
			if ((edges & 6) == 6) normalized |= mask & 32;
			if ((edges & 9) == 9) normalized |= mask & 64;
			if ((edges & 10) == 10) normalized |= mask & 128;
			table[mask] = table[normalized];
		}
		return table;
	}
}
