/*
 * Pairs each hurt callback with a velocity change seen within two ticks after it, or with one seen
 * earlier in the same tick, and stores the result in an eight-slot ring. In that ring, a null slot
 * marks a hurt for which no motion was observed. Callers feed hurt, motionChanged and tick in game
 * order, and readers use size, newest and average.
 */
package neutron.core.features.knockbacktrainer;

import java.util.Arrays;

/** Correlates recent hurt callbacks with observed motion changes by call order. */
public final class KnockbackHistory
{
	public static final int CAPACITY = 8;
	private static final int HURT_WINDOW_TICKS = 2;

	private final Reading[] readings = new Reading[CAPACITY];
	private int next;
	private int size;
	/**
	 * Ticks left for a waiting hurt to receive its motion; zero means no hurt is waiting.
	 */
	private int pendingHurt;
	/**
	 * Motion seen before any hurt this tick. tick discards it, so it pairs only with a hurt in the
	 * same tick, and a later motion replaces it.
	 */
	private Reading earlyMotion;

	public void hurt()
	{
		// A second hurt while the first is still waiting closes the first as a null reading.
		if (pendingHurt != 0)
			record(null);
		if (earlyMotion != null)
		{
			record(earlyMotion);
			earlyMotion = null;
			pendingHurt = 0;
		}
		else
			pendingHurt = HURT_WINDOW_TICKS;
	}

	public void motionChanged(double dx, double dy, double dz)
	{
		double horizontal = Math.hypot(dx, dz);
		if (!Double.isFinite(horizontal) || !Double.isFinite(dy))
			return;
		Reading reading = new Reading(horizontal, dy);
		if (pendingHurt != 0)
		{
			record(reading);
			pendingHurt = 0;
		}
		else
			earlyMotion = reading;
	}

	public void tick()
	{
		earlyMotion = null;
		if (pendingHurt > 0 && --pendingHurt == 0)
			record(null);
	}

	private void record(Reading reading)
	{
		readings[next] = reading;
		next = (next + 1) % CAPACITY;
		size = Math.min(size + 1, CAPACITY);
	}

	public int size()
	{
		return size;
	}

	/** Age zero is newest. */
	public Reading newest(int age)
	{
		// age must be 0 to CAPACITY-1; with next at 0, age 0 reads slot 7, and unfilled slots read
		// as null.
		return readings[(next - age - 1 + CAPACITY) % CAPACITY];
	}

	public Reading average(int count)
	{
		double horizontal = 0, vertical = 0;
		int counted = 0;
		for (int age = 0; age < count; age++)
		{
			Reading reading = newest(age);
			if (reading == null)
				continue;
			horizontal += reading.horizontal;
			vertical += reading.vertical;
			counted++;
		}
		// Null slots are skipped, so two readings plus one null are averaged over two; returns
		// null when nothing was counted.
		return counted == 0 ? null : new Reading(horizontal / counted,
			vertical / counted);
	}

	public void clear()
	{
		Arrays.fill(readings, null);
		next = 0;
		size = 0;
		earlyMotion = null;
		pendingHurt = 0;
	}

	/** Speeds are blocks per tick in a plain value snapshot. */
	public static final class Reading
	{
		public final double horizontal;
		public final double vertical;

		Reading(double horizontal, double vertical)
		{
			this.horizontal = horizontal;
			this.vertical = vertical;
		}
	}
}
