/*
 * Describes a cosmetic mesh attached to a player model part. It gives the part, an offset and yaw,
 * and a texture, which may be a locally supplied image. The geometry announces its vertex count
 * and then writes the vertices through emit into a VertexSink, each with position, UV, normal,
 * ABGR color and a lightmap flag.
 */
package neutron.spi.port;

import java.awt.image.BufferedImage;

/** Cosmetic geometry attached to a player model part. */
public interface CosmeticGeometry {

  /** Attachment point. */
  enum Part {

    HEAD,

    BODY,

    LEFT_ARM,

    RIGHT_ARM,
  }

  /** The model part this geometry follows. */
  Part part();

  float offsetX();

  float offsetY();

  float offsetZ();

  float yawDegrees();

  /** The texture location to bind. */
  String texture();

  /** A locally supplied texture image; null by default. */
  default BufferedImage localImage() {
    // A null image means the texture locator alone is used.
    return null;
  }

  /** Number of vertices emitted. */
  int vertices();

  /** Emit the vertices into the sink. */
  void emit(VertexSink data);

  /** Sink for emitted geometry vertices. */
  interface VertexSink {

    /** Write one vertex. */
    void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz,
        int abgr, boolean lightmap);
  }
}
