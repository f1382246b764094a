package net.belralia.platform.javame;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads predefined application images.
 */
public final class ImageLoader {
	/**
	 * Every image name below resolves against this folder at the root of the application's
	 * resources.
	 */
	private static String basePath = "/images/";

	private ImageLoader() {
		// Private constructor.
	}

	/**
	 * Determines if the image b.jpg can be loaded on this platform.
	 * 
	 * @return True if the image could be loaded.
	 */
	public static boolean isImageSupported() {
		// Any exception while loading counts as unsupported. Errors are not caught.
		try {
			Image image = Image.createImage(basePath + "b.jpg");
			image.getHeight();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Loads an image and returns an RGB copy of it, or the loaded image itself
	 * if there is not enough memory for the copy.
	 * 
	 * @param filename
	 *            Name of file to load including extension.
	 * @param hasAlphaChannel
	 *            Not used; the copy is always created with alpha processing.
	 * @return Copy of the specified image, or null if it cannot be loaded.
	 */
	public static Image loadImageCopy(String filename, boolean hasAlphaChannel) {
		Image image = null;

		try {
			// An IOException here, such as for a missing file, makes the method return null.
			Image original = Image.createImage(basePath + filename);

			try {
				int width = original.getWidth();
				int height = original.getHeight();
				int[] buffer = new int[(width * height) << 2];

				original.getRGB(buffer, 0, width, 0, 0, width, height);
				image = Image.createRGBImage(buffer, width, height,
						true);
			} catch (OutOfMemoryError error) {
				// Only OutOfMemoryError is caught for the copy. Other failures while copying reach
				// the caller.
				image = original;
			}
		} catch (IOException e) {
			// Not interested.
		}

		return image;
	}

	/**
	 * Gets logo image.
	 * 
	 * @return Logo image.
	 */
	public static Image loadLogo() {
		// Each loader below returns null when its file cannot be read, so callers must check
		// before drawing.
		return loadResource("lg.png");
	}

	/**
	 * Menu icon.
	 * 
	 * @return Menu icon.
	 */
	public static Image loadMenuIcon() {
		return loadResource("ms.png");
	}

	/**
	 * Field icon.
	 * 
	 * @return Field icon.
	 */
	public static Image loadFieldIcon() {
		return loadResource("fd.png");
	}

	/**
	 * Connection icon.
	 * 
	 * @return Connection icon.
	 */
	public static Image loadConnIcon() {
		return loadResource("conn.png");
	}

	/**
	 * Page loading icon.
	 * 
	 * @return Page loading icon.
	 */
	public static Image loadPageIcon() {
		return loadResource("pg.png");
	}

	/**
	 * Loading icon.
	 * 
	 * @return Loading icon.
	 */
	public static Image loadLoadingIcon() {
		return loadResource("ld.png");
	}

	/**
	 * Advertisement image 1.
	 * 
	 * @return Advertisement image 1.
	 */
	public static Image loadAd1Image() {
		return loadResource("ad1.png");
	}

	/**
	 * Advertisement image 2.
	 * 
	 * @return Advertisement image 2.
	 */
	public static Image loadAd2Image() {
		return loadResource("ad2.png");
	}

	/**
	 * Loads the file icon.
	 * 
	 * @return File icon.
	 */
	public static Image loadFileIcon() {
		return loadResource("file.png");
	}

	/**
	 * Loads the folder icon.
	 * 
	 * @return Folder icon.
	 */
	public static Image loadFolderIcon() {
		return loadResource("folder.png");
	}

	/**
	 * Loads the back icon.
	 * 
	 * @return Back icon.
	 */
	public static Image loadBackIcon() {
		return loadResource("back.png");
	}

	/**
	 * Loads the camera icon.
	 * 
	 * @return Camera icon.
	 */
	public static Image loadCameraIcon() {
		return loadResource("cam.png");
	}

	/**
	 * Loads named image.
	 * 
	 * @param name
	 *            Image name.
	 * 
	 * @return Loaded image.
	 */
	public static Image loadNamedImage(String name) {
		// The name must include its extension and is relative to basePath.
		return loadResource(name);
	}

	/**
	 * Loads resource image.
	 * 
	 * @param imageName
	 *            File name of image.
	 * @return Image for loading or null if an error occurs.
	 */
	private static Image loadResource(String imageName) {
		// Only IOException is turned into null. Other exceptions reach the caller.
		Image image = null;

		try {
			image = Image.createImage(basePath + imageName);
		} catch (IOException e) {
			// Not interested.
		}

		return image;
	}
}
