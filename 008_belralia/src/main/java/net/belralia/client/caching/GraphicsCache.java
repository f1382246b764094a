/*
 * Cache of CachedBlob entries by int index, where putBlob returns an int.
 */
package net.belralia.client.caching;

import net.belralia.client.comms.protocol.pup.CachedBlob;

public interface GraphicsCache extends Cache {

   public CachedBlob getBlob(int index);

   public int putBlob(CachedBlob blob);

   public void clear();

}
