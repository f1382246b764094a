/*
 * Callback interface for loaded images and for memory or general exceptions.
 */
package app.util;

import net.belralia.client.CachedImage;

public interface ResultListener {
  
  public void showItems(CachedImage[] cacheElements);
  
  public void reportMemoryError(OutOfMemoryError oome);

  public void reportError(Exception exception);
}
