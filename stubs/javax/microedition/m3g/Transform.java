/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

/**
 * A 4x4 matrix, row by row; a new one is the identity.
 */
public class Transform {

    float[] matrix = new float[16];

    public Transform() {
        setIdentity();
    }

    void setIdentity() {
        for (int i = 0; i < 16; i++) {
            matrix[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    /** Sets the 16 values, row by row. */
    public void set(float[] matrix) {
        if (matrix == null) {
            throw new NullPointerException();
        }
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(matrix, 0, this.matrix, 0, 16);
    }

    public void set(Transform transform) {
        System.arraycopy(transform.matrix, 0, this.matrix, 0, 16);
    }

    /** Writes the 16 values, row by row, into matrix. */
    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(this.matrix, 0, matrix, 0, 16);
    }
}
