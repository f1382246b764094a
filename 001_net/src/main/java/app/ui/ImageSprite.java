package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.belralia.client.Rectangle;

public class ImageSprite 
{
    private Image image;
    private int borderColor;

    public boolean visible;
    
    public boolean bordered;

    public int layer;

    public Rectangle bounds;
    
    public ImageSprite()
    {
    }

    public ImageSprite(int borderColor, boolean filled, boolean bordered, int layer, Image image) 
    {
        this.borderColor = 0xff;
        this.visible = true;
        this.bordered = bordered;
        this.layer = layer;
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
    		if (this.visible)
    		{
    			graphics.drawImage(this.image, this.bounds.x, this.bounds.y, Graphics.TOP|Graphics.LEFT);    			
    		}
    		
    		if (this.bordered)
    		{
    			graphics.setColor(this.borderColor);
            graphics.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    		}    		    	
    }	        
}
