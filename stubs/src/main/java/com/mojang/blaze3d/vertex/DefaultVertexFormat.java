// Stand-in for Blaze3D's DefaultVertexFormat; the real game can't be had here.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex");
}
