package net.belralia.platform.javame;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads from the /images/ resource folder. Every loader returns null when its file is missing.
 */
public final class ImageLoader {

	private static String basePath = "/images/";
	
	private ImageLoader() { }
	
	/**
	 * Probes by loading b.jpg. Any exception, not only a missing file, yields false.
	 */
	public static boolean canLoadImages() {
		boolean canload = false;
		
		try {
			Image bg = Image.createImage(basePath + "b.jpg");
			
			bg.getHeight();			
			
			canload = true;
		} catch (Exception valid) {
			// Image loading is unavailable.
		}
		
		return canload;
	}
	
	/**
	 * Returns null if the file is missing. If the RGB conversion runs out of memory, the image as
	 * loaded is returned instead.
	 */
	public static Image loadImageRgb(String filename, boolean forceLoad) {
		Image image = null;
		
		try {
			Image original = Image.createImage(basePath + filename);
			
			// Attempt to convert the image to RGB.		
			try {
				final int w = original.getWidth();
				final int h = original.getHeight();
				
				int[] rgbData = new int[w*h << 2];
				original.getRGB(rgbData, 0, w, 0, 0, w, h);
				
				// true keeps the alpha values read by getRGB.
				image = Image.createRGBImage(rgbData, w, h, true);
			} catch (OutOfMemoryError ignored) {
				// Image could not be converted. Use original.
				image = original;
			}
		} catch (IOException file) {
			// Missing resource.	
		}
		
		return image;
	}
	
	public static Image loadLogo() {
		return ImageLoader.loadImage("lg.png");
	}
	
	public static Image loadMsIcon() {
		return ImageLoader.loadImage("ms.png");
	}
	
	public static Image loadFdIcon() {
		return ImageLoader.loadImage("fd.png");
	}
	
	public static Image loadConnectionIcon() {
		return ImageLoader.loadImage("conn.png");
	}
	
	public static Image loadPageIcon() {
		return ImageLoader.loadImage("pg.png");
	}
	
	public static Image loadLoadingIcon() {
		return ImageLoader.loadImage("ld.png");
	}
	
	
	// Advertisement	
	
	public static Image loadAd1() {
		return ImageLoader.loadImage("ad1.png");
	}
	
	public static Image loadAd2() {
		return ImageLoader.loadImage("ad2.png");
	}
	
	
	// Frames of a strip
	
	public static Image firstFrame(Image vsg) {
		return ImageLoader.sliceFrame(vsg, 0);
	}
	
	public static Image secondFrame(Image vsg) {
		return ImageLoader.sliceFrame(vsg, 1);
	}
	
	public static Image thirdFrame(Image vsg) {
		return ImageLoader.sliceFrame(vsg, 2);
	}
	
	public static Image fourthFrame(Image vsg) {
		return ImageLoader.sliceFrame(vsg, 3);
	}
	
	public static Image fifthFrame(Image vsg) {
		return ImageLoader.sliceFrame(vsg, 4);
	}
	
	public static Image sixthFrame(Image vsg) {
		return ImageLoader.sliceFrame(vsg, 5);
	}
	
	public static Image seventhFrame(Image vsg) {
		return ImageLoader.sliceFrame(vsg, 6);
	}
	
	public static Image eighthFrame(Image vsg) {
		return ImageLoader.sliceFrame(vsg, 7);
	}
	
	
	// Info icon	
	
	public static Image loadInfoIcon(boolean smarthpone) {
		Image infoImage;
		
		if (smarthpone) {
			infoImage = ImageLoader.loadImage("i24.png");
		} else {
			infoImage = ImageLoader.loadImage("i48.png");
		}
		
		return infoImage;
	}
	
	/**
	 * Icons are cut from a strip in the same way as frames.
	 */
	public static Image firstIcon(Image vsg) {
		return ImageLoader.sliceFrame(vsg, 0);
	}
	
	public static Image secondIcon(Image vsg) {
		return ImageLoader.sliceFrame(vsg, 1);
	}
	
	public static Image thirdIcon(Image vsg) {
		return ImageLoader.sliceFrame(vsg, 2);
	}
	
	
	// Misc
	
	public static Image loadMediaIcon(boolean smallapp) {
		Image ico = null;
		
		if (smallapp) {
			ico = ImageLoader.loadImage("im48.png");
		} else {
			ico = ImageLoader.loadImage("im64.png");
		}
		
		return ico;
	}
		
	// Utilities

	/**
	 * Cuts a square frame out of a strip of frames laid side by side.
	 * 
	 * @param vsg Strip of frames, each as wide as the strip is high.
	 * @param frame Index of frame (from the left) to get.
	 * @return Image containing the specified frame.
	 */
	private static Image sliceFrame(final Image vsg, final int frame) {
		final int y = 0;
		
		final int dim = vsg.getHeight();
		
		// Frame 2 of a strip 32 high is the 32x32 region starting at x 64. An index past the end
		// of the strip makes createImage throw IllegalArgumentException.
		return Image.createImage(vsg, frame * dim, y, dim, dim, 0);
	}	
	
	private static Image loadImage(String filename) {
		Image image = null;
		
		try {
			image = Image.createImage(basePath + filename);
		} catch (IOException file) {
			// Missing resource.	
		}
		
		return image;
	}
}
