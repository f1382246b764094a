package app.fileio;

import java.util.Enumeration;

public abstract interface FileListener
{
	
	public abstract void showRoots(Enumeration roots);
	
	public abstract void showListing(String path, Enumeration directories, Enumeration files);
	
	public abstract void handleSecurity(SecurityException securityException);
	
	public abstract void handleError(Exception exception);
	
	public abstract void handleOutOfMemory(OutOfMemoryError outOfMemoryError);
	
	public abstract int selectedIndex();
	
	public abstract String itemAt(int index);
	
	public abstract void setPath(String path);
	
	public abstract void startDownload(String path);
}
