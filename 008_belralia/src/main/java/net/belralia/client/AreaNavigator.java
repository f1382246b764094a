/*
 * Keeps a fixed pool of CellSlot records and a fixed pool of Area shapes decoded from packets, and
 * moves a selection index stored in the current CellState across those areas. attach records the
 * current state and a screen offset, stores its cell packet in a slot and decodes its area packet
 * through applyPacket; feedPacket decodes further area packets later. applyPacket fills free
 * areas, sorts them top to bottom then left to right with empty areas last, and repairs the
 * selection. The select methods walk that sorted order and treat neighbouring areas of equal color
 * as one group; selectAt and colorAt hit-test a point.
 */
package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;

final public class AreaNavigator {
    private CellState current;
    private CellSlot[] slots;
    private Area[] areas;
    /**
     * Index of the non-selectable area last hit by selectAt; getHoveredArea reads it and colorAt
     * clears it. -1 means none.
     */
    private int lastIndex;
    private boolean ready;
    private boolean active;
    /**
     * isNotWrapping returns the negation of this flag, and the left/right moves fall back to the
     * other end of the list only when it is false.
     */
    private boolean wrapping;
    /**
     * offsetX and offsetY are set by attach and subtracted from points in indexAt.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Every slot and area is created here and reused later through load, set and reset.
     */
    public AreaNavigator(int slotCount, int areaCount, boolean wrap) {
        super();
        this.wrapping = wrap;
        this.slots = new CellSlot[slotCount];
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = new CellSlot();
        }
        this.areas = new Area[areaCount];
        for (int k = 0; k < this.areas.length; ++k) {
            this.areas[k] = new Area();
        }
        this.lastIndex = -1;
    }

    /**
     * Returns -1 when no state is attached, as after reset.
     */
    public final int getCurrentId() {
        int result = -1;
        if (this.current != null) {
            result = this.current.id;
        }
        return result;
    }

    public final synchronized boolean isReady() {
        return this.ready;
    }

    public final synchronized boolean isNotWrapping() {
        return !this.wrapping;
    }

    /**
     * reset runs first, so slots, areas and the selection of a previous state do not carry over;
     * the event is attached at offset (0,0).
     */
    public final synchronized void start(ActionEvent event) {
        this.reset();
        this.attach(0, 0, event);
    }

    public final synchronized void attach(final int offx, final int offy, final CellState cellState) {
        final ByteBuf buffer = PoolRegistry.acquire();
        try {
            this.offsetX = offx;
            this.offsetY = offy;
            this.current = cellState;
            // The slot is keyed by id and by whether the state is an ActionEvent, so an event and
            // a non-event with the same id get separate slots.
            if (this.current.hasCellPacket()) {
                this.dispatchPacket(this.current.id, this.current instanceof ActionEvent, this.current.cellPacket);
            }
            if (this.current.hasAreaPacket()) {
                this.applyPacket(this.current.id, this.current.areaPacket.getData());
            }
            // ready is set only after both packets were processed without an exception.
            this.ready = true;
        }
        finally {
            PoolRegistry.release(buffer);
        }
    }

    /**
     * Becomes true at the first applyPacket call, even one that finds no free area, and false only
     * on reset.
     */
    public final boolean isActive() {
        return this.active;
    }

    public final synchronized void feedPacket(final int id, final PUPRawPacket packet) {
        this.applyPacket(id, packet.getData());
    }

    /**
     * Decodes a batch of areas into the array starting at the first empty area. If there is no
     * empty area nothing is decoded. The loop stops at the array end, so a packet announcing 5
     * areas with only 2 free positions fills 2.
     */
    private void applyPacket(final int id, final byte[] data) {
        final ByteBuf buffer = PoolRegistry.acquire();
        try {
            this.active = true;
            int freeIndex = -1;
            for (int i = 0; i < this.areas.length; ++i) {
                if (this.areas[i].isEmpty()) {
                    freeIndex = i;
                    break;
                }
            }
            if (freeIndex != -1) {
                buffer.wrap(data);
                // The 7-bit field here and the 14-bit and 8-bit fields below are read only to
                // advance past them.
                buffer.readBits(7);
                int type;
                // A type field of 0 is stored as 1, so areas carry a type from 1 to 3.
                if ((type = buffer.readBits(2)) == 0) {
                    type = 1;
                }
                buffer.readBits(14);
                // A 4-bit count, so one packet holds at most 15 areas.
                final int size = buffer.readBits(4);
                buffer.readBits(8);
                final int first = buffer.readComponent(3);
                final int second = buffer.readComponent(3);
                final int third = buffer.readComponent(3);
                // The packed value is computed once and stored on every area from this packet.
                final int packed = Utils.combine(first, second, third);
                int count = 0;
                for (int j = freeIndex; count < size && j != this.areas.length; ++count, ++j) {
                    final Area area = this.areas[j];
                    final byte color = (byte)buffer.readBits(8);
                    final boolean flag = buffer.readBits(1) == 1;
                    final int originX = buffer.readBits(-11);
                    final int originY = buffer.readBits(-11);
                    final int pointCount = buffer.readBits(4);
                    area.set(id, packed, type, color, flag, originX, originY, pointCount);
                    int k = 0;
                    while (k < pointCount) {
                        // Inverted relative to flag above: pointFlag is true when the bit is 0.
                        final boolean pointFlag = buffer.readBits(1) == 0;
                        final int delta = buffer.readBits(-10);
                        area.addPoint(pointFlag, delta);
                        ++k;
                    }
                    area.finish();
                }
                // Insertion sort by ys[0], then xs[0]; empty areas move to the end.
                final Area[] array = this.areas;
                // Example: first corners (x,y) of (5,20), empty, (3,10) end as (3,10), (5,20),
                // empty. An empty moving area stops at once, while a non-empty one passes over
                // empties, so the first empty area ends every scan that stops there.
                for (int l = 1; l <= array.length - 1; ++l) {
                    final Area moving = array[l];
                    int i = l - 1;
                    while (i >= 0) {
                        final Area prev = array[i];
                        if (!moving.isEmpty() && (prev.isEmpty() || prev.ys[0] > moving.ys[0] || (prev.ys[0] == moving.ys[0] && prev.xs[0] > moving.xs[0]))) {
                            array[i + 1] = prev;
                            --i;
                            continue;
                        }
                        break;
                    }
                    array[i + 1] = moving;
                }
                // The selection is kept only if it indexes a non-empty selectable area; otherwise
                // it becomes the first selectable area before the first empty one, or -1 if there
                // is none.
                int reselect = 0;
                if (this.current != null) {
                    if (this.current.selectedIndex == -1) {
                        reselect = 1;
                    }
                    else if (this.current.selectedIndex < 0 || this.current.selectedIndex >= this.areas.length) {
                        reselect = 1;
                    }
                    else if (this.areas[this.current.selectedIndex].isEmpty()) {
                        reselect = 1;
                    }
                    else if (!this.areas[this.current.selectedIndex].selectable) {
                        reselect = 1;
                    }
                    if (reselect != 0) {
                        this.current.selectedIndex = -1;
                        for (int j = 0; j < this.areas.length; ++j) {
                            final Area v;
                            if ((v = this.areas[j]).isEmpty()) {
                                break;
                            }
                            if (v.selectable) {
                                this.current.selectedIndex = j;
                                break;
                            }
                        }
                    }
                }
            }
        }
        finally {
            PoolRegistry.release(buffer);
        }
    }

    /**
     * Offsets and the wrapping flag survive a reset; everything else returns to the constructed
     * state.
     */
    public final synchronized void reset() {
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i].reset();
        }
        for (int j = 0; j < this.areas.length; ++j) {
            this.areas[j].reset();
        }
        this.lastIndex = -1;
        this.current = null;
        this.ready = false;
        this.active = false;
    }

    /**
     * Returns -1 when inactive or when nothing visible is selected.
     */
    public final synchronized byte getSelectedColor() {
        byte b = -1;
        final Area selectedArea;
        if (this.active && (selectedArea = this.getSelectedArea()) != null) {
            b = selectedArea.color;
        }
        return b;
    }

    /**
     * An in-range index that points to an invisible area gives null.
     */
    public final synchronized Area getSelectedArea() {
        Area area = null;
        final Area area2;
        if (this.active && this.current != null && this.current.selectedIndex != -1 && this.current.selectedIndex >= 0 && this.current.selectedIndex < this.areas.length && (area2 = this.areas[this.current.selectedIndex]).visible) {
            area = area2;
        }
        return area;
    }

    /**
     * Same checks as getSelectedArea, applied to the index recorded by selectAt.
     */
    public final synchronized Area getHoveredArea() {
        Area area = null;
        final Area area2;
        if (this.active && this.lastIndex != -1 && this.lastIndex >= 0 && this.lastIndex < this.areas.length && (area2 = this.areas[this.lastIndex]).visible) {
            area = area2;
        }
        return area;
    }

    /**
     * Scans forward for selectable areas of another color on a later row (larger ys[0]); within
     * the first such row the area whose xs[0] is closest to the current one wins, earlier on ties.
     * The scan ends at an empty area or at a candidate on a further row. Example: current (10,0)
     * color 1, then (0,5), (12,5) color 2 and (0,9) color 3: best becomes (0,5), then (12,5) since
     * |10-12| < |10-0|, then (0,9) ends the scan.
     */
    public final synchronized boolean selectNextRight() {
        boolean ret = false;
        final Area selectedArea;
        if (this.active && (selectedArea = this.getSelectedArea()) != null) {
            final int tempIndex = this.current.selectedIndex;
            final byte tempColor = selectedArea.color;
            int i = tempIndex;
            int best;
            for (best = -1, i = tempIndex; i < this.areas.length; ++i) {
                final int j = i + 1;
                if (j < this.areas.length) {
                    final Area v = this.areas[j];
                    final Area vref = this.areas[tempIndex];
                    if (v.isEmpty()) {
                        break;
                    }
                    if (v.selectable && v.color != tempColor && v.ys[0] > vref.ys[0]) {
                        if (best == -1) {
                            best = j;
                        }
                        else {
                            if (v.ys[0] != this.areas[best].ys[0]) {
                                break;
                            }
                            if (Math.abs(vref.xs[0] - this.areas[best].xs[0]) > Math.abs(vref.xs[0] - v.xs[0])) {
                                best = j;
                            }
                        }
                    }
                }
            }
            // With no candidate and wrapping off, the selection jumps to index 0.
            if (best == -1 && this.isNotWrapping()) {
                best = 0;
            }
            if (best != -1) {
                this.current.selectedIndex = best;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Mirror of selectNextRight going backward, but candidates must also be visible and no
     * empty-area check is made, since empty areas sit after the current one.
     */
    public final synchronized boolean selectPrevLeft() {
        boolean ret = false;
        final Area selectedArea;
        if (this.active && (selectedArea = this.getSelectedArea()) != null) {
            final int tempIndex = this.current.selectedIndex;
            final byte tempColor = selectedArea.color;
            int best = -1;
            int i = tempIndex;
            for (; i >= 0; --i) {
                final int k = i - 1;
                if (k >= 0) {
                    final Area v;
                    if ((v = this.areas[k]).selectable && v.visible && v.color != tempColor && v.ys[0] < this.areas[tempIndex].ys[0]) {
                        if (best == -1) {
                            best = k;
                        }
                        else {
                            if (v.ys[0] != this.areas[best].ys[0]) {
                                break;
                            }
                            if (Math.abs(this.areas[tempIndex].xs[0] - this.areas[best].xs[0]) > Math.abs(this.areas[tempIndex].xs[0] - v.xs[0])) {
                                best = k;
                            }
                        }
                    }
                }
            }
            // Moves best back to the highest index at or before it whose area is selectable and
            // whose predecessor has another color. Example: colors 1,2,2,2 at 0..3 and best 3: l
            // goes 3, 2, then 1, whose predecessor has color 1, so best becomes 1. If the walk
            // passes index 0, best stays as found.
            if (best != -1) {
                final byte byColor = this.areas[best].color;
                int l = best;
                while (l >= 0) {
                    final int prevIndex = l - 1;
                    if (prevIndex < 0 || this.areas[prevIndex].color == byColor || !this.areas[l].selectable) {
                        --l;
                    }
                    else {
                        best = l;
                        break;
                    }
                }
            }
            // The loop stops at w > 0, so this fallback picks the last selectable area and never
            // index 0.
            if (best == -1 && this.isNotWrapping()) {
                int w = this.areas.length - 1;
                while (w > 0) {
                    if (this.areas[w].selectable) {
                        best = w;
                        break;
                    }
                    --w;
                }
            }
            if (best != -1) {
                this.current.selectedIndex = best;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Picks the nearest earlier selectable area of another color with no row or x test, then moves
     * to the start of its color run by the same rule as selectPrevLeft. There is no fallback when
     * nothing is found.
     */
    public final synchronized boolean selectUp() {
        boolean ret = false;
        final Area selectedArea;
        if (this.active && (selectedArea = this.getSelectedArea()) != null) {
            final int tempIndex = this.current.selectedIndex;
            final byte tempColor = selectedArea.color;
            int best = -1;
            int i = tempIndex;
            while (i >= 0) {
                final int k = i - 1;
                if (k >= 0) {
                    final Area v;
                    if ((v = this.areas[k]).selectable && v.color != tempColor) {
                        best = k;
                        final byte groupColor = v.color;
                        for (int l = best; l >= 0; --l) {
                            final int prevIndex = l - 1;
                            if (prevIndex >= 0 && this.areas[prevIndex].color != groupColor && this.areas[l].selectable) {
                                best = l;
                                break;
                            }
                        }
                        break;
                    }
                }
                --i;
            }
            if (best != -1) {
                this.current.selectedIndex = best;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Picks the first later selectable area of another color before the first empty area; there is
     * no row test and no fallback.
     */
    public final synchronized boolean selectDown() {
        boolean ret = false;
        final Area selectedArea;
        if (this.active && (selectedArea = this.getSelectedArea()) != null) {
            final int tempIndex = this.current.selectedIndex;
            final byte tempColor = selectedArea.color;
            int best = -1;
            for (int i = tempIndex; i < this.areas.length; ++i) {
                final int j = i + 1;
                if (j < this.areas.length) {
                    final Area v;
                    if ((v = this.areas[j]).isEmpty()) {
                        break;
                    }
                    if (v.selectable && v.color != tempColor) {
                        best = j;
                        break;
                    }
                }
            }
            if (best != -1) {
                this.current.selectedIndex = best;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * A selectable hit becomes the selection and returns true only if it differs from the current
     * one; a non-selectable hit is recorded as hovered and always returns true.
     */
    public final synchronized boolean selectAt(final int x, final int y) {
        boolean ret = false;
        final int index;
        if ((index = this.indexAt(x, y)) != -1) {
            if (this.areas[index].selectable) {
                if (index != this.current.selectedIndex) {
                    this.getSelectedArea();
                    this.current.selectedIndex = index;
                    ret = true;
                }
            }
            else {
                this.lastIndex = index;
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Returns the area color widened to int, or -1 on a miss; the hovered index is cleared on
     * every call, hit or miss.
     */
    public final synchronized int colorAt(final int x, final int y) {
        byte tc = -1;
        final int index;
        if ((index = this.indexAt(x, y)) != -1) {
            tc = this.areas[index].color;
        }
        if (this.lastIndex != -1) {
            this.lastIndex = -1;
        }
        return tc;
    }

    public final synchronized void handleRawPacket(final int id, final PUPRawPacket packet) {
        this.dispatchPacket(id, false, packet);
    }

    /**
     * The first non-empty slot whose keys contain colorToFind supplies ids and values at that
     * position into element 0 of each output array. With no match both arrays are left untouched.
     */
    public final synchronized void findTarget(final int colorToFind, final int[] idOutput, final int[] valueOutput) {
        int finalIndex = -1;
        CellSlot cellState = null;
        for (int i = 0; i < this.slots.length; ++i) {
            final CellSlot cellSlot;
            if (!(cellSlot = this.slots[i]).isEmpty()) {
                final int target = Utils.indexOf(colorToFind, cellSlot.keys);
                if (target < 0) {
                    continue;
                }
                finalIndex = target;
                cellState = cellSlot;
                break;
            }
        }
        if (finalIndex >= 0) {
            idOutput[0] = cellState.ids[finalIndex];
            valueOutput[0] = cellState.values[finalIndex];
        }
    }

    /**
     * Example: with offset (10,20), the point (15,25) is tested as (5,5). Areas are tested in
     * sorted order up to the first empty one, so overlapping areas resolve to the one nearer the
     * top, then the left. Returns -1 when inactive.
     */
    private int indexAt(final int x, final int y) {
        int px = x;
        int py = y;
        if (this.offsetX != 0 || this.offsetY != 0) {
            px = x - this.offsetX;
            py = y - this.offsetY;
        }
        int result = -1;
        if (this.active) {
            for (int k = 0; k < this.areas.length; ++k) {
                final Area area = this.areas[k];
                if (area.isEmpty()) {
                    break;
                }
                if (area.contains(px, py)) {
                    return k;
                }
            }
        }
        return result;
    }

    /**
     * Reuses the slot with the same id and event flag, otherwise the first empty slot; when every
     * slot holds another key the packet is not stored.
     */
    private void dispatchPacket(final int id, final boolean isEvent, final PUPRawPacket packet) {
        int finalIndex = -1;
        for (int i = 0; i < this.slots.length; ++i) {
            final CellSlot cellSlot;
            if ((cellSlot = this.slots[i]).id == id && cellSlot.event == isEvent) {
                finalIndex = i;
                break;
            }
        }
        if (finalIndex != -1) {
            this.slots[finalIndex].load(id, isEvent, packet);
        }
        else {
            int finalIndex2 = -1;
            for (int j = 0; j < this.slots.length; ++j) {
                if (this.slots[j].isEmpty()) {
                    finalIndex2 = j;
                    break;
                }
            }
            if (finalIndex2 != -1) {
                this.slots[finalIndex2].load(id, isEvent, packet);
            }
        }
    }
}
