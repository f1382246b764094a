/*
 * Keeps the pointer and keyboard selectable areas of one loaded page buffer, plus the pool of
 * block decoders that the buffer's packets are fed to. loadArea routes the buffer's second packet
 * to a decoder and parses its third packet into areas sorted by first-point y, then x. load does
 * the same after clearing everything, with a zero offset. The select methods rely on that sort
 * order when they scan forward or backward and stop at the first row past the nearest match. The
 * selection is stored in the buffer's own pageIndex, and every public method locks the instance.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientException;

public final class AreaController {
    private PupBlockDecoder[] slots; // decoders for incoming blocks
    private Area[] fixedAreas;
    /**
     * Areas parsed from the current buffer's third packet, sorted by first point y then x; null
     * after clear.
     */
    private Area[] areas;
    private boolean ready;
    private PupPacketBuffer current;
    /**
     * Index of a non-selectable area last hit by select(x, y), read by indexedArea; -1 when none,
     * and typeAt resets it.
     */
    private int currentIndex;
    /**
     * Offset subtracted from pointer coordinates in areaIndexAt; set by loadArea.
     */
    private int offsetX;
    private int offsetY;
    /**
     * When false, selectNext and selectPrevious wrap to the other end of the array if no area
     * qualifies.
     */
    private boolean bounded;

    public AreaController(int slotCount, int areaCount, boolean bounded) {
        this.bounded = bounded;
        slots = new PupBlockDecoder[slotCount];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new PupBlockDecoder();
        }
        fixedAreas = new Area[areaCount];
        for (int i = 0; i < fixedAreas.length; i++) {
            fixedAreas[i] = new Area();
        }
        currentIndex = -1;
    }

    public final synchronized boolean isReady() {
        return ready;
    }

    private boolean isUnbounded() {
        if (bounded) {
            return false;
        }
        return true;
    }

    /**
     * Clears decoders and areas first. A CacheIndex makes loadArea pass true as the flag that
     * dispatch matches against each decoder's compressed field.
     */
    public final synchronized void load(CacheIndex idx) {
        clear();
        loadArea(0, 0, idx);
    }

    public final synchronized void loadArea(int ox, int oy, PupPacketBuffer buf) {
        ByteBuf bbuf = ObjectPools.obtainByteBuf();
        try {
            offsetX = ox;
            offsetY = oy;
            current = buf;
            // The block id is the buffer's position and the flag is true only for a CacheIndex, so
            // the same position from a CacheIndex and from a plain buffer can land in different
            // decoders.
            if (current.hasSecondPacket()) {
                boolean flag = (current instanceof CacheIndex);
                dispatch(current.position, flag, current.secondPacket);
            }
            if (current.hasThirdPacket()) {
                // Rebuilt on every load with a third packet; the previous areas array is replaced,
                // not merged.
                areas = buildAreas(current);
                // keep current within bounds
                boolean shouldReset = (current.pageIndex == -1);
                if (!shouldReset) {
                    if (current.pageIndex < 0 || current.pageIndex >= areas.length) {
                        shouldReset = true;
                    } else if (!areas[current.pageIndex].selectable) {
                        shouldReset = true;
                    }
                }
                // Falls back to the first selectable area, or leaves -1 if none is selectable;
                // e.g. pageIndex 7 with five areas whose first selectable one is index 2 becomes
                // 2.
                if (shouldReset) {
                    current.pageIndex = -1;
                    for (int i = 0; i < areas.length; i++) {
                        if (areas[i].selectable) {
                            current.pageIndex = i;
                            break;
                        }
                    }
                }
            }
            // Set even when the buffer carries neither a second nor a third packet.
            ready = true;
        } catch (ClientException | OutOfMemoryError e) {
            throw e;
        } finally {
            ObjectPools.releaseByteBuf(bbuf);
        }
    }

    /**
     * True only while a buffer with a third packet is loaded; every reader of areas goes through
     * this check first, directly or via currentArea or areaIndexAt.
     */
    private synchronized boolean hasCurrent() {
        return current != null && current.hasThirdPacket();
    }

    /**
     * Returns the controller to its constructed state: decoders and fixed areas reset,
     * currentIndex -1, no buffer or areas, not ready. The old buffer's own pageIndex is left as it
     * was.
     */
    public final synchronized void clear() {
        for (int i = 0; i < slots.length; i++) {
            slots[i].reset();
        }
        for (int j = 0; j < fixedAreas.length; j++) {
            fixedAreas[j].reset();
        }
        currentIndex = -1;
        areas = null;
        current = null;
        ready = false;
    }

    /**
     * Returns the type byte of the selected area, or -1 when nothing is loaded or selected.
     */
    public final synchronized byte currentType() {
        byte retVal = -1;

        if (hasCurrent()) {
            Area tmp = currentArea();
            if (tmp != null) {
                retVal = tmp.type;
            }
        }
        return retVal;
    }

    public final synchronized Area currentArea() {
        Area retVal = null;

        if (hasCurrent() && current.pageIndex != -1) {
            retVal = areas[current.pageIndex];
        }
        return retVal;
    }

    /**
     * Returns the non-selectable area recorded by select(x, y), or null.
     */
    public final synchronized Area indexedArea() {
        Area retVal = null;

        if (hasCurrent() && currentIndex != -1) {
            retVal = areas[currentIndex];
        }
        return retVal;
    }


    /**
     * Moves the selection down to the nearest following area that is selectable, of a different
     * type and whose first point lies strictly lower. Because areas are sorted by y then x, the
     * first such area fixes the target row, later ones on that row win only if closer in x, and
     * the first qualifying area on a lower row ends the scan. Example: selected at (10,20) type 1,
     * then A(5,40) and B(12,40) type 2, then C(0,60): A is taken at distance 5, B replaces it at
     * distance 2, and C stops the loop.
     */
    public final synchronized boolean selectNext() {
        boolean retVal = false;

        if (hasCurrent()) {
            Area tmp = currentArea();
            if (tmp != null) {
                int currentIdx = current.pageIndex;
                byte curType = tmp.type;
                int selectedIdx = -1;
                // The currently selected area; x distances are measured from it, not from the
                // candidate kept so far.
                Area selectedArea = areas[currentIdx];
                for (int idx = currentIdx; idx < areas.length; idx++) {
                    if (idx + 1 < areas.length) {
                        Area comp = areas[idx + 1];
                        if (comp.selectable && comp.type != curType) {
                            if (comp.yPoints[0] > selectedArea.yPoints[0]) {
                                if (selectedIdx == -1) {
                                    selectedIdx = (idx + 1);
                                } else if (comp.yPoints[0] == areas[selectedIdx].yPoints[0]) {
                                    int dist1 = Math.abs(selectedArea.xPoints[0] - areas[selectedIdx].xPoints[0]);
                                    int dist2 = Math.abs(selectedArea.xPoints[0] - comp.xPoints[0]);
                                    if (dist2 < dist1) {
                                        selectedIdx = (idx + 1);
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
                // Wraps to the first selectable area, which may be the current one, in which case
                // the method still returns true.
                if (selectedIdx == -1 && isUnbounded()) {
                    // no bounds
                    for (int ind = 0; ind < areas.length; ind++) {
                        if (areas[ind].selectable) {
                            selectedIdx = ind;
                            break;
                        }
                    }
                }
                if (selectedIdx != -1) {
                    current.pageIndex = selectedIdx;
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * Mirror of selectNext that scans backward for a higher row (smaller first y), with the same
     * nearest-x rule on that row. The pick is then moved back along the run of areas sharing its
     * type. Returns false and keeps the selection if nothing qualifies and no wrap applies.
     */
    public final synchronized boolean selectPrevious() {
        boolean retVal = false;

        if (hasCurrent()) {
            Area tmp = currentArea();
            if (tmp != null) {
                int currentIdx = current.pageIndex;

                byte curType = tmp.type;

                int selectedIdx = -1;
                Area selectedArea = areas[currentIdx];
                for (int i = currentIdx; i >= 0; i--) {
                    if (i - 1 >= 0) {
                        Area comp = areas[i - 1];
                        if (comp.selectable && comp.type != curType) {
                            if (comp.yPoints[0] < selectedArea.yPoints[0]) {
                                if (selectedIdx == -1) {
                                    selectedIdx = (i - 1);
                                } else if (comp.yPoints[0] == areas[selectedIdx].yPoints[0]) {
                                    int dist1 = Math.abs(selectedArea.xPoints[0] - areas[selectedIdx].xPoints[0]);
                                    int dist2 = Math.abs(selectedArea.xPoints[0] - comp.xPoints[0]);
                                    if (dist2 < dist1) {
                                        selectedIdx = (i - 1);
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
                // Walks down from the pick to the first index whose predecessor has a different
                // type and which is itself selectable. Example: types 2,3,3,3 with index 3 picked
                // ends on index 1. If the run reaches index 0 without such an index, the pick is
                // kept.
                if (selectedIdx != -1) {
                    byte typeToMatch = areas[selectedIdx].type;
                    for (int i = selectedIdx; i >= 0; i--) {
                        if (i - 1 >= 0) {
                            if (areas[i - 1].type != typeToMatch) {
                                if (areas[i].selectable) {
                                    selectedIdx = i;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Wraps by scanning down from the last area for a selectable one.
                if (selectedIdx == -1 && isUnbounded()) {
                    // no bounds
                    for (int ind = areas.length - 1; ind > 0; ind--) {
                        if (areas[ind].selectable) {
                            selectedIdx = ind;
                            break;
                        }
                    }
                }
                if (selectedIdx != -1) {
                    current.pageIndex = selectedIdx;
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * Jumps back to the nearest preceding selectable area whose type differs from the selected
     * one, ignoring positions. It then applies the same move to the start of that type's run as
     * selectPrevious. There is no wrap, so it returns false at the start of the array.
     */
    public final synchronized boolean selectPreviousOfOtherType() {
        boolean retVal = false;

        if (hasCurrent()) {
            Area tmp = currentArea();
            if (tmp != null) {
                int currentIdx = current.pageIndex;
                byte curType = tmp.type;
                int selectedIdx = -1;
                for (int i = currentIdx; i >= 0; i--) {
                    if (i - 1 >= 0) {
                        Area comp = areas[i - 1];
                        if (comp.selectable) {
                            if (comp.type != curType) {
                                selectedIdx = (i - 1);
                                byte typeToMatch = comp.type;
                                for (int n = selectedIdx; n >= 0; n--) {
                                    if (n - 1 >= 0) {
                                        if (areas[n - 1].type != typeToMatch) {
                                            if (areas[n].selectable) {
                                                selectedIdx = n;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }

                if (selectedIdx != -1) {
                    current.pageIndex = selectedIdx;
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * Jumps to the nearest following selectable area of a different type, ignoring x and y, with
     * no wrap; areas of the current type in between are skipped.
     */
    public final synchronized boolean selectNextOfOtherType() {
        boolean retVal = false;

        if (hasCurrent()) {
            Area tmp = currentArea();
            if (tmp != null) {
                int currentIdx = current.pageIndex;
                byte curType = tmp.type;
                int selectedIdx = -1;
                for (int i = currentIdx; i < areas.length; i++) {
                    if (i + 1 < areas.length) {
                        Area comp = areas[i + 1];
                        if (comp.selectable) {
                            if (comp.type != curType) {
                                selectedIdx = (i + 1);
                                break;
                            }
                        }
                    }
                }
                if (selectedIdx != -1) {
                    current.pageIndex = selectedIdx;
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    /**
     * Resolves a pointer hit. A selectable area becomes the selection and returns true only if it
     * differs from the current one. A non-selectable hit is recorded in currentIndex and always
     * returns true. A miss returns false.
     */
    public final synchronized boolean select(int x, int y) {
        boolean retVal = false;
        int idx = areaIndexAt(x, y);
        if (idx != -1) {
            if (areas[idx].selectable) {
                // current is non-null here, since areaIndexAt finds nothing unless a buffer with a
                // third packet is loaded.
                if (idx != current.pageIndex) {
                    currentArea();
                    current.pageIndex = idx;

                    retVal = true;
                }
            } else {
                currentIndex = idx;
                retVal = true;
            }
        }
        return retVal;
    }

    /**
     * Returns the type of the area under the point, widened from byte, or -1. As a side effect it
     * drops any non-selectable hit recorded by select.
     */
    public final synchronized int typeAt(int x, int y) {
        byte id = -1;
        int idx = areaIndexAt(x, y);
        if (idx != -1) {
            id = areas[idx].type;
        }
        if (currentIndex != -1) {
            currentIndex = -1;
        }
        return id;
    }

    /**
     * Passes the flag as false, so the first search in dispatch only matches decoders whose
     * compressed field is false.
     */
    public final synchronized void dispatchPacket(int id, PUPRawPacket packet) {
        dispatch(id, false, packet);
    }


    /**
     * Looks up id in the first set decoder for which CacheArrays.indexOf finds it in blockSize,
     * and writes the matching values and codes entries into element 0 of the two out arrays. When
     * no decoder has it, both arrays keep whatever the caller stored there.
     */
    public final synchronized void findSlot(int id, int[] slot, int[] pageType) {
        int idx = -1;
        PupBlockDecoder slice = null;
        for (int i = 0; i < slots.length; i++) {
            PupBlockDecoder comp = slots[i];
            if (!comp.isUnset()) {
                int tmpIdx = CacheArrays.indexOf(id, comp.blockSize);
                if (tmpIdx >= 0) {
                    idx = tmpIdx;
                    slice = comp;
                    break;
                }
            }
        }
        if (idx >= 0) {
            slot[0] = slice.values[idx];
            pageType[0] = slice.codes[idx];
        }
    }

    /**
     * Converts to area coordinates by subtracting the load offset, then returns the first
     * containing area in y-then-x order, or -1; with offset (40,10), a tap at (50,30) is tested as
     * (10,20).
     */
    private int areaIndexAt(int x, int y) {
        int ax = x;
        int ay = y;
        if (offsetX != 0 || offsetY != 0) {
            ax = x - offsetX;
            ay = y - offsetY;
        }
        int retVal = -1;
        if (hasCurrent()) {
            for (int i = 0; i < areas.length; i++) {
                if (areas[i].contains(ax, ay)) {
                    retVal = i;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Prefers the decoder already holding this block id with the same flag, so repeated packets
     * for a block reach the same decoder; otherwise it claims the first unset decoder. If every
     * decoder is set to other blocks, the packet is dropped without error.
     */
    private void dispatch(int position, boolean flag, PUPRawPacket packet) {
        int slot = -1;
        for (int i = 0; i < slots.length; i++) {
            PupBlockDecoder comp = slots[i];
            if (comp.blockId == position && comp.compressed == flag) {
                slot = i;
                break;
            }
        }
        if (slot != -1) {
            PupBlockDecoder cache = slots[slot];
            cache.decodeBlock(position, flag, packet);
            return;
        }
        // otherwise take the first free decoder
        slot = -1;
        for (int i = 0; i < slots.length; i++) {
            PupBlockDecoder comp = slots[i];
            if (comp.isUnset()) {
                slot = i;
                break;
            }
        }
        if (slot != -1) {
            PupBlockDecoder cache = slots[slot];
            cache.decodeBlock(position, flag, packet);
        }
    }


    /**
     * Parses the third packet as a bit stream. The header holds a 4-bit count, which limits a page
     * to 15 areas, and three 3-bit fields read with readSigned that are combined into one id given
     * to every area. Each area then has an 8-bit type, a selectable bit, an anchor x and y, and a
     * 4-bit count of up to 15 points. Each point is tagged as a y coordinate when its bit is 0.
     * Discarded header fields must still be read to keep the bit position aligned.
     */
    private Area[] buildAreas(PupPacketBuffer buf) {
        Area[] retVal;
        ByteBuf bbuf = ObjectPools.obtainByteBuf();
        try {
            bbuf.wrap(buf.thirdPacket.getData());
            bbuf.readBits(4);
            bbuf.readBits(3);
            bbuf.readBits(16);
            int count = bbuf.readBits(4);
            bbuf.readBits(8);
            int cId = CacheArrays.combine(bbuf.readSigned(3), bbuf.readSigned(3), bbuf.readSigned(3));
            retVal = new Area[count];

            for (int i = 0; i < count; i++) {
                Area area = new Area();
                byte areaType = (byte) bbuf.readBits(8);
                boolean selectable = (bbuf.readBits(1) == 1);
                int x = bbuf.readBits(-11);
                int y = bbuf.readBits(-11);
                int depth = bbuf.readBits(4);
                area.set(cId, areaType, selectable, x, y, depth);
                for (int j = 0; j < depth; j++) {
                    boolean yAxis = (bbuf.readBits(1) == 0);
                    int coord = bbuf.readBits(-10);
                    area.addPoint(yAxis, coord);
                }
                area.close();
                retVal[i] = area;
            }
            /**
             * Insertion sort by Y ascending, X ascending
             */
            for (int i = 1; i <= retVal.length - 1; i++) {
                Area k = retVal[i];
                int j = i - 1;
                boolean finished = false;
                // Shifts larger keys right until an equal or smaller key is met, so areas with
                // identical first points keep their packet order; selectNext and selectPrevious
                // depend on this order.
                do {
                    boolean shift = false;
                    if (retVal[j].yPoints[0] > k.yPoints[0]) {
                        shift = true;
                    } else if (retVal[j].yPoints[0] == k.yPoints[0]) {
                        if (retVal[j].xPoints[0] > k.xPoints[0]) {
                            shift = true;
                        }
                    }
                    if (shift) {
                        retVal[j + 1] = retVal[j];
                        j = j - 1;
                        if (j < 0) {
                            finished = true;
                        }
                    } else {
                        finished = true;
                    }
                } while (!finished);
                retVal[j + 1] = k;
            }
        } catch (ClientException | OutOfMemoryError e) {
            throw e;
        } finally {
            ObjectPools.releaseByteBuf(bbuf);
        }
        return retVal;
    }
}
