/*
 * Lets a caller show a sized plane at a world position and later clear it.
 */
package neutron.core.portable.features.s2z;

public interface HeightPlane {
    void show(double x, double y, double z, int width, int height);
    void clear();
}
