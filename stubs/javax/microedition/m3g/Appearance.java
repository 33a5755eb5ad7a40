/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

/**
 * How a mesh or sprite is drawn; only the compositing mode is kept.
 */
public class Appearance extends Object3D {

    private CompositingMode compositingMode = null;

    public Appearance() {
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    Object3D duplicateImpl() {
        Appearance copy = new Appearance();
        copy.compositingMode = compositingMode;
        return copy;
    }
}
