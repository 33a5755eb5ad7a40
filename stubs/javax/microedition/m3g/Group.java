/*
 * Stand-in for JSR 184 (M3G) that draws no geometry: the renderer is not rebuilt.
 * Only the members this project calls are here; setters store their values.
 */
package javax.microedition.m3g;

import java.util.Vector;

/**
 * A node that holds child nodes.
 */
public class Group extends Node {

    private Vector children = new Vector();

    public Group() {
    }

    /**
     * Adds a child. As in JSR 184 a node has one parent: a node that already
     * has a parent, the group itself or null are refused.
     */
    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child == this || child instanceof World) {
            throw new IllegalArgumentException();
        }
        if (child.parent != null) {
            throw new IllegalArgumentException();
        }
        child.parent = this;
        children.addElement(child);
    }

    /** Removes a child; a node that is not a child is ignored. */
    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    /**
     * Returns the child at index. Unlike JSR 184 (which throws
     * IndexOutOfBoundsException) an index out of range gives null, since the
     * stand-in Loader gives empty worlds.
     */
    public Node getChild(int index) {
        if (index < 0 || index >= children.size()) {
            return null;
        }
        return (Node) children.elementAt(index);
    }

    Object3D duplicateImpl() {
        Group copy = new Group();
        copyGroupTo(copy);
        return copy;
    }

    /** Copies the node values and duplicates of the children into g. */
    void copyGroupTo(Group g) {
        copyNodeTo(g);
        for (int i = 0; i < children.size(); i++) {
            g.addChild((Node) ((Node) children.elementAt(i)).duplicate());
        }
    }
}
