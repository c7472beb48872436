/*
 * Port that installs a Decoration to add suffixes to tab rows.
 */
package neutron.spi.port;

public interface HypixelTabRows {
    void decorate(HypixelTabStats.Decoration decoration);
}
