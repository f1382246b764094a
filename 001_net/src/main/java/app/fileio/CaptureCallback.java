package app.fileio;

public abstract interface CaptureCallback
{	
	public abstract void onCaptured(byte[] data);
	
	public abstract void onOutOfMemory(OutOfMemoryError oome);
	
	public abstract void handleException(Exception ex);
	
	public abstract void showFailure(Exception cause);
	
	public abstract void handleSecurityException(SecurityException se);
}
