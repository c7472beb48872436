/*
 * Port that reports heard sound events, with their category key and position, to a listener, and
 * exposes the world, position and yaw.
 */
package neutron.spi.port;

public interface SubtitleFeed {
    interface Listener {
        void heard(String event,String categoryTranslationKey,double[] world);
    }
    void setListener(Listener listener);
    Object world();
    double[] position();
    float yaw();
}
