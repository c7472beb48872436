/*
 * Port that sorts packs by one of three orders, optionally putting selected ones first, with a
 * restore call.
 */
package neutron.spi.port;

public interface PackOrganizerAccess {
    enum Sort{VANILLA,NAME,RECENT}
    void update(Sort sort,boolean selectedFirst);
    void restore();
}
