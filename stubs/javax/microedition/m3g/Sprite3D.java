/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

/**
 * A node that shows an Image2D; the stand-in only keeps its values.
 */
public class Sprite3D extends Node {

    private boolean scaled;
    private Image2D image;
    private Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    public void setImage(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    Object3D duplicateImpl() {
        Sprite3D copy = new Sprite3D(scaled, image, appearance);
        copyNodeTo(copy);
        return copy;
    }
}
