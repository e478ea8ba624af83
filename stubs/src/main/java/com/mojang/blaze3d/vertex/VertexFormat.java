// Stand-in for Blaze3D's VertexFormat; the real game can't be had here.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    VertexFormat(String name) { this.name = name; }

    @Override public String toString() { return name; }

    public enum Mode { QUADS }
}
