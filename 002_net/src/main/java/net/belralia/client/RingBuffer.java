package net.belralia.client;

/**
 * A fixed-capacity ring buffer of slots keyed by id and tag.
 */
public final class RingBuffer { 
  private int size;
  private int head;
  private int capacity;
  private int tail;
  private Slot[] slots;
  
  public RingBuffer(int capacity) {
    this.capacity = capacity;
    slots = new Slot[capacity];
    for (int x=0; x<slots.length; x++) {
      slots[x] = new Slot();
    }
    head = -1;
    tail = -1;
    size = 0;
  }

  public final boolean isFull() {
    if (size==capacity)
      return true;
    return false;
  }

  public final boolean isEmpty() {
    if (size==0)
      return true;
    return false;
  }

  public final int getSize( ) {
    return size;
  }

  public final void clear( ) {
    for (int x=0; x<slots.length; x++) {
      Slot slot = slots[x];
      slot.reset();
    }
    head = -1;
    tail = -1;
    size = 0;
  }

  public final boolean add(int id,int tag,Object value) {
    boolean result = false;
    if (isEmpty()) {
      head = 0;
      tail = 0;
      Slot slot = slots[head];
      slot.set(id,tag,value);
      size = 1;
      result = true;
    } else {
      // Look for an existing Slot with our ID/Tag
      int pos;
      if ((pos = indexOf(id,tag))!=-1) {
        // Overwrite the existing Slot
        Slot slot = slots[pos];
        slot.set(id,tag,value);
        result = true;
      } else { 
        // Add a new slot
        if (!isFull()) {
          // Increment the tail
          tail = (tail + 1) % capacity;
          Slot slot = slots[tail];
          slot.set(id,tag,value);
          size++;
          result = true;
        }
      }
    }
    return result;
  }

  public final Object poll( ) {
    Object value = null;
    if (!isEmpty()) {
      Slot slot = slots[head];
      value = slot.value;
      slot.reset();
      size--;
      if (isEmpty()) {
        head = -1;
        tail = -1;
      } else {
        // Increment head
        head = (head + 1) % capacity;
      }
    }
    return value;
  }

  public final Slot find(int id) {
    Slot slot = null;
    // Find the matching slot
    int index;
    if ((index = indexOf(id,-1))!=-1) {
      slot = slots[index];
    }
    return slot;
  }

  public final Slot findPair(int id,int tag) {
    Slot slot = null;
    // Find the matching slot
    int index;
    if ((index = indexOf(id,tag))!=-1) {
      slot = slots[index];
    }
    return slot;
  }

  /**
   * Returns the buffer index of a value, or -1 if not available.
   */
  private int indexOf(int id,int tag) {
    int value = -1;
    if (!isEmpty()) {
      int x = head;
      boolean finished = false;
      // Walk the slots from head to tail
      while (!finished) {
        finished = (x==tail);
        Slot slot = slots[x];
        if (tag==-1) {
          // We just want to compare IDs in this case
          if (slot.id==id) {
            // We've got a match, remember its index
            value = x;
          }
        } else {
          // We want to compare IDs and tags
          if (slot.id==id && slot.tag==tag) {
            // We've got a match, remember its index
            value = x;
          }
        }
        // Increment x
        x = (x + 1) % capacity;
      }
    }
    return value;
  }
}
