/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

/**
 * A camera node; the projection is stored, nothing is projected.
 */
public class Camera extends Node {

    private static final int GENERIC = 48;
    private static final int PARALLEL = 49;
    private static final int PERSPECTIVE = 50;

    private int projection = GENERIC;
    private float[] params = new float[4];

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        setProjection(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        setProjection(PARALLEL, fovy, aspectRatio, near, far);
    }

    private void setProjection(int type, float fovy, float aspectRatio, float near, float far) {
        projection = type;
        params[0] = fovy;
        params[1] = aspectRatio;
        params[2] = near;
        params[3] = far;
    }

    Object3D duplicateImpl() {
        Camera copy = new Camera();
        copyNodeTo(copy);
        copy.projection = projection;
        System.arraycopy(params, 0, copy.params, 0, 4);
        return copy;
    }
}
