package net.belralia.client;
public final class SpriteCache {
  private CachedImage[] entries; private int ringIndex = -1;
  public SpriteCache(int capacity) { entries = new CachedImage[capacity]; }
  public synchronized CachedImage get(int id) { int i = indexOf(id); return i == -1 ? null : entries[i]; }
  public synchronized void put(CachedImage e) { if (indexOf(e.imageId) == -1) { ringIndex = (ringIndex + 1) % entries.length; entries[ringIndex] = e; } }
  public synchronized void putAll(CachedImage[] es) { for (int i = 0; i < es.length; i++) put(es[i]); }
  public synchronized void clear() { ClientUtils.clearArray(entries); ringIndex = -1; }
  private int indexOf(int id) { for (int i = 0; i < entries.length; i++) if (entries[i] != null && entries[i].imageId == id) return i; return -1; }
}
