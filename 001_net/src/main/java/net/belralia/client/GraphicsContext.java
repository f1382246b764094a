/*
 * Wraps an MIDP lcdui Graphics so that drawing code goes through one object whose target can be
 * replaced. Clip and color calls pass straight through, clearRect paints a white rectangle, and
 * setGraphics swaps the target without replacing the wrapper.
 */
package net.belralia.client;

import javax.microedition.lcdui.Graphics;

public class GraphicsContext
{
    private Graphics graphics;

    public GraphicsContext(Graphics graphics)
    {
        this.graphics = graphics;
    }

    public int getClipX()
    {
        return graphics.getClipX();
    }

    public int getClipY()
    {
        return graphics.getClipY();
    }

    public int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    public void setClip(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    public int getColor()
    {
        return graphics.getColor();
    }

    public void setColor(int color)
    {
        graphics.setColor(color);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Afterwards the clip stays set to r and the color stays white, so a caller that keeps drawing
     * must restore both itself.
     */
    public void clearRect(Rectangle r)
    {
        graphics.setClip(r.x, r.y, r.width, r.height);
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(r.x, r.y, r.width, r.height);
    }

    public void setGraphics(Graphics newGraphics)
    {
        graphics = newGraphics;
    }
}
