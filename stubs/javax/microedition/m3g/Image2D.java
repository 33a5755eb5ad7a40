/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/**
 * A 2D image for sprites and backgrounds. The stand-in keeps the size, the
 * format, the source Image (if any) and the pixels given to set().
 */
public class Image2D extends Object3D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    private int format;
    private int width;
    private int height;
    private Image image = null;
    private byte[] pixels = null;

    /** A mutable image of the given size (the stand-in knows RGB and RGBA only). */
    public Image2D(int format, int width, int height) {
        checkFormat(format);
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new byte[width * height * bytesPerPixel(format)];
    }

    /** An image made from a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        checkFormat(format);
        if (image == null) {
            throw new NullPointerException();
        }
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException();
        }
        this.format = format;
        this.image = (Image) image;
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    /** Stores the pixels of the given area (mutable images only). */
    public void set(int x, int y, int width, int height, byte[] image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (pixels == null) {
            throw new IllegalStateException();
        }
        if (x < 0 || y < 0 || width <= 0 || height <= 0
                || x + width > this.width || y + height > this.height) {
            throw new IllegalArgumentException();
        }
        int bpp = bytesPerPixel(format);
        if (image.length < width * height * bpp) {
            throw new IllegalArgumentException();
        }
        for (int row = 0; row < height; row++) {
            System.arraycopy(image, row * width * bpp, pixels,
                    ((y + row) * this.width + x) * bpp, width * bpp);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    Object3D duplicateImpl() {
        Image2D copy;
        if (pixels != null) {
            copy = new Image2D(format, width, height);
            System.arraycopy(pixels, 0, copy.pixels, 0, pixels.length);
        } else {
            copy = new Image2D(format, image);
        }
        return copy;
    }

    private static void checkFormat(int format) {
        if (format != RGB && format != RGBA) {
            throw new IllegalArgumentException();
        }
    }

    private static int bytesPerPixel(int format) {
        return format == RGBA ? 4 : 3;
    }
}
