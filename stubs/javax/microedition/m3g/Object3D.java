/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

/**
 * Base of all M3G objects.
 */
public abstract class Object3D {

    Object3D() {
    }

    /**
     * Returns a copy of this object. The stand-in copies the stored values;
     * a Group also copies its children.
     */
    public final Object3D duplicate() {
        return duplicateImpl();
    }

    /** Makes the copy for duplicate; each class copies its own values. */
    abstract Object3D duplicateImpl();
}
