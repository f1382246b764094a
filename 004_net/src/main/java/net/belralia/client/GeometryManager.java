package net.belralia.client;

import net.belralia.client.caching.CacheManager;
import net.belralia.client.comms.protocol.pup.GeometryPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

/**
 * Holds the areas read from geometry packets and the navigation maps of the
 * loaded cache entry, and moves the selection between the areas.
 */

public final class GeometryManager {
    /**
     * The areas read from the loaded geometry packets. Closed areas are kept
     * sorted by row, then column, with open areas at the end.
     */
    private Area[] areas;

    /**
     * The cache entry whose geometry is loaded.
     */
    private AbstractCacheEntry current;

    /**
     * The navigation maps read from raw packets.
     */
    private NavigationMap cells[];

    /**
     * Stores the index of any currently hovered area.
     */
    private int hoverIndex;

    /**
     * Whether the geometry is bounded. Unbounded navigation wraps around.
     */
    private boolean bounded;

    /**
     * Whether a cache entry has been loaded.
     */
    private boolean loaded;

    /**
     * The horizontal offset subtracted from screen coordinates.
     */
    private int offsetX;

    /**
     * The vertical offset subtracted from screen coordinates.
     */
    private int offsetY;

    /**
     * Whether geometry has been read and areas can be selected.
     */
    private boolean visible;

    /**
     * Constructs the geometry manager.
     * 
     * @param densityX
     *                the number of navigation maps.
     * @param densityY
     *                the number of areas.
     * @param bounded
     *                whether the geometry is bounded.
     */
    public GeometryManager(final int densityX, final int densityY,
            final boolean bounded) {
        this.bounded = bounded;
        // Both arrays have a fixed size for the life of the manager. Packets beyond their capacity
        // are dropped, never grown into.
        cells = new NavigationMap[densityX];
        for (int c = 0; c < cells.length; ++c) {
            cells[c] = new NavigationMap();
        }
        areas = new Area[densityY];
        for (int a = 0; a < areas.length; ++a) {
            areas[a] = new Area();
        }
        hoverIndex = -1;
    }

    public final int currentIndex() {
        if (current != null) {
            return current.index;
        } else {
            return -1;
        }

    }

    public final synchronized boolean isLoaded() {
        return loaded;
    }

    public final synchronized boolean isUnbounded() {
        return !bounded;
    }

    public final synchronized void load(final PupSegment segment) {
        // Clearing first stops maps and areas from the previous entry from surviving. The offsets
        // are also reset to zero.
        clear();
        setState(0, 0, segment);
    }

