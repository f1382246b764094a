package app.io;

public abstract interface TransferListener
{	
	public abstract void onData(byte[] data);
	
	public abstract void handleError(OutOfMemoryError oome);
	
	public abstract void handleError(Exception ex);
	
	public abstract void onFailure(Exception cause);
	
	public abstract void handleError(SecurityException se);
}
