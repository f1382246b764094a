package net.belralia.client;

/**
 * The renderer's ring of decoded images, by image id.
 */
public final class SpriteCache {

  private CachedImage[] entries;
  private int ringIndex = -1;

  public SpriteCache(int capacity) {
    entries = new CachedImage[capacity];
  }

  public synchronized CachedImage get(int id) {
    int i = indexOf(id);
    return i == -1 ? null : entries[i];
  }

  public synchronized void put(CachedImage entry) {
    if (indexOf(entry.imageId) == -1) {
      ringIndex = (ringIndex + 1) % entries.length;
      entries[ringIndex] = entry;
    }
  }

  public synchronized void putAll(CachedImage[] all) {
    for (int i = 0; i < all.length; i++) {
      put(all[i]);
    }
  }

  public synchronized void clear() {
    ClientUtils.clearArray(entries);
    ringIndex = -1;
  }

  private int indexOf(int id) {
    for (int i = 0; i < entries.length; i++) {
      if (entries[i] != null && entries[i].imageId == id) {
        return i;
      }
    }
    return -1;
  }
}
