/*
 * Draws the current CacheIndex command list. renderAll walks the commands in five-int records,
 * looks each object up in the ResourceCacheManager and passes it by type to drawSpriteAt,
 * drawOverlay or drawFrame. Those split objects into packets for drawTiles, drawRegions,
 * drawTextPacket and drawGroup, and subclasses do the drawing itself through the abstract
 * primitives. Each step returns whether everything it needed was available, and these flags are
 * combined upward so renderAll knows whether the frame came fully from cache. Most methods
 * synchronize on the renderer, so state, sprite and the entry ring are shared under one lock.
 */
package net.belralia.client;

import net.belralia.client.caching.GlobalCache;
import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.client.comms.protocol.pup.PupDataPacket;
import net.belralia.client.comms.protocol.pup.PupHeader;
import net.belralia.client.comms.protocol.pup.PupListPacket;
import net.belralia.client.comms.protocol.pup.PupRecord;
import net.belralia.client.comms.protocol.pup.PupRegionPacket;
import net.belralia.client.comms.protocol.pup.PupTextState;
import net.belralia.shared.ClientException;

// Base renderer - keeps a small entry cache, tracks render state and dispatches to the drawing
// primitives implemented by subclasses.
public abstract class AbstractRenderer {
    /**
     * Supplies items, list headers and the queues passed to drawRegionWith, and receives
     * resetStore after the first fully cached frame.
     */
    private net.belralia.client.ClientController gameClient;
    private net.belralia.client.ResourceCacheManager cache;
    private ScreenView view;

    /**
     * Command list being rendered; while null, renderAll draws nothing.
     */
    protected CacheIndex state;

    protected ItemPool pool;

    /**
     * Viewport rectangle; its x and y are the origin for commands that are not relative.
     */
    private Rectangle clipRect;

    /**
     * Dereferenced without a null check by the scroll methods, drawFrame and drawOverlay, so it
     * must be set before any of them runs.
     */
    protected ScrollableView ticker;
    /**
     * Index of the most recently written ring slot; -1 makes the first addEntry write slot 0.
     */
    private int nextSlot = -1;
    /**
     * Ring of tile entries that were unresolved or stale when loaded; once full, new entries
     * overwrite the oldest in insertion order.
     */
    private CacheEntry[] entries;
    /**
     * Becomes true after the first frame drawn entirely from cache, so resetStore runs once; reset
     * does not clear it.
     */
    private boolean dirty;
    /**
     * Sprite drawn by drawSprite at the position found for the key it is given.
     */
    protected CachedPacket sprite;

    /**
     * Advance used by drawTiles for a placeholder when a tile entry cannot be loaded.
     */
    protected int defaultWidth;
    protected int defaultHeight;

    public AbstractRenderer(ClientController gameClient, ResourceCacheManager cache, ScreenView view) {
        this.gameClient = gameClient;
        this.cache = cache;
        this.view = view;

        pool = new ItemPool(10);
        // The ring size is fixed here from the config and never changes.
        entries = new CacheEntry[net.belralia.client.ClientConfig.chatLimit];

        int width = view.getWidth();
        int height = view.getHeight();

        clipRect = new Rectangle();
        // The clip starts at the origin and covers the whole view.
        clipRect.set(0, 0, width, height);

        dirty = false;
    }

    // Clear state and resources
    protected final synchronized void reset() {
        // Emptying the ring and rewinding nextSlot means the next addEntry writes slot 0 again.
        CacheArrays.clearAll(entries);
        nextSlot = -1;

        state = null;
        sprite = null;
        pool.clear();
    }

    /**
     * Only the size changes; the origin stays at 0,0.
     */
    public final void setSize(int width, int height) {
        clipRect.set(0, 0, width, height);
    }

    // Set state to render
    public final synchronized void setState(CacheIndex newState) {
        // The old state is painted before the swap, so the last frame of the previous state is
        // drawn.
        paint();
        state = newState;
        System.gc();
    }

    public final synchronized void setSprite(CachedPacket sprite) {
        this.sprite = sprite;
    }

    public final synchronized void clearSprite() {
        sprite = null;
    }

    public final void scrollTickerUp() {
        if (ticker.isVisible()) {
            for (int n = 0; n <= 0; n++) {
                boolean scrolled;
                // view.start() is called only when the ticker actually moved.
                if (scrolled = ticker.scrollUp()) {
                    view.start();
                }
            }
        }
    }

