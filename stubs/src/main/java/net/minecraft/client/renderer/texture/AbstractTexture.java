// Stand-in for Minecraft's AbstractTexture: an id and the pixels behind it; the real game can't be
// had here.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.mojang.blaze3d.platform.NativeImage;

public abstract class AbstractTexture {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, AbstractTexture> BY_ID = new ConcurrentHashMap<>();
    protected int id = -1;

    public int getId() {
        if (id == -1) {
            // Ids count up from 1 here; the real texture asks OpenGL for a new name.
            id = NEXT_ID.getAndIncrement();
            BY_ID.put(id, this);
        }
        return id;
    }

    /** Stand-in helper: the pixels a download reads. */
    public abstract NativeImage pixels();

    /** Stand-in helper: the texture behind a GL id. */
    public static AbstractTexture byId(int id) {
        AbstractTexture t = BY_ID.get(id);
        if (t == null) throw new IllegalStateException("no texture bound under id " + id);
        return t;
    }
}
