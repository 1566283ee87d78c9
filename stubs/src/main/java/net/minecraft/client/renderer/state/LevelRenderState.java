// Stand-in for the host (game): not the real game.
package net.minecraft.client.renderer.state;

public class LevelRenderState {
    public float worldPartialTicks;
    public CameraRenderState cameraRenderState = new CameraRenderState();
}
