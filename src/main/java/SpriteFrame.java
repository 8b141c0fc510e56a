import java.util.Vector;

final class SpriteFrame {

    public int type;
    public int left;
    public int top;
    public int width;
    public int height;
    public Vector children;

    public SpriteFrame(int type, int left, int top, int width, int height) {
        this.type = type;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // Each frame starts with an empty child list, never null.
        this.children = new Vector();
    }
}
