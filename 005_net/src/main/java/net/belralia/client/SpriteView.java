/*
 * Wraps a MIDP Sprite with a Rectangle that mirrors its position and frame size, and paints it
 * clipped to that rectangle over an optional solid background.
 */
package net.belralia.client;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteView {

    private Sprite sprite;
    private Rectangle bounds;
    private int fillColor;
    private boolean filled;

    public int getX2() {
        return sprite.getX();
    }

    public int getY2() {
        return sprite.getY();
    }

    public int getWidth() {
        return bounds.width;
    }

    public int getHeight() {
        return bounds.height;
    }

    public void advanceFrame() {
        sprite.nextFrame();
    }

    /**
     * Once enabled, the fill stays on; a later call only changes the color.
     */
    public void enableFill(int rgb) {
        this.fillColor = rgb;
        filled = true;
    }

    public SpriteView(Image image, int frameWidth, int frameHeight) {
        sprite = new Sprite(image, frameWidth, frameHeight);
        bounds = new Rectangle();
        bounds.width = frameWidth;
        bounds.height = frameHeight;
        fillColor = -1;
        filled = false;
    }

    /**
     * Keeps the sprite and the rectangle used for clipping and filling in step.
     */
    public void setPosition2(int x, int y) {
        sprite.setPosition(x, y);
        bounds.x = x;
        bounds.y = y;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // setClip replaces the caller's clip rather than intersecting it, so the four saved values
        // are restored after painting.
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
        if (filled) {
            g.setColor(fillColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        sprite.paint(g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
