package net.belralia.client;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A wrapper for the Sprite class.
 */

public class AnimatedSprite {
    /**
     * The position comes from the wrapped sprite, while the size comes from the clip rectangle set
     * in the constructor.
     */
    public int getX2() {
        return sprite.getX();
    }

    public int getY2() {
        return sprite.getY();
    }

    /**
     * This keeps the clip origin in step with the sprite. Moving the sprite any other way would
     * leave painting clipped to the old place.
     */
    public void setPosition2(final int x, final int y) {
        sprite.setPosition(x, y);
        clip.a = x;
        clip.b = y;
    }

    public int getWidth() {
        return clip.c;
    }

    public int getHeight() {
        return clip.d;
    }

    public void nextFrame() {
        sprite.nextFrame();
    }

    public void setBackgroundColor(final int color) {
        this.backgroundColor = color;
        backgroundEnabled = true;
    }

    /**
     * Makes a new instance of the class.
     * 
     * @param image
     *            the image strip
     * @param frameWidth
     *            the frame width
     * @param frameHeight
     *            the frame height
     */
    public AnimatedSprite(final Image image, final int frameWidth,
            final int frameHeight) {
        sprite = new Sprite(image, frameWidth, frameHeight);
        clip = new Rectangle();
        clip.c = frameWidth;
        clip.d = frameHeight;
        // White is stored as the default, but nothing is filled until setBackgroundColor turns the
        // background on.
        backgroundColor = 0xffffffff;
        backgroundEnabled = false;
    }

    /**
     * Paints the sprite.
     * 
     * @param graphics
     *            the graphics context
     */
    public void paint(final Graphics graphics) {
        // The caller's clip is saved here so that the frame can be drawn clipped to its own
        // rectangle and the old clip put back afterwards.
        final int x = graphics.getClipX();
        final int y = graphics.getClipY();
        final int c = graphics.getClipWidth();
        final int d = graphics.getClipHeight();
        graphics.setClip(clip.a, clip.b, clip.c, clip.d);
        if (backgroundEnabled) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(clip.a, clip.b, clip.c, clip.d);
        }
        sprite.paint(graphics);
        // Restore the original clip.
        graphics.setClip(x, y, c, d);
    }

    private Sprite sprite;

    private Rectangle clip;

    private int backgroundColor;

    private boolean backgroundEnabled;
}
