/*
 * Port that visits each visible teammate marker at a tick delta and reports its x, y and z.
 */
package neutron.spi.port;

public interface LocatorTeammates {
    void visible(float tickDelta,Visitor visitor);
    interface Visitor{void marker(double x,double y,double z);}
}
