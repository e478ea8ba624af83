// Stand-in for Blaze3D's BufferBuilder: collects vertices as x, y, z, u, v; the real game can't be
// had here.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class BufferBuilder implements VertexConsumer {
    /**
     * Ignores the vertex format, unlike the real builder.
     */
    private final List<float[]> vertices = new ArrayList<>();

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        vertices.add(new float[]{x, y, z, 0f, 0f});
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) {
        float[] last = vertices.get(vertices.size() - 1);
        last[3] = u;
        last[4] = v;
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices.isEmpty()) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(List.copyOf(vertices));
    }
}
