package net.belralia.client;

import net.belralia.client.caching.CacheManager;
import net.belralia.client.caching.CacheTable;
import net.belralia.client.comms.PacketBuilder;
import net.belralia.client.comms.protocol.pup.GlyphIndexMap;
import net.belralia.client.comms.protocol.pup.PUPGlyphAttributesPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPImageIndexPacket;
import net.belralia.client.comms.protocol.pup.PUPMessagePacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRectanglePacket;
import net.belralia.client.comms.protocol.pup.PUPTextRecordPacket;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

/**
 * Walks a scene's command words and packet bundles and hands the pixel output to the abstract
 * hooks. Drawing methods synchronize on the instance. Pooled rectangles, buffers and packets from
 * CacheManager are given back in finally blocks. The graphics field must be set before any drawing
 * method that clips.
 */
public abstract class TextRenderer {
    private ViewCallback view;
    private NavigationController canvas;
    private SendQueue elementStore;
    private ObjectPool rectStack;
    private Rectangle clipBounds;
    private PacketBuilder packetSource;
    private CachedImage[] entries;
    private int ringIndex = -1;
    protected ScrollableItem layoutState;
    protected PupSegment scene;
    protected PacketBundle activeElement;
    protected int offsetX;
    protected int offsetY;
    protected ClipGraphics graphics;

    public TextRenderer(NavigationController canvas_, SendQueue elementStore_,
                        ViewCallback view_, ClientSession parent,
                        PacketBuilder packetSource_,
                        ClientWorker info) {
        canvas = canvas_;
        elementStore = elementStore_;
        view = view_;
        packetSource = packetSource_;
        rectStack = new ObjectPool(10);
        entries = new CachedImage[ConfigSettings.rowCount];

        int width = view_.getWidth();
        int height = view.getHeight();
        // clipBounds starts at the view size and is later replaced by setSize.
        clipBounds = new Rectangle();
        clipBounds.setBounds(0, 0, width, height);
    }

    // Erases all data
    protected final synchronized void reset() {
        ClientUtils.clearArray(entries);
        // With -1, the next cached entry goes into slot 0.
        ringIndex = -1;
        scene = null;
        activeElement = null;
        rectStack.clear();
    }

    public final void setSize(int width, int height) {
        clipBounds.setBounds(0, 0, width, height);
    }

    public final synchronized void setScene(PupSegment startScene) {
        // render runs while the previous scene is still set, and only then is the new scene
        // installed.
        render();
        scene = startScene;
        // Try to free memory
        System.gc();
    }

    public final synchronized void setElement(PacketBundle element) {
        activeElement = element;
    }

    public final synchronized void clearElement() {
        activeElement = null;
    }

    /**
     * Advances the layout state once, if it has been placed.
     *
     * @return The result of the advance, or false if the layout state is not placed.
     */
    public final boolean isReady() {
        boolean success = false;

        if (layoutState.isPlaced()) {
            for (int i = 0; i <= 0; ++i) {
                success = layoutState.advance();
            }
        }

        return success;
    }

    /**
     * Moves the layout state back once, if it has been placed.
     *
     * @return The result of the retreat, or false if the layout state is not placed.
     */
    public final boolean isBusy() {
        boolean success = false;

        if (layoutState.isPlaced()) {
            for (int i = 0; i <= 0; ++i) {
                success = layoutState.retreat();
            }
        }

        return success;
    }

    public final ScrollableItem getLayoutState() {
        return layoutState;
    }

    public abstract void render();
    protected abstract boolean drawRegion(int offsetX,
                                          int offsetY,
                                          Rectangle bounds);
    protected abstract void drawAt(int offsetX, int offsetY);
    protected abstract void drawEntry(CachedImage image,
                                      int offsetX,
                                      int offsetY);
    protected abstract void drawSequence(int[] pixels, int offset, int stride,
                                         int offsetX, int offsetY,
                                         int width, int height,
                                         boolean isOpaque);
    protected abstract boolean drawPacket(int offsetX, int offsetY,
                                          PUPTextRecordPacket recordPacket,
                                          PUPMessagePacket messagePacket,
                                          int[] heightHolder);
    protected abstract void drawGlyphs(int count, ScrollBar element);

    /**
     * The current clip is saved as a pooled rectangle on rectStack. Every push must be matched by
     * popClip, so callers pop in a finally block to keep the stack and the graphics clip in step.
     * Both methods act on the graphics field, not on the graphics passed to paint.
     */
    private synchronized void pushClip(Rectangle newClip) {
        // Backup old clip bounds
        Rectangle previousBounds = CacheManager.getRectangle();
        previousBounds.setBounds(graphics.getClipX(),
                graphics.getClipY(),
                graphics.getClipWidth(),
                graphics.getClipHeight());
        rectStack.pushObject(previousBounds);

        // Apply new clip
        graphics.setClip(newClip.x, newClip.y, newClip.width, newClip.height);
    }

