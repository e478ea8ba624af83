// Stand-in for Minecraft's GameRenderer (the shader the mod asks for); the real game can't be had
// here.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex");

    public static ShaderInstance getPositionTexShader() { return POSITION_TEX; }
}
