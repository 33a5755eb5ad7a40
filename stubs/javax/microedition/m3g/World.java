/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

/**
 * The top group of a scene, with its active camera and background.
 */
public class World extends Group {

    private Camera activeCamera = null;
    private Background background = null;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }

    Object3D duplicateImpl() {
        World copy = new World();
        copyGroupTo(copy);
        copy.activeCamera = activeCamera;
        copy.background = background;
        return copy;
    }
}
