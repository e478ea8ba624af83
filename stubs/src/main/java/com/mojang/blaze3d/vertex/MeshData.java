// Stand-in for Blaze3D's MeshData; the real game can't be had here.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(List<float[]> vertices) {}