    public final synchronized void setState(final int offsetX,
            final int offsetY, final AbstractCacheEntry current) {
        // The shared buffer is held for the whole load and handed back on every exit path.
        final ByteBuf buffer = CacheManager.getByteBuf();
        try {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.current = current;
            // The raw packet feeds a navigation map, keyed by index and by whether the entry is a
            // segment. The alternate packet feeds the geometry.
            if (current.hasRawPacket()) {
                handlePacket(current.index, (current instanceof PupSegment),
                        current.rawPacket);
            }
            if (current.hasAltPacket()) {
                loadGeometry(current.index, current.altRawPacket.getData());
            }
            // This is reached only if both packets were handled without an exception. Otherwise
            // loaded stays false.
            loaded = true;
        } finally {
            CacheManager.setByteBuf(buffer);
        }
        return;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final synchronized void loadPacket(final int edge,
            final PUPRawPacket packet) {
        loadGeometry(edge, packet.getData());
    }

    public final synchronized void clear() {
        for (int c = 0; c < cells.length; ++c) {
            cells[c].reset();
        }
        for (int a = 0; a < areas.length; ++a) {
            areas[a].reset();
        }
        hoverIndex = -1;
        current = null;
        loaded = false;
        visible = false;
    }

    /**
     * Returns the mode of the currently selected area.
     */
    public final synchronized byte getCurrentDepth() {
        byte depth = -1;
        Area area;
        if (visible) {
            area = getCurrentArea();
            if (area != null) {
                depth = area.mode;
            }
        }
        return depth;
    }

    /**
     * Returns the currently selected area.
     * 
     * @return the currently selected area.
     */
    public final synchronized Area getCurrentArea() {
        Area area = null;
        Area tmpArea;
        if (visible) {
            // Ignore if no area selected.
            if (current.slot != -1) {
                // Extract the area.
                if (current.slot >= 0 && current.slot < areas.length) {
                    area = tmpArea = areas[current.slot];
                    if (!tmpArea.closed) {
                        area = null;
                    }
                }
            }
        }
        return area;
    }

    /**
     * Returns the hovered area.
     * 
     * @return the hovered area.
     */
    public final synchronized Area getHoverArea() {
        Area area = null;
        Area tmpArea;
        if (visible) {
            // Ignore if no area hovered.
            if (hoverIndex != -1) {
                // Extract the area.
                if (hoverIndex >= 0 && hoverIndex < areas.length) {
                    area = tmpArea = areas[hoverIndex];
                    if (!tmpArea.closed) {
                        area = null;
                    }
                }
            }
        }
        return area;
    }

    /**
     * Moves the selection to the nearest area with a different mode on the
     * next row down. Wraps to the first area when unbounded.
     * 
     * @return true if the movement was performed.
     */
    public final synchronized boolean moveNext() {
        // Areas are sorted by row, then column. The first qualifying area below fixes the target
        // row, and later ones on that row win only if strictly closer in x. For example, with the
        // current x at 40 and candidates at 10, 35 and 70, the differences are 30, 5 and 30, so 35
        // is picked.
        int endX = -1;
        boolean moved = false;
        Area currentArea, area;
        if (visible) {
            currentArea = getCurrentArea();
            if (currentArea != null) {
                final int start = current.slot;
                final byte depth = currentArea.mode;
                // Unfilled areas and areas of the same mode are skipped without ending the scan.
                // Only an open area or a candidate on a further row stops it.
                for (int a = start; a < areas.length; ++a) {
                    if (a + 1 < areas.length) {
                        area = areas[a + 1];
                        if (area.isOpen()) {
                            // No more closed areas.
                            break;
                        } else if (area.filled && area.mode != depth
                                && area.ys[0] > currentArea.ys[0]) {
                            // Different level.
                            if (endX == -1) {
                                endX = a + 1;
                            } else {
                                if (area.ys[0] == areas[endX].ys[0]) {
                                    // Same level. Check what horizontal
                                    // position we are at with the current
                                    // x.
                                    final int oldDiff = Math
                                            .abs(currentArea.xs[0]
                                                    - areas[endX].xs[0]);
                                    final int newDiff = Math
                                            .abs(currentArea.xs[0]
                                                    - area.xs[0]);
                                    if (newDiff < oldDiff) {
                                        endX = a + 1;
                                    }
                                } else {
                                    // We checked all along the same level
                                    // and found nothing available.
                                    break;
                                }
                            }
                        }
                    }
                }
                // The wrap takes index 0 as it is, without checking whether it is filled or what
                // its mode is.
                if (endX == -1 && isUnbounded() == true) {
                    // Nothing found below, so wrap around to the first
                    // area.
                    endX = 0;
                }
                if (endX != -1) {
                    // Move the cursor to the area found.
                    current.slot = endX;
                    moved = true;
                }
            }
        }
        return moved;
    }

    /**
     * Moves the selection to the nearest area with a different mode on a row
     * above, then back to the start of that mode's run. Wraps to the last
     * filled area when unbounded.
     * 
     * @return true if the movement was performed.
     */
    public final synchronized boolean movePrevious() {
        int endX = -1;
        boolean moved = false;
        Area startArea, area;
        if (visible) {
            startArea = getCurrentArea();
            if (startArea != null) {
                final int start = current.slot;
                final byte depth = startArea.mode;
                // Scanning backwards meets the nearest row above first, and each row from right to
                // left. A strict comparison therefore keeps the rightmost of equally close areas.
                for (int a = start; a >= 0; --a) {
                    if (a - 1 >= 0) {
                        area = areas[a - 1];
                        if (area.filled && area.closed
                                && area.mode != depth
                                // If obviously at upper level.
                                && area.ys[0] < startArea.ys[0]) {
                            if (endX == -1) {
                                endX = a - 1;
                            } else {
                                if (area.ys[0] == areas[endX].ys[0]) {
                                    // Same level. Check what horizontal
                                    // position we are at with the current x.
                                    final int oldDiff = Math
                                            .abs(startArea.xs[0]
                                                    - areas[endX].xs[0]);
                                    final int newDiff = Math
                                            .abs(startArea.xs[0] - area.xs[0]);
                                    if (newDiff < oldDiff) {
                                        endX = a - 1;
                                    }
                                } else {
                                    // We checked all along the same level and
                                    // found nothing available.
                                    break;
                                }
                            }
                        }
                    }
                }
                if (endX != -1) {
                    // Walk back to the first filled area of the found
                    // mode's run.
                    byte depth2 = areas[endX].mode;
                    // The walk stops at the first filled index, going down, whose predecessor has
                    // another mode. Index 0 qualifies when its own mode matches. If no index
                    // qualifies, endX keeps the area found above.
                    for (int a = endX; a >= 0; --a) {
                        if (a >= 0) {
                            if ((a == 0 ? areas[0].mode == depth2
                                    : areas[a - 1].mode != depth2)
                                    && areas[a].filled) {
                                endX = a;
                                break;
                            }
                        }
                    }
                }
                // The loop stops before index 0, so the wrap never selects it. With no filled area
                // past 0, nothing moves.
                if (endX == -1 && isUnbounded() == true) {
                    // Nothing found above, so wrap around to the last
                    // filled area.
                    for (int a = areas.length - 1; a > 0; --a) {
                        if (areas[a].filled) {
                            endX = a;
                            break;
                        }
                    }
                }
                if (endX != -1) {
                    // Move the cursor to the area found.
                    current.slot = endX;
                    moved = true;
                }
            }
        }
        return moved;
    }

    /**
     * Moves the selection to the start of the previous run of areas with a
     * different mode.
     * 
     * @return true if the movement was performed.
     */
    public final synchronized boolean moveToPreviousLevel() {
        int endX = -1;
        boolean moved = false;
        Area startArea, area;
        if (visible) {
            startArea = getCurrentArea();
            if (startArea != null) {
                final int start = current.slot;
                final byte depth = startArea.mode;
                // Unlike movePrevious, this ignores rows. It takes the nearest filled area before
                // the slot that has any other mode.
                for (int a = start; a >= 0; --a) {
                    if (a - 1 >= 0) {
                        area = areas[a - 1];
                        if (area.filled && area.mode != depth) {
                            endX = a - 1;
                            // Walk back to the first filled area of this
                            // mode's run.
                            byte depth2 = area.mode;
                            for (int i = endX; i >= 0; --i) {
                                if (i >= 0) {
                                    if ((i == 0 ? areas[0].mode == depth2
                                            : areas[i - 1].mode != depth2)
                                            && areas[i].filled) {
                                        endX = i;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
                if (endX != -1) {
                    // Move the cursor to the area found.
                    current.slot = endX;
                    moved = true;
                }
            }
        }
        return moved;
    }

    /**
     * Moves the selection to the next filled area with a different mode.
     * 
     * @return true if the movement was performed.
     */
    public final synchronized boolean moveToNextLevel() {
        int endX = -1;
        boolean moved = false;
        Area startArea, area;
        if (visible) {
            startArea = getCurrentArea();
            if (startArea != null) {
                final int start = current.slot;
                final byte depth = startArea.mode;
                // The first filled area after the slot with another mode wins, whatever its row.
                // An open area ends the search, since only open areas follow it.
                for (int a = start; a < areas.length; ++a) {
                    if (a + 1 < areas.length) {
                        area = areas[a + 1];
                        if (area.isOpen()) {
                            // No more closed areas.
                            break;
                        } else if (area.filled && area.mode != depth) {
                            endX = a + 1;
                            break;
                        }
                    }
                }
                if (endX != -1) {
                    // Move the cursor to the area found.
                    current.slot = endX;
                    moved = true;
                }
            }
        }
        return moved;
    }

    /**
     * Selects the filled area at the coordinates, or hovers the area there
     * when it is not filled.
     * 
     * @param screenX
     *                the horizontal position.
     * @param screenY
     *                the vertical position.
     * @return true if the selection or hover changed.
     */
    public final synchronized boolean selectAt(final int screenX,
            final int screenY) {
        boolean changed = false;
        Area area;
        // indexAt only returns closed areas, so the index is always a loaded area.
        final int a = indexAt(screenX, screenY);
        if (a != -1) {
            // Found an area that was clicked on.
            area = areas[a];
            if (area.filled) {
                // Clicking the area that is already selected reports no change. The hover index is
                // left as it was.
                if (a != current.slot) {
                    // Select it.
                    area = getCurrentArea();
                    current.slot = a;
                    changed = true;
                }
            } else {
                // Hover the matching area.
                hoverIndex = a;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns the mode of the area at the coordinates and clears any hover.
     * 
     * @param screenX
     *                the horizontal position.
     * @param screenY
     *                the vertical position.
     * @return the mode at the coordinates, or -1.
     */
    public final synchronized int getDepthAt(final int screenX,
            final int screenY) {
        int depth = -1;
        final int a = indexAt(screenX, screenY);
        if (a != -1) {
            // The byte mode is widened to int, so a stored mode of -1 cannot be told apart from a
            // miss.
            depth = areas[a].mode;
        }
        // Any call clears the hover, whether or not an area was hit.
        if (hoverIndex != -1) {
            hoverIndex = -1;
        }
        return depth;
    }

    /**
     * Loads a raw packet into the navigation map for the index.
     * 
     * @param index
     *                the map index.
     * @param packet
     *                the packet.
     */
    public final synchronized void handlePacket(final int index,
            final PUPRawPacket packet) {
        handlePacket(index, false, packet);
        return;
    }

    /**
     * Looks up the key and value for the index in the first navigation map
     * that contains it.
     * 
     * @param index
     *                the position to search at.
     * @param keys
     *                receives the key in its first element.
     * @param values
     *                receives the value in its first element.
     */
    public final synchronized void findPosition(final int index,
            final int[] keys, final int[] values) {
        // Bit 23 of count stands for index 0, and the slot is the number of set bits before the
        // index. For example, count 0xB00000 sets indexes 0, 2 and 3, so index 3 maps to slot 2.
        // Indexes 24 to 31 shift the mask to zero and are never found.
        int lastPostSet = -1;
        int startPostSet = -1;
        NavigationMap block = null;
        for (int c = 0; c < cells.length; ++c) {
            block = cells[c];
            if (!block.isUnset()) {
                // The index is present when its bit is set; its slot is the
                // number of set bits before it.
                if ((0x800000 >> index & block.count) == 0) {
                    startPostSet = -2;
                } else {
                    startPostSet = 0;
                    for (int b = 0; b < index; ++b) {
                        if ((0x800000 >> b & block.count) != 0) {
                            startPostSet++;
                        }
                    }
                }
                if (startPostSet >= 0) {
                    lastPostSet = startPostSet;
                    break;
                }
            }
        }
        // When no map holds the index, keys and values are left untouched, so callers must preset
        // them.
        if (lastPostSet >= 0) {
            keys[0] = block.keys[lastPostSet];
            values[0] = block.values[lastPostSet];
        }
        return;
    }

    /**
     * Reads a geometry packet into the first open areas, sorts the areas and
     * selects the first filled area if the current selection is not usable.
     * 
     * @param edge
     *                the map index.
     * @param data
     *                the packet data.
     */
    private void loadGeometry(final int edge, final byte[] data) {
        final ByteBuf buffer = CacheManager.getByteBuf();
        try {
            // The geometry becomes visible even if nothing is loaded below or reading throws.
            visible = true;
            // Skip loading if a closed area already belongs to this index.
            int availableIndex = -1;
            // A closed area whose startX equals the edge means this index is already loaded, so
            // the packet is not read again.
            for (int a = 0; a < areas.length; ++a) {
                if (areas[a].closed && areas[a].startX == edge) {
                    availableIndex = a;
                    break;
                }
            }
            if (availableIndex == -1) {
                // Find the first open area to load into.
                for (int a = 0; a < areas.length; ++a) {
                    // The sort keeps open areas at the end. So every slot after the first open one
                    // is also open, and loading can fill them in sequence.
                    if (areas[a].isOpen()) {
                        availableIndex = a;
                        break;
                    }
                }
                if (availableIndex != -1) {
                    // Extract the geometry packet.
                    buffer.setData(data);
                    final GeometryPacket geometry = CacheManager.pupSequenceCache;
                    try {
                        // The header is 7 skipped bits, a 2-bit width (0 becomes 1), 14 skipped
                        // bits, a 4-bit area count and 8 skipped bits. Three readByte(3) values
                        // packed by packColor follow.
                        buffer.readBits(7);// Ignore
                        geometry.width = buffer.readBits(2);
                        if (geometry.width == 0) {
                            geometry.width = 1;
                        }
                        buffer.readBits(14);// Ignore
                        geometry.height = buffer.readBits(4);
                        buffer.readBits(8);// Ignore
                        geometry.depth = ClientUtils.packColor(buffer
                                .readByte(3), buffer.readByte(3), buffer
                                .readByte(3));
                    } catch (final BufferException be) {
                        // Code -3 is reported as -48 with this method's name; other codes pass
                        // through.
                        if (be.getCode() == -3) {
                            throw new BufferException(-48,
                                    "GeometryPacket.initialise");
                        } else {
                            throw be;
                        }
                    }
                    // Extract the area data.
                    int index = availableIndex;
                    // Up to 15 areas are read. Those that do not fit before the end of the array
                    // are dropped, and the rest of the packet is not read.
                    for (int l = 0; l < geometry.height; ++l) {
                        if (index == areas.length) {
                            break;
                        }
                        final Area area = areas[index++];
                        try {
                            // Each area record holds an 8-bit mode, a selected bit, two
                            // readBits(-13) values, a 4-bit point count, and then one flag bit and
                            // a readBits(-13) value per point.
                            final byte mode = (byte) buffer.readBits(8);
                            final boolean selected = (buffer.readBits(1) == 1);
                            final int startX = buffer.readBits(-13);
                            final int areaHeight = buffer.readBits(-13);
                            final int points = buffer.readBits(4);
                            area.begin(edge, geometry.depth, geometry.width,
                                    mode, selected, startX, areaHeight,
                                    points);
                            for (int i = 0; i < points; ++i) {
                                area.extendPoint(buffer.readBits(1) == 0,
                                        buffer.readBits(-13));
                            }
                            area.computeBounds();
                        } catch (final BufferException be) {
                            if (be.getCode() == -3) {
                                throw new BufferException(-48,
                                        "GeometryPacket.initialiseArea");
                            } else {
                                throw be;
                            }
                        }
                    }
                    // Sort array: closed areas by row, then column; open
                    // areas go to the end.
                    Area currentArea;
                    // This insertion sort is stable. An open area never moves past anything, while
                    // closed areas shift ahead of open ones and of closed ones on a later row or
                    // further right. This leaves open areas at the end, which indexAt and the move
                    // methods rely on.
                    for (int i = 1; i <= areas.length - 1; ++i) {
                        currentArea = areas[i];
                        int j = i - 1;
                        boolean quit = false;
                        do {
                            Area subArea = areas[j];
                            if (!currentArea.isOpen()
                                    && (subArea.isOpen() || subArea.ys[0] > currentArea.ys[0])) {
                                areas[j + 1] = subArea;
                                j = j - 1;
                            } else if (!currentArea.isOpen()
                                    && subArea.ys[0] == currentArea.ys[0]
                                    && subArea.xs[0] > currentArea.xs[0]) {
                                areas[j + 1] = subArea;
                                j = j - 1;
                            } else {
                                quit = true;
                            }
                        } while (!quit && j >= 0);
                        areas[j + 1] = currentArea;
                    }
                    // The slot is an array index, not a fixed identity, so the sort may have moved
                    // the selected area. A slot that is -1, out of range, open or unfilled is
                    // replaced by the first filled closed area, or by -1 if there is none.
                    boolean doSelect = false;
                    if (current != null) {
                        if (current.slot == -1) {
                            doSelect = true;
                        } else if (current.slot >= 0
                                && current.slot < areas.length) {
                            Area currentArea2 = areas[current.slot];
                            if (currentArea2.isOpen()) {
                                doSelect = true;
                            } else if (!currentArea2.filled) {
                                doSelect = true;
                            }
                        } else {
                            doSelect = true;
                        }
                        if (doSelect) {
                            current.slot = -1;
                            // Select the first filled area.
                            for (int j = 0; j < areas.length; ++j) {
                                Area bestOne = areas[j];
                                if (bestOne.isOpen()) {
                                    break;
                                } else if (bestOne.filled) {
                                    current.slot = j;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            // The shared packet holder is cleared on every exit, so header values from this packet
            // cannot reach the next load.
            CacheManager.pupSequenceCache.clearAll();
            CacheManager.setByteBuf(buffer);
        }
        return;
    }

    /**
     * Returns the index of the area at the coordinates.
     * 
     * @param screenX
     *                the horizontal position.
     * @param screenY
     *                the vertical position.
     * @return the index of the area containing the position, or -1.
     */
    private int indexAt(final int screenX, final int screenY) {
        // The offsets turn screen coordinates into geometry coordinates.
        int x = screenX;
        int y = screenY;
        int a = -1;
        Area area;
        if (offsetX != 0 || offsetY != 0) {
            x -= offsetX;
            y -= offsetY;
        }
        if (visible) {
            for (int i = 0; i < areas.length; ++i) {
                area = areas[i];
                // Relies on the sort: once an open area is reached, no closed ones follow. Where
                // areas overlap, the lowest index wins.
                if (area.isOpen()) {
                    break;
                }
                if (area.containsPoint(x, y)) {
                    a = i;
                    break;
                }
            }
        }
        return a;
    }

    /**
     * Loads a raw packet into the navigation map already holding the index
     * and kind, or else into the first unset map.
     * 
     * @param index
     *                the map index.
     * @param segment
     *                indicates if this is a segment or not.
     * @param packet
     *                the packet.
     */
    private void handlePacket(final int index, final boolean segment,
            final PUPRawPacket packet) {
        // A map with the same index and kind is reloaded in place. Otherwise the first unset map
        // is used, and when none is unset the packet is dropped without notice.
        NavigationMap block = null;
        int pos = -1;
        // See if the packet is already loaded.
        for (int x = 0; x < cells.length; ++x) {
            block = cells[x];
            if (block.currentPage == index && block.flagged == segment) {
                pos = x;
                break;
            }
        }
        if (pos != -1) {
            block = cells[pos];
            block.initialise(index, segment, packet);
        } else {
            // Not found, so locate the first available block and load it.
            for (int x = 0; x < cells.length; ++x) {
                block = cells[x];
                if (block.isUnset()) {
                    pos = x;
                    break;
                }
            }
            if (pos != -1) {
                block = cells[pos];
                block.initialise(index, segment, packet);
            }
        }
        return;
    }
}
