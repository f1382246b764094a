package net.belralia.client;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    //No instances
    private ImageLoader()
    { }

    private static String imageDir = "/images/";
    private static Image logo = null;

    public static boolean testBackgroundImage()
    {
        Image temp;
        try
        {
            temp = Image.createImage(ImageLoader.imageDir + "b.jpg");
            temp.getHeight();
            return true;
        }
        catch(Exception ex)
        { }
        return false;
    }

    public static Image getLogo()
    {
        Image img = null;
        try
        {
            if(logo == null)
            {
                logo = Image.createImage(ImageLoader.imageDir + "lg.png");
            }
            img = logo;
        }
        catch(IOException ex)
        { }
        return img;
    }

    public static Image getMissingImage()
    {
        Image img = null;
        try
        {
            img = Image.createImage(ImageLoader.imageDir + "missing.png");
        }
        catch(IOException ex)
        { }
        return img;
    }

    public static Image getStopImage()
    {
        Image img = null;
        try
        {
            img = Image.createImage(ImageLoader.imageDir + "stop.png");
        }
        catch(IOException ex)
        { }
        return img;
    }

    public static Image getBackImage()
    {
        Image img = null;
        try
        {
            img = Image.createImage(ImageLoader.imageDir + "back.png");
        }
        catch(IOException ex)
        { }
        return img;
    }

    public static Image getLoadingImage()
    {
        Image img = null;
        try
        {
            img = Image.createImage(ImageLoader.imageDir + "ld.png");
        }
        catch(IOException ex)
        { }
        return img;
    }

    public static Image getSoftButtonTop()
    {
        Image img = null;
        try
        {
            img = Image.createImage(ImageLoader.imageDir + "sbt.png");
        }
        catch(IOException ex)
        { }
        return img;
    }

    public static Image getSoftButtonView()
    {
        Image img = null;
        try
        {
            img = Image.createImage(ImageLoader.imageDir + "sbcv.png");
        }
        catch(IOException ex)
        { }
        return img;
    }

    public static Image getSoftButtonBottom()
    {
        Image img = null;
        try
        {
            img = Image.createImage(ImageLoader.imageDir + "sbb.png");
        }
        catch(IOException ex)
        { }
        return img;
    }
}