    private synchronized void popClip() {
        // The popped rectangle goes back to the pool after the clip is restored. On an empty stack
        // the clip stays as it is, the stack is cleared, and null is passed back to the pool.
        final Rectangle clipBounds = (Rectangle)rectStack.popObject();

        // Restore previous clip bounds
        if (clipBounds != null) {
            graphics.setClip(clipBounds.x, clipBounds.y,
                             clipBounds.width, clipBounds.height);
        } else {
            rectStack.clear();
        }

        CacheManager.setRectangle(clipBounds);
    }

    private synchronized void applyClip(Rectangle clip) {
        graphics.clearRect(clip);
    }

    protected final synchronized boolean drawCommands() throws BufferException {
        boolean success = false;

        if (scene == null) {
            return false;
        }

        // Drawing starts by clearing the whole clip bounds.
        final Rectangle dirtyRect = clipBounds;

        // Apply content region
        applyClip(dirtyRect);

        // Traverse commands
        {
            final int[] data = scene.getWords();
            final int ox = dirtyRect.x;
            final int oy = dirtyRect.y;

            int ix = 0;
            int iy = 0;

            boolean drawnCorrectly = true;

            // This holder is shared by every command in the traversal.
            final int[] tempHeightHolder = new int[1];

            // Each command is { command, elementId, relative, offsetX, offsetY }
            for (int i = 0; i < data.length; i += 5) {
                boolean drawn = true;

                // Draw element
                try {
                    final int CMD_DRAW = 0, CMD_REMOVE = 2;
                    final int RELATIVE = 1;

                    final int command = data[i];
                    final int elementId = data[i + 1];
                    final boolean isRelative = (data[i + 2] == RELATIVE);
                    final int offsetX = data[i + 3];
                    final int offsetY = data[i + 4];
                    final int drawX;
                    final int drawY;
                    {
                        // Calculate current offset
                        if (isRelative) {
                            // A relative command is placed from the bottom-left of the last flat
                            // element drawn. For example, an element at (10, 20) with height 15
                            // followed by a relative (0, 5) draws at (10, 40). Nodes and scroll
                            // bars do not move this point.
                            drawX = ix + offsetX;
                            drawY = iy + offsetY;
                        } else {
                            // An absolute command is placed from the origin of the clip bounds,
                            // which setBounds always sets to (0, 0).
                            drawX = ox + offsetX;
                            drawY = oy + offsetY;
                        }
                    }
                    defined: {
                        final PacketBundle element = elementStore.getElement(elementId);
                        // An unknown element id is skipped. It does not fail the traversal and
                        // does not move the relative origin.
                        if (element == null) {
                            break defined;
                        }

                        switch (command) {
                            case CMD_DRAW:
                                switch (element.type) {
                                    case 1:
                                        // Draw flat
                                        drawn = drawElement(drawX, drawY, element,
                                                            tempHeightHolder, true);

                                        ix = drawX;
                                        iy = drawY + tempHeightHolder[0];
                                        break;
                                    case 4:
                                        final ScrollArea node = (ScrollArea)element;

                                        if (!drawNode(drawX, drawY, node)) {
                                            drawn = false;
                                        }
                                        break;
                                    case 5:
                                        final ScrollBar glyphRun = (ScrollBar)element;

                                        if (!drawGlyphPacket(drawX, drawY,
                                                glyphRun.range, glyphRun)) {
                                            drawn = false;
                                        }
                                        break;
                                }
                                break;
                            case CMD_REMOVE:
                                switch (element.type) {
                                    case 7:
                                        final ReplaceableSegment swap = (ReplaceableSegment)element;

                                        // A replaced segment draws its replacement in its place,
                                        // and the relative origin then moves as for a flat
                                        // element. If the replacement is not stored yet, it is
                                        // requested and nothing is drawn. An unreplaced segment
                                        // requests its own slots.
                                        if (swap.replaced) {
                                            final int replaceId = swap.replaceId;
                                            final PacketBundle replacement = elementStore.getElement(replaceId);
                                            if (replacement == null) {
                                                elementStore.requestElement(replaceId);
                                            } else {
                                                // Replace with corresponding element
                                                drawElement(drawX, drawY, replacement,
                                                            tempHeightHolder, true);

                                                ix = drawX;
                                                iy = drawY + tempHeightHolder[0];
                                            }
                                        } else {
                                            elementStore.requestElement(swap.slots);
                                        }
                                        break;
                                }
                                break;
                        }

                        // Only draw commands can fail the traversal; remove commands never do.
                        if (command == CMD_DRAW && !drawn) {
                            drawnCorrectly = false;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (Exception e) {
                    throw e;
                }
            }

            if (drawnCorrectly) {
                success = true;
            }
        }

        return success;
    }

    public final synchronized boolean paint(ClipGraphics graphics_) throws BufferException {
        boolean success = true;

        Rectangle tempRect = null;

        try {
            if (scene != null) {
                // Check if the scene directly corresponds to the top geometry
                // manager (for calculating the click/hover regions)

                final GeometryManager manager
                        = packetSource.activeQueue();

                // Draw areas offset by element location (top-left)
                if (manager.isUnbounded()) {
                    // For unbounded managers, shapes are drawn only at the active element's
                    // position in the scene words. The pooled rectangle from computeBounds is
                    // returned in the finally block.
                    if (manager.isVisible()
                            && (activeElement != null)
                            && ((tempRect = computeBounds(activeElement,
                                                          scene.getWords())) != null)) {
                        success = drawShape(tempRect.x, tempRect.y,
                                            tempRect, manager, graphics_);
                    }
                } else {
                    // For bounded managers, shapes are drawn only when the scene is the manager's
                    // current segment. They are then drawn over the whole clip bounds.
                    if (scene.segmentId == manager.currentIndex()
                            && manager.isVisible()) {
                        success = drawShape(clipBounds.x,
                                            clipBounds.y,
                                            clipBounds,
                                            manager,
                                            graphics_);
                    }
                }

                success = true; // Signal pick-up regardless of actions
            }
        } catch (BufferException e) {
            throw e;
        } catch (OutOfMemoryError e) {
            throw e;
        } finally {
            CacheManager.setRectangle(tempRect);
        }

        return success;
    }

    private synchronized boolean drawNode(int offsetX, int offsetY,
                                          ScrollArea node) throws BufferException {
        boolean success = true;

        try {
            // The first node drawn while the layout has no segment becomes its segment, at this
            // node's origin.
            if (layoutState.hasNoSegment()) {
                layoutState.attach(offsetX, offsetY, node);
            }

            // Clip to the viewport
            pushClip(layoutState.getViewport());

            int totalHeight = 0;

            // This is true for nodes that grow with their content and do not wrap.
            final boolean isDynamic = node.unbounded && !node.wrapped;
            final int nodeX = offsetX;
            final int nodeY = offsetY;

            int ix = nodeX;
            int iy = nodeY;

            final int[] drawData = node.rowHeights;

            // Each command is { command, elementId, relative, offsetX, offsetY }
            for (int i = 0; i < drawData.length; i += 5) {
                boolean drawnCorrectly = false;

                // Draw element
                {
                    final int CMD_DRAW = 0;
                    final int RELATIVE = 1;

                    final int command = drawData[i];
                    final int elementId = drawData[i + 1];
                    final boolean isRelative = (drawData[i + 2] == RELATIVE);
                    final int offsetX_ = drawData[i + 3];
                    final int offsetY_ = drawData[i + 4];

                    defined: {
                        final PacketBundle element = elementStore.getElement(elementId);
                        if (element == null) {
                            break defined;
                        }

                        final int drawX;
                        final int drawY;
                        {
                            // Calculate current offset
                            if (isRelative) {
                                drawX = ix + offsetX_;
                                drawY = iy + offsetY_;
                            } else {
                                drawX = nodeX + offsetX_;
                                drawY = nodeY + offsetY_;
                            }
                        }

                        if (command == CMD_DRAW) {
                            if (element instanceof ScrollBar) {
                                // Calculate region size
                                final int portSize;
                                {
                                    final ScrollBar glyphRun = (ScrollBar)element;
                                    final ScrollArea node_ = node;
                                    // There is a scroll range only when the node wraps and has a
                                    // nonzero limit.
                                    final boolean hasScroll = !((node_.limit == 0) || !node_.wrapped);

                                    if (hasScroll) {
                                        // Scroll bar is set to proportional size of area vs content
                                        portSize = (int)(((float)(node_.pageSize * node_.pageSize))
                                                / node_.limit);
                                    } else {
                                        // Scroll bar is set to an arbitrary amount
                                        portSize = (int)(0.2 * node_.pageSize);
                                    }

                                    drawnCorrectly = drawGlyphPacket(drawX,
                                                                     drawY,
                                                                     portSize,
                                                                     glyphRun);
                                }
                            } else {
                                // Calculate offset based on parent's
                                final int fixedX = drawX + layoutState.getX();
                                final int fixedY = drawY + layoutState.getY();
                                final int[] tempHeightHolder = new int[1];

                                drawnCorrectly = drawElement(fixedX, fixedY,
                                                             element, tempHeightHolder,
                                                             false);

                                ix = drawX;
                                iy = drawY + tempHeightHolder[0];

                                // Update region using temp
                                totalHeight += tempHeightHolder[0];
                            }
                        }

                        // An element that was found but is hidden fails the node, and drawFrame
                        // can mark an element hidden. An element id that is not in the store is
                        // skipped without failing.
                        if (!drawnCorrectly || !element.visible) {
                            success = false;
                        }
                    }
                }
            }

            // Only a fully drawn, unbounded, non-wrapping node resizes the scroll space to the
            // summed element heights. Scroll bars add nothing to that sum.
            if (success && isDynamic) {
                // Update available scroll space
                layoutState.resize(totalHeight);
                view.clearScreen();
            }
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (BufferException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            // Unclip
            popClip();
        }

        return success;
    }

    /**
     * Draws a scroll bar clipped to its bounds: its first region,
     * followed by its glyphs.
     *
     * @param x The x-coordinate at which to draw the scroll bar.
     * @param y The y-coordinate at which to draw the scroll bar.
     * @param viewportSize The size passed on to the glyph drawing.
     * @param element The scroll bar with the PUP-encoded data.
     *
     * @return Whether the first region was drawn without error.
     */
    private synchronized boolean drawGlyphPacket(int x, int y,
                                                 int viewportSize,
                                                 ScrollBar element) {
        boolean success = true;

        // Calculate the bounds of the region about the offsets
        Rectangle bounds = null;

        try {
            bounds = CacheManager.getRectangle();
            bounds.setBounds(x, y, element.width, element.height);

            // Clip overlapping region
            pushClip(bounds);

            // A finished layout restarts at this scroll bar's position.
            if (layoutState.isFinished()) {
                layoutState.startAt(x, y, element);
            }

            // The first packet must decode to a rectangle packet, and only its first rectangle is
            // drawn here, offset by (x, y). The return value reflects that region only, not the
            // glyphs.
            final PUPRawPacket START_PACKET = element.getPackets()[0];
            final PUPRectanglePacket rectanglePacket
                    = (PUPRectanglePacket)START_PACKET.decodePayload();

            // Draw initial region
            final Rectangle START_REGION = rectanglePacket.rectangles[0];

            if (!drawRegion(START_REGION.x + x,
                    START_REGION.y + y,
                    START_REGION)) {
                success = false;
            }

            // The shared packet factory is reset after the start packet has been decoded and
            // before the glyphs are drawn.
            CacheManager.pupPacketFactory.reset();

            // Draw each glyph expression
            drawGlyphs(viewportSize, element);
        } catch (Exception e) {
            throw e;
        } finally {
            // Remove clip
            popClip();
            CacheManager.setRectangle(bounds);
        }

        return success;
    }

    private synchronized boolean drawElement(int drawX, int drawY,
                                             PacketBundle element,
                                             int[] prevHeight,
                                             boolean doClip) throws BufferException {
        boolean success = true;

        GlyphIndexMap indices = null;

        if (element.isSingle()) {
            // Capture glyph remapping
            final int elementOffset = element.getSlot();
            indices = elementStore.getGlyphMap(elementOffset);

            if (indices == null) {
                success = false;
            }
        }

        if (success) {
            final int elementHeight = element.height;

            // Report the element height unless a text record overrides it
            prevHeight[0] = elementHeight;

            // Clipping is skipped when the caller asks for none or the element has zero height.
            // The clip is the full view width by the element height, starting at the draw point.
            final boolean willDraw = (elementHeight != 0) && doClip;

            // Clip if necessary
            Rectangle clipRect = null;

            try {
                if (willDraw) {
                    clipRect = CacheManager.getRectangle();
                    clipRect.setBounds(drawX, drawY, view.getWidth(), elementHeight);
                    pushClip(clipRect);
                }

                final PUPGlyphAttributesPacket deltaCache = CacheManager.pupDeltaCache;
                final PUPRawPacket[] packets = element.getPackets();

                // Process received set of packets; the last packet decides the result
                for (int i = 0; i < packets.length; ++i) {
                    final PUPRawPacket packet = packets[i];

                    switch (packet.packetSubtype) {
                        case 1:
                            success = drawRectangles(drawX, drawY, packet);
                            break;
                        case 2:
                            success = drawGlyphRun(drawX, drawY, packet,
                                                   deltaCache, indices);
                            break;
                        case 3:
                            // Read style information into the shared attributes
                            final ByteBuf buf = CacheManager.getByteBuf();
                            try {
                                buf.setData(packet.getPayload());
                                deltaCache.packetType = buf.readBits(4);
                                deltaCache.packetSubtype = buf.readBits(3);
                                deltaCache.fontId = buf.readBits(-11);
                                deltaCache.colour = buf.readBits(-11);
                                deltaCache.style = buf.readBits(6);
                                deltaCache.bold = buf.readUnsignedBits(1) != 0;
                                // The three 3-bit fields are packed into size. A nonzero size
                                // later makes drawGlyphRun draw a recoloured copy of each glyph.
                                deltaCache.size = ClientUtils.packColour(buf.readUnsignedBits(3),
                                                                         buf.readUnsignedBits(3),
                                                                         buf.readUnsignedBits(3));
                                deltaCache.packetLength = 6;
                            } catch (BufferException e) {
                                // Error code -3 from the buffer is reported as -48 with this
                                // context. All other codes are rethrown unchanged.
                                if (e.getCode() == -3) {
                                    throw new BufferException(-48, "GlyphAttributesPacket.initialise");
                                }
                                throw e;
                            } catch (OutOfMemoryError e) {
                                throw e;
                            } finally {
                                CacheManager.setByteBuf(buf);
                            }
                            success = true;
                            break;
                        case 5:
                            PUPRawPacket pup = packet;
                            final int[] recordHeight = new int[1];
                            final PUPTextRecordPacket recordPacket = (PUPTextRecordPacket)pup.decodePayload();
                            success = drawFrame(drawX, drawY, element, recordHeight, recordPacket);

                            // Update y-offset using new height
                            final int DRAW_HEIGHT = recordHeight[0];
                            if (DRAW_HEIGHT != 0) {
                                // Add packet top-offset to record height
                                prevHeight[0] = recordPacket.startY + DRAW_HEIGHT;
                            }
                            break;
                        case 0:
                            // Image packets always count as success here, even when images were
                            // missing and have been requested.
                            drawEntries(drawX, drawY, packet);
                            success = true;
                            break;
                    }
                }
            } catch (Exception e) {
                throw e;
            } finally {
                if (willDraw) {
                    // Remove clip
                    popClip();
                    CacheManager.setRectangle(clipRect);
                }
            }
        }

        return success;
    }

    protected final void drawElementAt(PacketBundle element, int[] keys) throws BufferException {
        Rectangle tempRect = null;

        try {
            // Attempt to retrieve coordinates
            final int slot = ClientUtils.findSlot(element.slots, keys);

            if (slot != -1) {
                final int drawX = keys[slot + 2];
                final int drawY = keys[slot + 3];

                tempRect = CacheManager.getRectangle();
                tempRect.setBounds(drawX, drawY, element.width, element.height);

                // Draw the active element at these coordinates
                final int[] tempHeightHolder = new int[1]; // Ignored
                drawElement(drawX, drawY, activeElement, tempHeightHolder, true);
            }
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            CacheManager.setRectangle(tempRect);
        }
    }

    /**
     * Calculates the bounds of the given element from its position
     * in the given command list.
     *
     * @param element The element whose bounds are calculated.
     * @param keys A list of elements and offsets which identify them.
     *
     * @return The bounds, or null if the element is not in the list.
     */
    private static Rectangle computeBounds(PacketBundle element, int[] keys) throws BufferException {
        Rectangle tempRect = null;

        try {
            // Attempt to retrieve coordinates
            final int slot = ClientUtils.findSlot(element.slots, keys);

            if (slot == -1) {
                return tempRect;
            }

            // The coordinates are the third and fourth words from the slot that findSlot returns.
            final int drawX = keys[slot + 2];
            final int drawY = keys[slot + 3];

            // The rectangle comes from the CacheManager pool, and the caller must return it with
            // setRectangle.
            tempRect = CacheManager.getRectangle();
            tempRect.setBounds(drawX, drawY, element.width, element.height);
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (BufferException e) {
            throw e;
        }

        return tempRect;
    }

    /**
     * Draws a PUP-encoded sequence of glyphs at the given
     * position.
     *
     * @param packet The packet with the PUP-encoded data.
     * @param deltaCache The current glyph attributes, holding the draw offsets
     * that are advanced after each run.
     * @param indices A list of indices mapping single-byte glyph codes to
     * glyph identifiers.
     *
     * @return Whether the PUP-encoded sequence of glyphs was drawn
     * in its entirety and without error.
     */
    private synchronized boolean drawGlyphRun(int x, int y,
                                              PUPRawPacket packet,
                                              PUPGlyphAttributesPacket deltaCache,
                                              GlyphIndexMap indices) throws BufferException {
        boolean success = true;

        if (indices == null) {
            return false;
        }
        if (deltaCache == null) {
            return false;
        }

        PUPGlyphSeqPacket glyphExpression = null;
        Glyph recolouredGlyph;

        try {
            glyphExpression = (PUPGlyphSeqPacket)packet.decodePayload();

            // Add offsets to position
            final int offsetX = deltaCache.fontId + x;
            final int offsetY = deltaCache.colour + y;

            // Advance the shared offsets for the next run
            final int bodyStyle = deltaCache.style;

            if (deltaCache.bold) {
                deltaCache.colour += bodyStyle;
            } else {
                deltaCache.fontId += bodyStyle;
            }

            // Horizontal offset of the next glyph
            int penOffsetX = 0;

            final byte[] buffer = glyphExpression.data.bytes;

            for (int i = 0, k = 0; i < glyphExpression.count; i++, k++) {

                boolean drawnCorrectly = false;
                // This is cleared on every iteration so the finally block returns only the copy
                // made for this glyph to the pool, never the previous glyph's copy.
                recolouredGlyph = null;

                try {
                    int index = 0;

                    int firstByte = buffer[k] & 0xFF;

                    // After the & 0xFF mask, 0xFF marks an escape: the next two bytes form a
                    // big-endian glyph index, and k moves past both. For example, the bytes FF 01
                    // 02 give index 258 and use three bytes of the buffer, while any other byte
                    // uses one.
                    if (firstByte == 0xFF || firstByte == -1) {
                        // Escaped two-byte big-endian glyph index
                        index = ((buffer[++k] << 8) & 0xFF00)
                                | (buffer[++k] & 0xFF);
                    } else {
                        index = firstByte;
                        // Map single-byte code through the index table
                        if(index < indices.values.length) {
                            index = indices.values[index];
                        } else {
                            index = 0;
                        }
                    }

                    // Fetch glyph requested
                    final int glyphIndex = index;
                    Glyph glyph = CacheTable.getGlyph(glyphIndex);
                    if (glyph == null) {
                        elementStore.requestGlyph(glyphIndex);
                    }

                    // Use a copy of the glyph with alternate colour
                    final int fontSize = deltaCache.size;

                    if ((fontSize != 0) && (glyph != null)) {
                        glyph = recolouredGlyph = CacheTable.cacheGlyph(glyph,
                                                                fontSize);
                    }

                    if (glyph != null) {
                        // Increment offset by glyph's kerning
                        penOffsetX += glyphExpression.getSign(i);

                        // Draw data
                        final int adjacentX = offsetX + penOffsetX + glyph.left;
                        final int adjacentY = offsetY + glyph.top;
                        drawSequence(glyph.pixels.getData(), 0, glyph.width, adjacentX, adjacentY,
                                     glyph.width, glyph.height, true);

                        // Advance offset by glyph's advance
                        penOffsetX += glyph.getHandle();

                        drawnCorrectly = true;
                    }
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (BufferException e) {
                    throw e;
                } finally {
                    if (recolouredGlyph != null) {
                        CacheManager.setGlyph(recolouredGlyph);
                    }
                }

                if (!drawnCorrectly) {
                    success = false;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (glyphExpression != null) {
                CacheManager.setPupGlyphSeqPacket(glyphExpression);
            }
        }

        return success;
    }

    /**
     * Draws the text frames of a record one below the other,
     * at the given position.
     *
     * @param element The record element; its visibility is set to the result.
     * @param drawHeightHolder An array of length >= 1 into which the total height
     * drawn is stored.
     * @param recordPacket The record with the frame identifiers to draw.
     *
     * @return Whether every frame of the record was drawn
     * without error.
     */
    private synchronized boolean drawFrame(int x, int y,
                                           PacketBundle element,
                                           int[] drawHeightHolder,
                                           PUPTextRecordPacket recordPacket) {
        boolean success = true;

        try {
            // Frames stack downwards from the record's start offset, and all of them share the
            // same x.
            final int initialX = x + recordPacket.startX;
            int drawX = initialX;
            int drawY = y + recordPacket.startY;

            // Offset by previous total height
            int totalHeight = 0;

            // Draw each frame in record
            for (int i = 0; i < recordPacket.characterCount; ++i) {
                boolean drawnCorrectly = false;

                final int drawLength;
                final int recordIndex = recordPacket.characters[i];
                final PUPMessagePacket messagePacket = canvas.getMessage(recordIndex);
                if (messagePacket == null) {
                    // Reserve space for the missing frame
                    drawLength = 10;
                    drawY += drawLength;
                    totalHeight += drawLength;
                } else {
                    final int[] messageHeightHolder = new int[1];

                    drawnCorrectly = drawPacket(drawX, drawY,
                                                recordPacket,
                                                messagePacket,
                                                messageHeightHolder);

                    // Increase y-offsets by height drawn
                    drawY += messageHeightHolder[0];

                    // Add to running record height total
                    totalHeight += messageHeightHolder[0];
                }

                if (!drawnCorrectly) {
                    success = false;
                }
            }

            // The element's visibility is set to the record result. drawNode counts a hidden
            // element as a failure.
            element.visible = success;
            drawHeightHolder[0] = totalHeight;
        } catch (Exception e) {
            throw e;
        }

        return success;
    }

    /**
     * Draws a collection of images using indices that index
     * the image cache.
     *
     * @param x X-coordinate at which to draw the images.
     * @param y Y-coordinate at which to draw the images.
     * @param packet Indexed image packet to draw.
     *
     * @return Whether every image was found and drawn.
     */
    private synchronized boolean drawEntries(int x, int y,
                                                   PUPRawPacket packet) {
        boolean success = true;

        final int baseWidth;
        final int baseHeight;

        try {
            final PUPImageIndexPacket sequence = (PUPImageIndexPacket)packet.decodePayload();
            baseWidth = sequence.width;
            baseHeight = sequence.height;

            // Initialise draw offset to anchor point
            int drawX = baseWidth + x;
            int drawY = baseHeight + y;

            for (int i = 0, k = 0; i < sequence.count; ++i, ++k) {
                boolean drawnCorrectly = false;

                // Each image entry takes three bytes, and the first of them is skipped. The header
                // ++k and the two inner ++k mean iteration 0 reads data[1] and data[2], and
                // iteration 1 reads data[4] and data[5]. The id is big-endian, so 0x01 0x2C gives
                // 300.
                final int entryId = (sequence.data[++k] << 8) & 0xFF00
                        | (sequence.data[++k] & 0xFF);
                final CachedImage entry = loadEntry(entryId);

                if (entry == null) {
                    final boolean orderedX;

                    // Draw a placeholder and update horizontal or vertical draw offset
                    drawAt(drawX, drawY);
                    orderedX = sequence.hasSigns;

                    if (orderedX) {
                        // A missing image advances by this renderer's own offsetX and offsetY
                        // fields, not by a size from the packet. This keeps the layout moving so
                        // the following images do not overlap the placeholder.
                        drawX += offsetX;
                    } else {
                        drawY += offsetY;
                    }

                    // Request the missing image
                    elementStore.requestImage(entryId);
                } else {
                    drawEntry(entry, drawX, drawY);
                    drawnCorrectly = true;

                    // Update horizontal or vertical draw offset
                    final boolean orderedX = sequence.hasSigns;

                    if (orderedX) {
                        drawX += entry.columns;
                    } else {
                        drawY += entry.rows;
                    }
                }

                if (!drawnCorrectly) {
                    success = false;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            PUPImageIndexPacket state = CacheManager.pupStateHolder;
            state.data = null;
        }

        return success;
    }

    /**
     * Draws all regions supplied in the given
     * rectangular region set.
     *
     * @param x X-coordinate at which to draw the regions.
     * @param y Y-coordinate at which to draw the regions.
     * @param packet Rectangle packet to draw.
     *
     * @return Whether every region was drawn without error.
     */
    private synchronized boolean drawRectangles(int x, int y,
                                                      PUPRawPacket packet) {
        boolean success = true;

        try {
            final PUPRectanglePacket rectanglePacket = (PUPRectanglePacket)packet.decodePayload();

            final int length = rectanglePacket.rectangles.length;

            // Draw each region
            for (int i = 0; i < length; ++i) {
                final Rectangle REGION = rectanglePacket.rectangles[i];
                final boolean drawnCorrectly
                        = drawRegion(REGION.x + x,
                                     REGION.y + y,
                                     REGION);

                if (!drawnCorrectly) {
                    success = false;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            CacheManager.pupPacketFactory.reset();
        }

        return success;
    }

    private static void drawLine(int drawX1, int drawY1,
                                 int drawX2, int drawY2,
                                 ClipGraphics graphics) {
        graphics.drawLine(drawX1, drawY1, drawX2, drawY2);
    }

    private synchronized boolean drawPolyline(int drawX1, int drawY1,
                                              int drawX2, int drawY2,
                                              int lineWidth,
                                              ClipGraphics graphics) {
        drawLine(drawX1, drawY1, drawX2, drawY2, graphics);

        // Thicken the line with offset copies
        if (lineWidth > 1) {
            if (drawX1 == drawX2) { // vertical
                if (drawY1 > drawY2) {
                    for (int i = 1; i <= lineWidth; ++i) {
                        drawLine(drawX1 + i, drawY1,
                                 drawX2 + i, drawY2,
                                 graphics);
                    }
                } else {
                    for (int i = 1; i <= lineWidth; ++i) {
                        drawLine(drawX1 - i, drawY1,
                                 drawX2 - i, drawY2,
                                 graphics);
                    }
                }
            } else { // horizontal
                if (drawX1 > drawX2) {
                    for (int i = 1; i <= lineWidth; ++i) {
                        drawLine(drawX1, drawY1 - i,
                                 drawX2, drawY2 - i,
                                 graphics);
                    }
                } else {
                    for (int i = 1; i <= lineWidth; ++i) {
                        drawLine(drawX1, drawY1 + i,
                                 drawX2, drawY2 + i,
                                 graphics);
                    }
                }
            }
        }

        return true;
    }

    private synchronized void fillArea(int x, int y,
                                       Area area,
                                       ClipGraphics graphics) {
        // Backup clip
        Rectangle clipBackup = null;

        try {
            int drawX = 0, drawY = 0;
            clipBackup = CacheManager.getRectangle();
            clipBackup.setBounds(graphics.getClipX(),
                                 graphics.getClipY(),
                                 graphics.getClipWidth(),
                                 graphics.getClipHeight());

            // Clip region (with a 1px border)
            final Rectangle BOUNDS = area.getBounds();
            // The area is clipped to its bounds plus one pixel on each side. For example, bounds
            // (5, 5, 10, 10) at x = y = 0 clip to (4, 4, 12, 12).
            graphics.setClip(x + BOUNDS.x - 1, y + BOUNDS.y - 1,
                        BOUNDS.width + 2, BOUNDS.height + 2);

            final int[] xs = area.xs;
            final int[] ys = area.ys;
            // The point count is taken from xs, so ys must be at least as long. An empty area
            // throws at xs[0], and the exception is swallowed below.
            final int length = area.xs.length;

            // Initialise offsets to position
            final int initialX = x + xs[0];
            final int initialY = y + ys[0];
            int penX = initialX, penY = initialY;

            graphics.setColor(area.startY);

            // Draw successive polylines of the outline
            // (beginning at the 2nd coordinate)
            for (int i = 0; i < length; ++i) {
                if (i == 0) {
                    drawX = penX;
                    drawY = penY;
                } else {
                    final int currentX = x + xs[i];
                    final int currentY = y + ys[i];

                    drawPolyline(currentX, currentY,
                                 drawX, drawY, area.lineWidth,
                                 graphics);

                    drawX = currentX;
                    drawY = currentY;
                }
            }

            // Close the outline
            drawPolyline(initialX, initialY,
                         drawX, drawY, area.lineWidth,
                         graphics);

            // Restore clip
            graphics.setClip(clipBackup.x, clipBackup.y,
                             clipBackup.width, clipBackup.height);
        } catch (Exception e) {
            // Swallow
        } finally {
            if (clipBackup != null) {
                CacheManager.setRectangle(clipBackup);
            }
        }
    }

    private synchronized boolean drawShape(int offsetX,
                                           int offsetY,
                                           Rectangle intersection,
                                           GeometryManager manager,
                                           ClipGraphics graphics) {
        // Set clip region
        graphics.setClip(intersection.x, intersection.y, intersection.width,
                                                         intersection.height);

        // Attempt to retrieve click area
        final Area clickArea = manager.getCurrentArea();

        if (clickArea != null) {
            // Outline area using its colour
            final int previousColour = graphics.getColor();
            graphics.setColor(clickArea.startY);
            fillArea(offsetX, offsetY, clickArea, graphics);
            graphics.setColor(previousColour);
        }

        // Attempt to retrieve hover area
        final Area hoverArea = manager.getHoverArea();

        if (hoverArea != null) {
            // Outline area using its colour
            final int previousColour = graphics.getColor();
            graphics.setColor(hoverArea.startY);
            fillArea(offsetX, offsetY, hoverArea, graphics);
            graphics.setColor(previousColour);
        }

        return true;
    }

    private synchronized CachedImage loadEntry(int entryId) {
        CachedImage resultEntry = null;

        try {
            boolean cached = false;

            if ((resultEntry = findEntry(entryId)) != null) {
                cached = true;
            }

            if (resultEntry == null) {
                resultEntry = canvas.getData(entryId);
            }

            if (resultEntry != null) {
                // An undecoded mode-zero entry is handed back to the canvas instead of the ring,
                // so it is looked up through the canvas again on the next call. Entries found in
                // the ring are not cached a second time.
                if (resultEntry.isModeZero() && !resultEntry.isDecoded()) {
                    canvas.attachData(entryId, resultEntry);
                } else if (!cached) {
                    cacheEntry(resultEntry);
                }
            }
        } catch (BufferException e) {
        }

        return resultEntry;
    }

    /**
     * Commits the specified set of entries to the
     * cache.
     *
     * @param entries_ A list of image entries.
     */
    public final synchronized void addEntries(CachedImage[] entries_) {
        for (int i = 0; i < entries_.length; ++i) {
            cacheEntry(entries_[i]);
        }
    }

    /**
     * Appends the specified entry to the ring buffer, using
     * the next available slot.
     *
     * @param entry The entry to append to the ring buffer.
     */
    private synchronized void cacheEntry(CachedImage entry) {
        // Skip entries that are already cached
        if (indexOf(entry.width) == -1) {
            // ringIndex starts at -1, so the first entry goes into slot 0. Once the ring is full
            // the oldest slot is overwritten: with 4 slots, the fifth entry replaces slot 0.
            // entries.length must be nonzero, or the modulo throws ArithmeticException.
            ringIndex = (++ringIndex) % entries.length; // Overwrite oldest entries first
            entries[ringIndex] = entry;
        }
    }

    /**
     * Retrieves the entry corresponding to the specified
     * identifier.
     *
     * @param entryId The identifier corresponding to
     * the entry that should be found.
     *
     * @return The entry corresponding to the identifier,
     * or null if it was not found.
     */
    private synchronized CachedImage findEntry(int entryId) {
        CachedImage entry = null;
        final int index;

        if ((index = indexOf(entryId)) != -1) {
            entry = entries[index];
        }

        return entry;
    }

    /**
     * Retrieves the index, if any, corresponding to the
     * specified identifier.
     *
     * @param id The identifier corresponding to
     * the entry that should be found.
     *
     * @return The index corresponding to the identifier,
     * or -1 if no such index exists.
     */
    private synchronized int indexOf(int id) {
        int index = -1;
        CachedImage entry;

        for (int i = 0; i < entries.length; ++i) {
            if (((entry=entries[i]) != null)
                    && (entry.width == id)) {
                index = i;
                break;
            }
        }

        return index;
    }
}
