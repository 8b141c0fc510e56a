import java.util.Vector;

final class SpriteFrame {

    public int surfaceY;
    public int left;
    public int rightEdge;
    public int width;
    public int itemsNeeded;
    public Vector children;

    public SpriteFrame(int surfaceY, int left, int rightEdge, int width, int itemsNeeded) {
        this.surfaceY = surfaceY;
        this.left = left;
        this.rightEdge = rightEdge;
        this.width = width;
        this.itemsNeeded = itemsNeeded;
        // Each platform starts with an empty list of landed items, never null.
        this.children = new Vector();
    }
}
