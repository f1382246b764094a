package app.controller;

import net.belralia.client.CacheEntry;

public interface ResultListener {
  
  public void onItemsLoaded(CacheEntry[] cacheElements);
  
  public void onMemoryError(OutOfMemoryError oome);

  public void onException(Exception exception);
}
