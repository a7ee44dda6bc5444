/*
 * Describes one frame cut from a shared image: a region at srcX,srcY of width by height, drawn at
 * offset x,y from a given point. draw clips the region to the image and mirrors it by the low two
 * transform bits, 2 for horizontal and 1 for vertical, as drawRegion does. getX and getY report
 * the offset under the same mirroring.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    public short x;
    public short y;
    public short width;
    public short height;
    public short anchorX;
    public short anchorY;
    public short pivotX;
    public short pivotY;
    private short srcX;
    private short srcY;

    public Sprite(Image image) {
        this.image = image;
    }

    public final void setValues(short[] values) {
        x = values[0];
        y = values[1];
        srcX = values[2];
        srcY = values[3];
        width = values[4];
        height = values[5];
        anchorX = values[6];
        anchorY = values[7];
        pivotX = values[8];
        pivotY = values[9];
    }

    public final void draw(Graphics graphics, int px, int py, int transform) {
        int mode = transform & 3;
        // Under horizontal mirroring the offset is reflected about px: x=3 and width=10 draw from
        // px-13.
        int drawX = px + ((mode & 2) != 0? -(x + width) : x);
        int drawY = py + ((mode & 1) != 0? -(y + height) : y);
        int w = width;
        int h = height;
        short sx = srcX;
        short sy = srcY;
        // A negative source origin is clipped: the width shrinks and, unless mirrored, the
        // destination moves by the same amount, e.g. srcX=-4 and width=20 become srcX=0, width=16
        // and drawX+4.
        if(sx < 0) {
            w += sx;
            if((mode & 2) == 0) drawX -= sx;
            sx = 0;
        }
        if(sy < 0) {
            h += sy;
            if((mode & 1) == 0) drawY -= sy;
            sy = 0;
        }
        int overW;
        // Trims whatever lies past the image's right or bottom edge; when mirrored, the trimmed
        // part lands on the drawn left or top, so the destination shifts instead.
        if((overW = sx + w - image.getWidth()) > 0) {
            w -= overW;
            if((mode & 2) != 0) drawX += overW;
        }
        int overH;
        if((overH = sy + h - image.getHeight()) > 0) {
            h -= overH;
            if((mode & 1) != 0) drawY += overH;
        }
        if(w > 0 && h > 0) {
            graphics.drawRegion(image, sx, sy, w, h, mode, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final int getX(int flags) {
        if((flags & 2) == 0) return x;
        return -(x + width);
    }

    public final int getY(int flags) {
        if((flags & 1) == 0) return y;
        return -(y + height);
    }
}