    public final void scrollTickerDown() {
        if (ticker.isVisible()) {
            for (int n = 0; n <= 0; n++) {
                boolean scrolled;
                if (scrolled = ticker.scrollDown()) {
                    view.start();
                }
            }
        }
    }

    // Paint entry point implemented by subclasses
    public abstract void paint();

    // Drawing primitives - implemented by subclasses
    protected abstract boolean drawClipped(int x, int y, Rectangle clip);

    protected abstract void drawPlaceholder(int x, int y);

    protected abstract void drawEntry(CacheEntry entry, int x, int y);

    protected abstract void drawPixels(int[] pixels, int scanStart, int scanWidth,
                                       int x, int y, int width, int height, boolean clear);

    protected abstract boolean drawElement(int x, int y, PupListPacket packet,
                                           PupHeader header, int[] heightOut);

    protected abstract void drawEffect(int opacity, Effect effect);

    protected abstract boolean drawRegionWith(int x, int y, Rectangle clip, AreaController queue);

    protected abstract void applyClip(Rectangle clip);

    protected abstract void releaseFrame();

    protected abstract void paintRect(Rectangle clip);

    // Main render loop - iterate commands and draw cached items
    protected final synchronized void renderAll() {
        // Each command record is [command, objectId, relative, offsetX, offsetY], so the array
        // length must be a multiple of five.
        if (state != null) {
            Rectangle clip = clipRect;

            paintRect(clip);

            int[] commands = state.getCommands();

            int baseX = clip.x;
            int baseY = clip.y;

            int runX = 0;
            int runY = 0;

            boolean allCached = true;

            int[] tempHeight = new int[1];

            for (int i = 0; i < commands.length; i += 5) {
                boolean drawn = true;

                try {
                    int command = commands[i];
                    int objectId = commands[i + 1];
                    int relative = commands[i + 2];
                    int offsetX = commands[i + 3];
                    int offsetY = commands[i + 4];

                    int drawX;
                    int drawY;

                    // Example: with the clip at (0,0), an absolute command at (10,20) draws a
                    // sprite 30 high and moves the run to (10,50); a following relative command at
                    // (0,5) then draws at (10,55).
                    if (relative == 1) {
                        drawX = runX + offsetX;
                        drawY = runY + offsetY;
                    } else {
                        drawX = baseX + offsetX;
                        drawY = baseY + offsetY;
                    }

                    CachedPacket obj;

                    // Objects missing from the page cache are skipped and do not clear allCached.
                    if ((obj = cache.getPage(objectId)) == null) {
                        continue;
                    }

                    // Command 0 draws the object itself: types 1 and 2 as sprites that move the
                    // run position, 5 as an overlay, 4 as an indexed frame; other types draw
                    // nothing and count as drawn.
                    switch (command) {
                        case 0: {
                            switch (obj.type) {
                                case 1:
                                case 2: {
                                    drawn = drawSpriteAt(drawX, drawY, obj, tempHeight, true);

                                    runX = drawX;
                                    runY = drawY + tempHeight[0];

                                    break;
                                }

                                case 5: {
                                    Effect effect = (Effect) obj;

                                    if (!(drawn = drawOverlay(drawX, drawY, effect.opacity, effect))) {
                                        drawn = false;
                                    }

                                    break;
                                }

                                case 4: {
                                    PupIndexedEntry indexed = (PupIndexedEntry) obj;

                                    if (!(drawn = drawFrame(drawX, drawY, indexed))) {
                                        drawn = false;
                                    }

                                    break;
                                }
                            }

                            break;
                        }

                        // Command 2 follows a type-7 page reference: the target page is drawn if
                        // cached, otherwise a fetch is requested.
                        case 2: {
                            switch (obj.type) {
                                case 7: {
                                    PageReference region = (PageReference) obj;

                                    int pageId = region.pageId;

                                    CachedPacket child;

                                    if ((child = cache.getPage(pageId)) != null) {
                                        drawSpriteAt(drawX, drawY, child, tempHeight, true);

                                        runX = drawX;
                                        runY = drawY + tempHeight[0];
                                    } else {
                                        cache.fetchPage(pageId);
                                    }

                                    break;
                                }
                            }

                            break;
                        }
                    }

                    // Only command 0 decides allCached, so a pending fetch from command 2 still
                    // lets the frame count as cached.
                    if ((command == 0) && !drawn) {
                        allCached = false;
                    }
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (Exception e) {
                    throw e;
                }
            }

            // The region goes on top of all commands at the clip origin, using the outgoing queue.
            if (state.hasRegion()) {
                AreaController queue = gameClient.getOutgoingQueue();

                drawRegionWith(clipRect.x, clipRect.y, clipRect, queue);
            }

            // dirty ensures resetStore runs only for the first fully cached frame.
            if (allCached && !dirty) {
                dirty = true;

                gameClient.resetStore();
            }
        }
    }

    /**
     * Lays out an indexed frame from its five-int records: type, object id, relative flag and two
     * values used as x and y offsets. Type-0 effects get an overlay with a computed opacity; other
     * objects are drawn as sprites shifted by the ticker scroll, and the running position moves
     * down by each sprite's height. Uncached objects are skipped without clearing the result; an
     * object that fails to draw or is not complete makes it false.
     */
    private synchronized boolean drawFrame(int x, int y, PupIndexedEntry frame) {
        boolean allRendered = true;

        int[] piece;

        boolean pending;
        boolean drawn;

        int offsetX;
        int offsetY;

        int totalHeight = 0;
        int objId;

        try {
            // The ticker takes this frame's position only while it is detached.
            if (ticker.isDetached()) {
                ticker.setFrame(x, y, frame);
            }

            // Every clip applied here is released by releaseFrame in the finally block, even on
            // failure.
            applyClip(ticker.getClipRect());

            // Read before drawing: only a finished, not yet flushed frame gets its ticker length
            // set once all of it has rendered.
            pending = frame.finished && !frame.flushed;

            offsetX = x;
            offsetY = y;

            int[] entries = frame.offsets;

            for (int i = 0; i < entries.length; i += 5) {
                drawn = false;

                int type = entries[i];

                objId = entries[i + 1];

                int relative = entries[i + 2];

                int antiAlias = entries[i + 3];
                int fontSize = entries[i + 4];

                CachedPacket obj;

                if ((obj = cache.getPage(objId)) != null) {
                    int frameX;
                    int frameY;

                    if (relative == 1) {
                        frameX = offsetX + antiAlias;
                        frameY = offsetY + fontSize;
                    } else {
                        frameX = x + antiAlias;
                        frameY = y + fontSize;
                    }

                    switch (type) {
                        case 0: {
                            if (obj instanceof Effect) {
                                Effect effect = (Effect) obj;

                                // Example: flushed with size 20 and limit 50 gives 400/50 = 8;
                                // otherwise 0.2 * 20 = 4. A zero limit always takes the second
                                // form, so it never divides by zero.
                                int opacity = ((frame.limit != 0) && frame.flushed)
                                        ? (int) ((frame.size * frame.size) / (float) frame.limit)
                                        : (int) (0.2 * frame.size);

                                if (!(drawn = drawOverlay(frameX, frameY, opacity, effect))) {
                                    drawn = false;
                                }
                            } else {
                                // The scroll offset applies to drawing only, not to the running position
                                int scrolledX = frameX + ticker.getScrollX();
                                int scrolledY = frameY + ticker.getScrollY();

                                piece = new int[1];

                                if (!(drawn = drawSpriteAt(scrolledX, scrolledY, obj, piece, false))) {
                                    drawn = false;
                                }

                                offsetX = frameX;
                                offsetY = frameY + piece[0];

                                // The sum of sprite heights becomes the ticker length when the
                                // frame is complete.
                                totalHeight += piece[0];
                            }

                            break;
                        }
                    }

                    // complete is written by drawGroup, so a list sprite with missing headers
                    // keeps the frame incomplete.
                    if (!(drawn) || !(obj.complete)) {
                        allRendered = false;
                    }
                }
            }

            if (allRendered && pending) {
                ticker.setLength(totalHeight);

                view.start();
            }
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (ClientException a_) {
            throw a_;
        } catch (Exception e) {
            throw e;
        } finally {
            releaseFrame();
        }

        return (allRendered);
    }

    /**
     * Clips to the effect's bounds at x,y, attaches the effect to the ticker if the ticker was
     * reset, draws the first rectangle of the first packet's region body offset by x,y, then
     * applies the effect. The first packet body must be a PupRegionPacket with at least one
     * rectangle. Only the clipped draw decides the result; drawEffect does not.
     */
    private synchronized boolean drawOverlay(int x, int y, int opacity, Effect effect) {
        boolean allDrawn = true;

        Rectangle frame = null;

        try {
            frame = ObjectPools.obtainRectangle();
            frame.set(x, y, effect.width, effect.height);

            applyClip(frame);

            if (ticker.isReset()) {
                ticker.attach(x, y, effect);
            }

            PUPRawPacket obj = effect.getPackets()[0];

            PupRegionPacket region = (PupRegionPacket) obj.getBody();

            Rectangle rect = region.rects[0];

            if (!drawClipped(rect.x + x, rect.y + y, rect)) {
                allDrawn = false;
            }

            // Cleared after the region body has been drawn, as drawRegions also does.
            ObjectPools.pupFactory.clear();

            drawEffect(opacity, effect);
        } catch (Exception e) {
            throw e;
        } finally {
            releaseFrame();

            ObjectPools.releaseRectangle(frame);
        }

        return (allDrawn);
    }

    /**
     * A sprite that references a palette needs it from getPup; if it is missing, nothing is drawn
     * and heightOut is left unchanged. Otherwise heightOut starts as the sprite height, and
     * packets go by type: 0 tiles, 1 regions, 2 text, 3 text state, 5 list group.
     */
    private synchronized boolean drawSpriteAt(int x, int y, CachedPacket sprite, int[] heightOut, boolean setClip) {
        boolean allRendered = true;

        PupRecord palette = null;

        try {
            if (sprite.hasReference()) {
                int refId = sprite.getReference();

                if ((palette = cache.getPup(refId)) == null) {
                    allRendered = false;
                }
            }

            if (allRendered) {
                heightOut[0] = sprite.height;

                int frameH = sprite.height;

                // With setClip and a nonzero height, drawing is limited to a band of the full view
                // width and the sprite's height starting at x,y.
                boolean scoped = (frameH != 0) && setClip;

                Rectangle previous = null;

                try {
                    if (scoped) {
                        previous = ObjectPools.obtainRectangle();

                        previous.set(x, y, view.getWidth(), frameH);

                        applyClip(previous);
                    }

                    PupTextState state = null;

                    PUPRawPacket[] elements = sprite.getPackets();

                    for (int i = 0; i < elements.length; i++) {
                        PUPRawPacket packet;

                        switch ((packet = elements[i]).type) {
                            case 0: {
                                allRendered = drawTiles(x, y, packet);

                                break;
                            }

                            case 1: {
                                allRendered = drawRegions(x, y, packet);

                                break;
                            }

                            case 2: {
                                allRendered =
                                        drawTextPacket(x, y, packet, state, palette);

                                break;
                            }

                            // The state applies to later type-2 packets; a type-2 packet seen
                            // before any type-3 packet gets null and returns false.
                            case 3: {
                                state = (PupTextState) packet.getBody();

                                allRendered = true;

                                break;
                            }

                            case 5: {
                                int[] layoutHeight = new int[1];

                                PupListPacket list = (PupListPacket) packet.getBody();

                                allRendered =
                                        drawGroup(x, y, sprite, layoutHeight, list);

                                // A laid-out list replaces the reported height: offsetY 4 with
                                // three rows 12 high gives 4 + 36 = 40.
                                if (layoutHeight[0] != 0) {
                                    heightOut[0] = (list.offsetY + layoutHeight[0]);
                                }

                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    throw e;
                } finally {
                    // The release happens only when a clip was applied, so applyClip and
                    // releaseFrame stay paired.
                    if (scoped) {
                        releaseFrame();

                        ObjectPools.releaseRectangle(previous);
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return (allRendered);
    }

    /**
     * Looks up sprite.key in obj and reads the x and y stored two and three ints after the match.
     * The key and size come from the argument, but the sprite drawn is the field set by setSprite.
     * The incoming queue is used when that sprite needs a region. Nothing is drawn if the key is
     * not found.
     */
    protected final void drawSprite(CachedPacket sprite, int[] obj) {
        Rectangle frame = null;

        try {
            int slot;

            if ((slot = CacheArrays.indexOf(sprite.key, obj)) != -1) {
                int x = obj[slot + 2];
                int y = obj[slot + 3];

                frame = ObjectPools.obtainRectangle();

                frame.set(x, y, sprite.width, sprite.height);

                int[] height = new int[1];

                drawSpriteAt(x, y, this.sprite, height, true);

                if (this.sprite.needsRegion()) {
                    AreaController queue = gameClient.getIncomingQueue();

                    drawRegionWith(x, y, frame, queue);
                }
            }
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            ObjectPools.releaseRectangle(frame);
        }
    }

    /**
     * Draws one text run, starting at the text state's offset, using glyphs chosen through the
     * palette. Returns false without drawing if the palette or state is null, and also when any
     * glyph is not in GlobalCache.
     */
    private synchronized boolean drawTextPacket(int x, int y, PUPRawPacket packet,
                                                PupTextState state, PupRecord palette) {
        boolean drawn = true;

        int pointer = 0;

        Glyph glyph;

        if (palette == null) {
            return false;
        }

        if (state == null) {
            return false;
        }

        PUPTxtSeqPacket seq = null;

        try {
            seq = (PUPTxtSeqPacket) packet.getBody();

            int drawX = x + state.offsetX;
            int drawY = y + state.offsetY;

            if (state.vertical) {
                // Moving the shared state along one axis makes the next text packet using this
                // state start one step further.
                state.offsetY += state.step;
            } else {
                state.offsetX += state.step;
            }

            byte[] data = seq.buffer.data;

            for (int i = 0, pos = 0; i < seq.glyphCount; i++, pos++) {
                glyph = null;

                boolean found = false;

                try {
                    // i counts glyphs and pos counts bytes; a glyph is one palette index byte, or
                    // the escape byte 0xFF plus a two-byte big-endian id.
                    int glyphIndex = data[pos] & 0xFF;

                    int glyphObjectId = 0;

                    if ((glyphIndex == 0xFF) || (glyphIndex == 0xFFFFFFFF)) {
                        // Example: bytes FF 01 2C give glyph id 0x012C = 300 and use three bytes;
                        // an index past the palette's end gives id 0.
                        glyphObjectId = ((data[++pos] << 8) & 0xFF00) | (data[++pos] & 0xFF);
                    } else if (glyphIndex < palette.glyphIds.length) {
                        glyphObjectId = palette.glyphIds[glyphIndex];
                    }

                    Glyph material;

                    if ((material = GlobalCache.getGlyph(glyphObjectId)) == null) {
                        // A glyph missing from the cache is handed to releaseObject and counts as
                        // not drawn.
                        cache.releaseObject(glyphObjectId);
                    }

                    if ((state.glyphMode != 0) && (material != null)) {
                        // The variant made for glyphMode is returned to the pool in the finally
                        // block after drawing.
                        material = glyph = GlobalCache.putGlyph(material, state.glyphMode);
                    }

                    if (material != null) {
                        // The pen moves by the sequence's advance for this glyph before drawing
                        // and by the glyph's own advance after it.
                        pointer += seq.getAdvance(i);

                        drawPixels(material.bitmap.getData(), 0, material.width,
                                drawX + pointer + material.offsetX, drawY + material.offsetY,
                                material.width, material.height, true);

                        pointer += material.advance();

                        found = true;
                    }
                } catch (OutOfMemoryError e) {
                    throw e;
                } catch (ClientException a_) {
                    throw a_;
                } finally {
                    if (glyph != null) {
                        ObjectPools.releaseGlyph(glyph);
                    }
                }

                if (!found)
                    drawn = false;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (seq != null) {
                // The sequence body goes back to the pool, so the packet's body must not be used
                // after this call.
                ObjectPools.releaseTxtSeqPacket(seq);
            }
        }

        return (drawn);
    }

    /**
     * Stacks one row per header id downward from (x + offsetX, y + offsetY). A header not yet
     * returned by getResult reserves 10 units of height and marks the group incomplete. The result
     * is also written to sprite.complete, which drawFrame checks.
     */
    private synchronized boolean drawGroup(int x, int y, CachedPacket sprite, int[] heightOut,
                                           PupListPacket packet) {
        boolean allCached;

        int yPos;
        int baseY;
        int baseX;

        allCached = true;

        yPos = (baseY = (y + packet.offsetY));

        baseX = x + packet.offsetX;

        int totalHeight = 0;

        for (int i = 0; i < packet.count; i++) {
            int objId = packet.headerIds[i];

            PupHeader header = gameClient.getResult(objId);

            boolean drawn;

            if (header == null) {
                drawn = false;

                yPos += 10;
                totalHeight += 10;
            } else {
                int[] height = new int[1];

                drawn = drawElement(baseX, yPos, packet, header, height);

                yPos += height[0];
                totalHeight += height[0];
            }

            allCached = allCached && drawn;
        }

        sprite.complete = allCached;

        heightOut[0] = totalHeight;

        return (allCached);
    }

    /**
     * Draws a row or column of tiles from the packet's byte list, placing a default-sized
     * placeholder for any entry that cannot be loaded.
     */
    private synchronized boolean drawTiles(int x, int y, PUPRawPacket packet) {
        boolean allLoaded = true;

        CacheEntry entry;

        int spriteIndex;

        int drawX = x;
        int drawY = y;

        try {
            PupDataPacket tileGroup = (PupDataPacket) packet.getBody();

            drawX += tileGroup.offsetX;
            drawY += tileGroup.offsetY;

            int i = 0;

            for (int j = 0; i < tileGroup.count; i++, j++) {
                boolean drawn = false;

                // Each tile takes three bytes with its id in the last two, big-endian: j is 0
                // first, so ids come from bytes 1-2, 4-5 and so on. Example: xx 00 07 gives id 7.
                spriteIndex = ((tileGroup.bytes[++j] << 8) & 0xFF00) | (tileGroup.bytes[++j] & 0xFF);

                if ((entry = loadEntry(spriteIndex)) != null) {
                    drawEntry(entry, drawX, drawY);

                    drawn = true;

                    if (tileGroup.horizontal) {
                        drawX += entry.width;
                    } else {
                        drawY += entry.height;
                    }
                } else {
                    drawPlaceholder(drawX, drawY);

                    if (tileGroup.horizontal) {
                        drawX += defaultWidth;
                    } else {
                        drawY += defaultHeight;
                    }

                    // The missing item is passed to releaseItem, and the placeholder's default
                    // size keeps later tiles in place.
                    cache.releaseItem(spriteIndex);
                }

                allLoaded &= drawn;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            PupDataPacket beginGroup;

            (beginGroup = ObjectPools.pupCodec).bytes = null;
        }

        return (allLoaded);
    }

    private synchronized boolean drawRegions(int x, int y, PUPRawPacket packet) {
        boolean allRendered = true;

        try {
            PupRegionPacket region = (PupRegionPacket) packet.getBody();

            int count = region.rects.length;

            for (int i = 0; i < count; i++) {
                Rectangle dest = region.rects[i];

                // A rectangle that fails to draw makes the result false, but the remaining
                // rectangles are still drawn.
                if (!drawClipped(dest.x + x, dest.y + y, dest)) {
                    allRendered = false;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            ObjectPools.pupFactory.clear();
        }

        return (allRendered);
    }

    /**
     * Checks the ring first, then gameClient. An item from the client that is unresolved or stale
     * is added to the ring for later frames; a resolved, fresh item is passed to storeItem. A
     * ClientException is swallowed, and whatever item was found by then is returned.
     */
    private synchronized CacheEntry loadEntry(int itemId) {
        CacheEntry item = null;

        try {
            boolean fromCache = false;

            if ((item = getCachedEntry(itemId)) != null) {
                fromCache = true;
            }

            if (item == null) {
                item = gameClient.getItem(itemId);
            }

            if (item != null) {
                if (!item.isResolved() || item.isStale()) {
                    if (!fromCache) {
                        addEntry(item);
                    }
                } else {
                    gameClient.storeItem(itemId, item);
                }
            }
        } catch (ClientException ignored) {
        }

        return (item);
    }

    public final synchronized void addEntries(CacheEntry[] images) {
        for (int i = 0; i < images.length; i++) {
            addEntry(images[i]);
        }
    }

    /**
     * An entry whose id is already in the ring is ignored. Example with length 3: slots fill 0, 1,
     * 2, then the fourth entry overwrites slot 0. A zero chatLimit makes the modulo throw
     * ArithmeticException.
     */
    private synchronized void addEntry(CacheEntry entry) {
        int slot;

        if ((slot = indexOf(entry.id)) == -1) {
            nextSlot++;

            nextSlot %= entries.length;

            entries[nextSlot] = entry;
        }
    }

    private synchronized CacheEntry getCachedEntry(int itemId) {
        CacheEntry item = null;

        int slot;

        if ((slot = indexOf(itemId)) != -1) {
            item = entries[slot];
        }

        return (item);
    }

    /**
     * Linear scan that returns the first slot with a matching id, skipping empty slots, or -1 if
     * there is none.
     */
    private synchronized int indexOf(int itemId) {
        int slot = -1;

        CacheEntry entry;

        for (int i = 0; i < entries.length; i++) {
            if (((entry = entries[i]) != null) && (entry.id == itemId)) {
                slot = i;

                break;
            }
        }

        return (slot);
    }

}
