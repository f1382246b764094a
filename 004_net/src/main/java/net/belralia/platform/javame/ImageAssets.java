/*
 * Loads fixed UI images from the /images/ resource folder, each getter joining the base path with
 * one file name. Most getters return null when loading throws IOException. Only the logo is kept
 * in a static field. Every other getter creates a new Image on each call, so callers that draw
 * repeatedly need to hold on to the result.
 */
package net.belralia.platform.javame;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageAssets
{
	private static String basePath = "/images/";
	private static Image logo = null;
	
	private ImageAssets()
	{
	}
	
	/**
	 * Decodes the backdrop only to test whether it can be loaded, touching its height and then
	 * discarding it. Any exception gives false.
	 */
	public static boolean canLoadBackground()
	{
		boolean success = false;
		try
		{
			Image backdrop = Image.createImage(basePath + "b.jpg");
			backdrop.getHeight();
			success = true;
		}
		catch (Exception e)
		{
		}
		
		return success;
	}
	
	public static Image getLogo()
	{
		Image img = null;
		try
		{
			// The logo is loaded on the first call and reused after that. If loading fails, the
			// field stays null and the next call tries again.
			if (logo == null)
				logo = Image.createImage(basePath + "lg.png");
				
			img = logo;
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
	
	/**
	 * Each call reads the file again, and this and the getters below return null on IOException.
	 */
	public static Image getMissingImage()
	{
		Image img = null;
		try
		{
			img = Image.createImage(basePath + "missing.png");
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
	
	public static Image getNoRouteImage()
	{
		Image img = null;
		try
		{
			img = Image.createImage(basePath + "nr.png");
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
	
	public static Image getFailedDownloadImage()
	{
		Image img = null;
		try
		{
			img = Image.createImage(basePath + "fd.png");
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
	
	public static Image getConnectionImage()
	{
		Image img = null;
		try
		{
			img = Image.createImage(basePath + "conn.png");
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
	
	public static Image getPageImage()
	{
		Image img = null;
		try
		{
			img = Image.createImage(basePath + "pg.png");
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
	
	public static Image getLoadingImage()
	{
		Image img = null;
		try
		{
			img = Image.createImage(basePath + "ld.png");
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
	
	public static Image getAdImage1()
	{
		Image img = null;
		try
		{
			img = Image.createImage(basePath + "ad1.png");
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
	
	
	public static Image getAdImage2()
	{
		Image img = null;
		try
		{
			img = Image.createImage(basePath + "ad2.png");
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
	
	public static Image getSoftButtonTopImage()
	{
		Image img = null;
		try
		{
			img = Image.createImage(basePath + "sbt.png");
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
	
	public static Image getSoftButtonViewImage()
	{
		Image img = null;
		try
		{
			img = Image.createImage(basePath + "sbcv.png");
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
	
	public static Image getSoftButtonBottomImage()
	{
		Image img = null;
		try
		{
			img = Image.createImage(basePath + "sbb.png");
		}
		catch (IOException e)
		{
		}
		
		return img;
	}
}
