/*
 * Stand-in, not the real sign-in library: a profile's properties (skin textures and the like) by name.
 */
package com.mojang.authlib.properties;

import java.util.HashMap;

public class PropertyMap extends HashMap<String, String> {
}
