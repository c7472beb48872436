/*
 * Holds up to 24 dynamic light sources in quarter-block units and answers how bright each block
 * becomes near them. A Builder gathers sources, matches lets the caller skip a rebuild when
 * nothing changed, and build indexes each source under every 16-block section its radius reaches.
 * blockLight looks up one sorted section key and blends only that section's sources, and
 * dirtyDifferences reports the areas a change affects.
 */
package neutron.core.portable.features.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Bounded immutable set of dynamic light sources at quarter-block precision, indexed by chunk section. */
public final class DynamicLightSnapshot {
	public static final int MAX_SOURCES = 24;
	/**
	 * No sources and radius 1; its index is empty, so every lookup returns the brightness it is
	 * given.
	 */
	public static final DynamicLightSnapshot EMPTY = new Builder(false).build(1);

	final int radius;
	private final int minY;
	private final int maxY;
	private final Set<Source> sources;
	private final long[] sections;
	private final Source[][] buckets;

	public static final class Builder {
		private final boolean fancy;
		private final int minY;
		private final int maxY;
		private final Set<Source> sources = new LinkedHashSet<>();

		public Builder(boolean fancy) {
			this(fancy, 0, 255);
		}

		public Builder(boolean fancy, int minY, int maxY) {
			this.fancy = fancy;
			this.minY = minY;
			this.maxY = maxY;
		}

		public void source(double x, double y, double z, int level) {
			if (sources.size() < MAX_SOURCES && level > 0
					&& Math.abs(x) <= 3.0E7 && Math.abs(z) <= 3.0E7
					&& y >= minY - 16 && y <= maxY + 17) {
				sources.add(new Source(snap(x), snap(y), snap(z), Math.min(15, level)));
			}
		}

		public boolean full() {
			return sources.size() >= MAX_SOURCES;
		}

		private int snap(double coordinate) {
			// fancy rounds to the nearest quarter block; otherwise the block's centre is used.
			// Example: 10.3 gives 41 when fancy and 10 * 4 + 2 = 42 otherwise.
			return fancy ? (int)Math.round(coordinate * 4) : (int)Math.floor(coordinate) * 4 + 2;
		}

		public boolean matches(DynamicLightSnapshot snapshot, int radius) {
			// Set equality ignores insertion order, so the same sources added in another order
			// still match.
			return radius == snapshot.radius && sources.equals(snapshot.sources);
		}

		public DynamicLightSnapshot build(int radius) {
			return new DynamicLightSnapshot(sources, radius, minY, maxY);
		}
	}

	private static final class Source {
		final int x;
		final int y;
		final int z;
		final int level;

		Source(int x, int y, int z, int level) {
			this.x = x;
			this.y = y;
			this.z = z;
			this.level = level;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Source)) {
				return false;
			}
			Source s = (Source)other;
			return x == s.x && y == s.y && z == s.z && level == s.level;
		}

		@Override
		public int hashCode() {
			return ((x * 31 + y) * 31 + z) * 31 + level;
		}
	}

	private DynamicLightSnapshot(Set<Source> collected, int radius, int minY, int maxY) {
		this.radius = radius;
		this.minY = minY;
		this.maxY = maxY;
		sources = new LinkedHashSet<>(collected);
		// A TreeMap keeps the keys in signed long order, the order Arrays.binarySearch on sections
		// expects.
		Map<Long, java.util.List<Source>> index = new java.util.TreeMap<>();
		for (Source source : sources) {
			// >> 2 floors quarter units to block coordinates, negatives included.
			int cx = source.x >> 2;
			int cy = source.y >> 2;
			int cz = source.z >> 2;
			// The source is listed under every section that the cube of radius blocks around it
			// overlaps.
			for (int x = (cx - radius) >> 4; x <= (cx + radius) >> 4; x++) {
				for (int y = (cy - radius) >> 4; y <= (cy + radius) >> 4; y++) {
					for (int z = (cz - radius) >> 4; z <= (cz + radius) >> 4; z++) {
						index.computeIfAbsent(sectionKey(x, y, z), ignored -> new java.util.ArrayList<>())
								.add(source);
					}
				}
			}
		}
		sections = new long[index.size()];
		buckets = new Source[index.size()][];
		int i = 0;
		for (Map.Entry<Long, java.util.List<Source>> entry : index.entrySet()) {
			sections[i] = entry.getKey();
			buckets[i++] = entry.getValue().toArray(new Source[0]);
		}
	}

	private static long sectionKey(int x, int y, int z) {
		// x fills the upper 22 bits, z the next 22 and y the low 20; the masks stop negative z and
		// y from spilling into the other fields.
		return ((long)x << 42) | ((long)(z & 0x3fffff) << 20) | (y & 0xfffffL);
	}

	public boolean isEmpty() {
		return sources.isEmpty();
	}

	public int light(int x, int y, int z, int original) {
		// Keeps everything above the low byte of the packed value and replaces only that byte with
		// the block light.
		return (original & ~0xff) | blockLight(x, y, z, original & 0xff);
	}

	public int blockLight(int x, int y, int z, int brightness) {
		int bucket = java.util.Arrays.binarySearch(sections, sectionKey(x >> 4, y >> 4, z >> 4));
		if (bucket < 0) {
			return brightness;
		}
		for (Source s : buckets[bucket]) {
			double dx = (x + 0.5) - s.x * 0.25;
			double dy = (y + 0.5) - s.y * 0.25;
			double dz = (z + 0.5) - s.z * 0.25;
			double squared = dx * dx + dy * dy + dz * dz;
			// Only sources that could raise the value and lie inside the radius count; light falls
			// linearly to 0 at radius. Example: level 15, radius 8 and distance 4 give 240 * 0.5 =
			// 120.
			if (s.level * 16 > brightness && squared < radius * radius) {
				int candidate = (int)(s.level * 16 * (1 - Math.sqrt(squared) / radius));
				brightness = Math.max(brightness, candidate);
			}
		}
		return brightness;
	}

	public interface DirtyRange {
		void mark(int minX, int minY, int minZ, int maxX, int maxY, int maxZ)
				throws ReflectiveOperationException;
	}

	public void dirtyDifferences(DynamicLightSnapshot other, DirtyRange dirty)
			throws ReflectiveOperationException {
		for (Source s : sources) {
			if (radius == other.radius && other.sources.contains(s)) {
				continue;
			}
			// Marks a cube one block beyond radius, clamped to minY..maxY; a source entirely
			// outside that span marks nothing. Only this snapshot's sources are marked, so sources
			// found only in other are not.
			int reach = radius + 1;
			int x = s.x >> 2;
			int y = s.y >> 2;
			int z = s.z >> 2;
			int bottom = Math.max(minY, y - reach);
			int top = Math.min(maxY, y + reach);
			if (bottom <= top) {
				dirty.mark(x - reach, bottom, z - reach, x + reach, top, z + reach);
			}
		}
	}
}
