/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

/**
 * How the frame is cleared before a world is rendered.
 */
public class Background extends Object3D {

    private int color = 0;
    private boolean colorClear = true;
    private boolean depthClear = true;

    public Background() {
    }

    /** Sets the clear colour as 0xAARRGGBB. */
    public void setColor(int argb) {
        color = argb;
    }

    public int getColor() {
        return color;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public boolean isColorClearEnabled() {
        return colorClear;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }

    Object3D duplicateImpl() {
        Background copy = new Background();
        copy.color = color;
        copy.colorClear = colorClear;
        copy.depthClear = depthClear;
        return copy;
    }
}
