/*
 * The two ways keyframes are blended between keys.
 */
package neutron.core.replay.edit;

public enum Interpolation { LINEAR, CATMULL_ROM }
