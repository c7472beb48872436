/*
 * Supplies positional-audio data: the player pose, the camera pose and the remote server address.
 * Each Pose is an immutable position plus a front vector and a top vector, which together orient a
 * listener in space.
 */
package neutron.spi.port;

/** Mumble's positional-audio poses. */
public interface G2mMumblePose {

  /** Player pose. */
  Pose avatar();

  /** Camera pose. */
  Pose camera();

  /** Remote server address. */
  String remoteAddress();

  /** Position plus front and top vectors. */
  final class Pose {

    public final double x;

    public final double y;

    public final double z;

    public final double frontX;

    public final double frontY;

    public final double frontZ;

    public final double topX;

    public final double topY;

    public final double topZ;

    /**
     * Fields are stored exactly as given; no normalization of the front or top vector is done
     * here.
     */
    public Pose(final double x, final double y, final double z, final double frontX, final double frontY,
        final double frontZ, final double topX, final double topY, final double topZ) {
      this.x = x;
      this.y = y;
      this.z = z;
      this.frontX = frontX;
      this.frontY = frontY;
      this.frontZ = frontZ;
      this.topX = topX;
      this.topY = topY;
      this.topZ = topZ;
    }
  }
}
