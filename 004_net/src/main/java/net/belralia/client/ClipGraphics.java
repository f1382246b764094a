/*
 * Wraps an LCDUI Graphics so callers can read and set the clip and colour, draw lines and blank
 * rectangles. setGraphics swaps the wrapped context, so one wrapper can follow a new paint
 * context.
 */
package net.belralia.client;

import javax.microedition.lcdui.Graphics;

public class ClipGraphics
{
    private Graphics graphics;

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

    public void setClip(int x, int y, int w, int h)
    {
       graphics.setClip(x, y, w, h);
    }
    
    public int getColor()
    {
        return graphics.getColor();
    }

    public void setColor(int rgb)
    {
       graphics.setColor(rgb);
    }

    public void drawLine(int i, int j, int width2, int height2) 
    {
        graphics.drawLine(i, j, width2, height2);
    }
        
    /**
     * Leaves the clip set to rect and the colour set to white afterwards, so any later drawing is
     * confined to rect and painted white until the caller resets both.
     */
    public void clearRect(Rectangle rect)
    {
       graphics.setClip(rect.x, rect.y, rect.width, rect.height);
       
       graphics.setColor(0xFFFFFF);
       
       graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
    }
             
    public ClipGraphics(Graphics g)
    {
        graphics = g;
    }

    public void setGraphics(Graphics appGraphics)
    {
        graphics = appGraphics;
    }
}
