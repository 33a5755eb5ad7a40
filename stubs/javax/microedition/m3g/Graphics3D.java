/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * The render context (one instance). The stand-in keeps the bound Graphics and
 * the viewport; render(World) only clears the viewport with the background
 * colour when the world's Background has colour clear on.
 */
public class Graphics3D {

    private static Graphics3D instance = null;

    private Graphics target = null;
    private boolean depthBuffer = true;
    private int hints = 0;
    private int viewX, viewY, viewWidth, viewHeight;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        bindTarget(target, true, 0);
    }

    /** Binds a javax.microedition.lcdui.Graphics; the viewport becomes its clip area. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException();
        }
        if (!(target instanceof Graphics)) {
            throw new IllegalArgumentException();
        }
        Graphics g = (Graphics) target;
        this.target = g;
        this.depthBuffer = depthBuffer;
        this.hints = hints;
        viewX = g.getClipX();
        viewY = g.getClipY();
        viewWidth = g.getClipWidth();
        viewHeight = g.getClipHeight();
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Renders a world: fills the viewport with the background colour when
     * colour clear is on. No geometry is drawn.
     */
    public void render(World world) {
        if (world == null) {
            throw new NullPointerException();
        }
        if (target == null) {
            throw new IllegalStateException();
        }
        Background b = world.getBackground();
        if (b != null && b.isColorClearEnabled()) {
            int oldColor = target.getColor();
            int cx = target.getClipX();
            int cy = target.getClipY();
            int cw = target.getClipWidth();
            int ch = target.getClipHeight();
            target.clipRect(viewX, viewY, viewWidth, viewHeight);
            target.setColor(b.getColor() & 0xFFFFFF);
            target.fillRect(viewX, viewY, viewWidth, viewHeight);
            target.setClip(cx, cy, cw, ch);
            target.setColor(oldColor);
        }
    }
}
