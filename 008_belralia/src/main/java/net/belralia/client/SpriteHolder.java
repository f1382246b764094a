/*
 * Wraps a MIDP game Sprite with its own bounds rectangle and an optional solid background.
 * setPosition2 moves the sprite and the bounds together; paint clips to the bounds, fills them if
 * setFill was called, draws the sprite and restores the caller's clip.
 */
package net.belralia.client;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteHolder
{

    private Sprite sprite;
    private Rectangle bounds;
    private int fillColor;
    private boolean fillEnabled;

    /**
     * Reads the sprite while paint uses bounds; they stay equal only when position changes go
     * through setPosition2.
     */
    public int getX2()
    {
        return sprite.getX();
    }

    public int getY2()
    {
        return sprite.getY();
    }

    public void setPosition2(int x, int y)
    {
        sprite.setPosition(x, y);
        bounds.x = x;
        bounds.y = y;
    }

    public int getWidth()
    {
        return bounds.width;
    }

    public int getHeight()
    {
        return bounds.height;
    }

    public void nextFrame()
    {
        sprite.nextFrame();
    }

    public void setFill(int fillColor)
    {
        this.fillColor = fillColor;

        fillEnabled = true;
    }

    public SpriteHolder(Image image, int width, int height)
    {
        sprite = new Sprite(image, width, height);

        bounds = new Rectangle();
        bounds.width = width;
        bounds.height = height;

        // Fill stays off until setFill; bounds start at (0,0) until setPosition2.
        fillColor = -1;
        fillEnabled = false;
    }

    public void paint(Graphics g)
    {
        // Backup
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        // Set clip
        g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);

        // Fill
        if (fillEnabled)
        {
            g.setColor(fillColor);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }

        // Paint sprite
        sprite.paint(g);

        // Restore clip
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
