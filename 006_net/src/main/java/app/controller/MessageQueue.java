/*
 * Buffers cache entries from any thread and hands them to a listener in one batch when the task
 * queue runs it. Enqueue, clear and drain all synchronize on the slot queue, so a drain sees a
 * consistent snapshot. execute passes on only the non-null, valid entries and reports any error to
 * the listener instead of throwing it.
 */
package app.controller;

import net.belralia.client.CacheEntry;
import net.belralia.client.SlotQueue;

public final class MessageQueue implements CacheListener {
  
  private SlotQueue queue;
  private ResultListener listener;
  
  private int[] sizeHolder;
  
  
  /**
   * sizeHolder is a one-slot out-parameter that every drain reuses to report how many entries it
   * kept.
   */
  public MessageQueue(int priority, ResultListener listener) {
    this.listener = listener;
    
    queue = new SlotQueue(2); 

    this.sizeHolder=new int[1];
  }
  
  
  public final void execute() {
    try {

      CacheEntry[] messages;
      
      // The array is sized to the queue's count, but only the first sizeHolder[0] slots hold
      // entries; the rest stay null when entries were skipped.
      if ((messages=drainQueue(sizeHolder))!=null) {
        if (sizeHolder[0]>0) {
          // Hand the valid messages to the listener
          listener.onItemsLoaded(messages);
        }
      }
    }
    catch (OutOfMemoryError oome) {
      listener.onMemoryError(oome);
    }
    catch (Exception exception) {
      listener.onException(exception);
    }
  }
  
  
  public final void enqueue(int type, CacheEntry cacheElement) {
    synchronized (queue) {
      queue.put(type,-1,cacheElement);
    }
  }
  
  
  public final void clear() {
    synchronized (queue) {
      queue.clear();
    }
  }
  

  
  /**
   * Empties the whole queue under its lock. For example, three queued entries with one invalid
   * give a 3-slot array holding two entries, with size 2. An empty queue gives null with size 0.
   */
  private CacheEntry[] drainQueue(int[] size) {
    CacheEntry[] elements = null;
    int count = 0;
    synchronized (queue) {
      if ((count=queue.size()) !=0) {
        elements = new CacheEntry[count];
        count = 0;
        while (!queue.isEmpty()) {
          CacheEntry cacheElement = (CacheEntry)queue.take();
          if (cacheElement !=null) {
            if (cacheElement.isValid()) {
              elements[count++] = cacheElement;
            }
          }
        }
      }
    }
    size[0] = count;
    return elements;
  }
}
