// A stand-in for the Paper server: a game profile's properties by name.
package com.mojang.authlib.properties;

import java.util.LinkedHashMap;

/** A profile's properties, keyed by property name. */
public final class PropertyMap extends LinkedHashMap<String, Property> {
}
