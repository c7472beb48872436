/*
 * Lets a core Policy set fog density and color for each Medium, plus where distance fog starts.
 */
package neutron.spi.port;

/** World-render fog color, density, and start distance. */
public interface FogControl {

  void setFog(final Policy policy);

  /** Fog environment categories. */
  enum Medium {

    DISTANCE,

    DIMENSION,

    CLOUD,

    WATER,

    LAVA,

    BLINDNESS,

    DARKNESS,

    POWDER_SNOW,
  }

  /** A render-time fog policy. */
  interface Policy {

    float density(final Medium medium);

    /** Where distance fog begins. */
    float distanceStart();

    int color(final Medium medium);
  }
}
