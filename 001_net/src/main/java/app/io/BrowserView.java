package app.io;

import java.util.Enumeration;

public abstract interface BrowserView
{
	
	public abstract void showRoots(Enumeration roots);
	
	public abstract void showDirectory(String path, Enumeration directories, Enumeration files);
	
	public abstract void handleError(SecurityException securityException);
	
	public abstract void handleError(Exception exception);
	
	public abstract void handleError(OutOfMemoryError outOfMemoryError);
	
	public abstract int currentIndex();
	
	public abstract String itemAt(int index);
	
	public abstract void chooseFile(String path);
	
	public abstract void saveAs(String path);
}
