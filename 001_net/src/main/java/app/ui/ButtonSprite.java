/*
 * Describes an image button: its bounds take the image's size when built, setPosition places them,
 * and draw paints the image while selected and an outline in borderColor while highlighted; both
 * flags are public and can be changed between draws.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.belralia.client.Rectangle;

public class ButtonSprite 
{
    private Image image;
    private int borderColor;

    public boolean selected;
    
    public boolean highlighted;

    public int command;

    public Rectangle bounds;
    
    /**
     * Leaves bounds null, so setPosition and draw need bounds assigned first.
     */
    public ButtonSprite()
    {
    }

    public ButtonSprite(int borderColor, boolean filled, boolean highlighted, int command, Image image) 
    {
        this.borderColor = 0xff;
        this.selected = true;
        this.highlighted = highlighted;
        this.command = command;
        this.bounds = new Rectangle();
        this.image = image;

        int width = image.getWidth();
        int height = image.getHeight();
        
        this.bounds.width = width;
        this.bounds.height = height;
    }
        
    public final void setPosition (int x, int y) 
    {
        this.bounds.x = x;
        this.bounds.y = y;
    }
    
    public final void draw(Graphics graphics) 
    {
    		if (this.selected)
    		{
    			graphics.drawImage(this.image, this.bounds.x, this.bounds.y, Graphics.TOP|Graphics.LEFT);    			
    		}
    		
    		if (this.highlighted)
    		{
    			graphics.setColor(this.borderColor);
            // MIDP drawRect covers width + 1 by height + 1 pixels, so the outline's right and
            // bottom edges fall one pixel outside the image.
            graphics.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    		}    		    	
    }	        
}
