/*
 * Port that sets render detail levels for entities, blocks, block entities, particles and stars.
 */
package neutron.spi.port;

public interface RenderDetailsAccess {
    void details(int entities,int blocks,int blockEntities,int particles,int stars);
}
