/*
 * Turns a fractional multiplier into a whole particle count: the integer part, plus one when the
 * random sample falls below the fractional part.
 */
package neutron.core.features.particlechanger;

public final class ParticleDensity
{
	private ParticleDensity()
	{
	}
	
	public static int count(double multiplier, double randomSample)
	{
		int extra = (int) multiplier;
		if(randomSample < multiplier - extra)
			extra++;
		return extra;
	}
	
	public static int count(float multiplier, float randomSample)
	{
		int extra = (int) multiplier;
		if(randomSample < multiplier - extra)
			extra++;
		return extra;
	}
}
