/*
 * Port that configures legacy hand rendering with six flags, plus a per-tick hook.
 */
package neutron.spi.port;

public interface LegacyHandAccess {
    void configure(boolean mainWidth,boolean offsets,boolean offhandSwing,boolean animateSwings,boolean fpItems,boolean renderOnTop);
    void tick();
}
