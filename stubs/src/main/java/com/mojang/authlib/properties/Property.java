// A stand-in for the Paper server: one named property of a game profile.
package com.mojang.authlib.properties;

/** A profile property, e.g. {@code textures} with a Base64 skin value. */
public record Property(String name, String value) {
}
