/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

/**
 * A scene graph node: it has one parent and can be switched off.
 */
public abstract class Node extends Transformable {

    Node parent = null;
    private boolean renderingEnabled = true;

    Node() {
    }

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    /** Copies the node values (not the parent) into the given node. */
    void copyNodeTo(Node n) {
        copyTransformTo(n);
        n.renderingEnabled = renderingEnabled;
    }
}
