/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

/**
 * Blending and depth settings of an Appearance.
 */
public class CompositingMode extends Object3D {

    public static final int ALPHA = 64;
    public static final int ALPHA_ADD = 65;
    public static final int MODULATE = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean depthTest = true;
    private boolean depthWrite = true;

    public CompositingMode() {
    }

    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException();
        }
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    Object3D duplicateImpl() {
        CompositingMode copy = new CompositingMode();
        copy.blending = blending;
        copy.depthTest = depthTest;
        copy.depthWrite = depthWrite;
        return copy;
    }
}
