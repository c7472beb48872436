/*
 * Port that configures particle gravity, drag and bounce and a set of behaviour flags, with a
 * clear call.
 */
package neutron.spi.port;

public interface ParticleChangerAccess {
    void configure(float gravity,float drag,boolean highContrast,int bounce,boolean glide,boolean fade,boolean ambient,boolean leaves,boolean breathe,boolean flip,boolean lava,boolean showAdvanced);
    void clear();
}
