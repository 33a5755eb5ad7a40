/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

/**
 * An object with translation, orientation and scale.
 */
public abstract class Transformable extends Object3D {

    private float tx, ty, tz;
    private float angle, ax, ay, az;
    private float sx = 1.0f, sy = 1.0f, sz = 1.0f;
    private Transform transform = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    /** Writes x, y, z into xyz[0..2]. */
    public void getTranslation(float[] xyz) {
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        this.angle = angle;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    /** Sets the general matrix (a copy is kept). */
    public void setTransform(Transform transform) {
        if (transform == null) {
            this.transform.setIdentity();
        } else {
            this.transform.set(transform);
        }
    }

    public void getTransform(Transform transform) {
        transform.set(this.transform);
    }

    /** Copies the transform of this object into the given one. */
    void copyTransformTo(Transformable t) {
        t.tx = tx;
        t.ty = ty;
        t.tz = tz;
        t.angle = angle;
        t.ax = ax;
        t.ay = ay;
        t.az = az;
        t.sx = sx;
        t.sy = sy;
        t.sz = sz;
        t.transform.set(transform);
    }
}
