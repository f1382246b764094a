/*
 * Draws a scene of cached packet objects onto a backend through abstract drawing hooks that
 * subclasses supply. renderScene walks the scene's five-int entries and resolves each object ID
 * through the resource cache. It then dispatches by object type to text, tile, region, layout,
 * sprite or command-list drawing, and each helper reports whether everything it needed was
 * available. Missing fonts, glyphs, textures or components make a pass report not ready and
 * release the related resource reference instead of failing. Each prepareRegion call is matched by
 * an endFrame in a finally block. Decoded tile images are kept in a small round-robin slot cache,
 * and most methods synchronize on the renderer so scene, sprite and cache updates wait for a
 * render pass in progress.
 */
package net.belralia.client;

import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.caching.PoolManager;
import net.belralia.client.comms.protocol.pup.CachedPacket;
import net.belralia.client.comms.protocol.pup.CachedRawPacket;
import net.belralia.client.comms.protocol.pup.LayoutPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.client.comms.protocol.pup.PupDecoder;
import net.belralia.client.comms.protocol.pup.PupFactory;
import net.belralia.client.comms.protocol.pup.TextStyle;
import net.belralia.shared.ClientException;

public abstract class BaseRenderer {

    private GameClient context;
    private ResourceCache resources;
    private ClientView surface;
    protected InventoryList scene;
    protected ObjectStack glyphCache;
    private Rectangle clipRect;

    protected RenderBackend backend;
    /**
     * Index of the slot most recently filled by cacheEntry; -1 means no slot has been filled yet,
     * so the first insert lands in slot 0.
     */
    private int nextSlot = -1;
    /**
     * Round-robin cache of decoded tile images, looked up by image id with a linear scan; its
     * length comes from Constants.IMAGE_CACHE_SIZE.
     */
    private ImageDecoder[] slots;
    /**
     * Set after the first render pass in which every static object drew successfully, so
     * context.closeLink runs once per completed scene until clearDirty resets it.
     */
    private boolean dirty;

    /**
     * Object drawn by drawObjectAt; it must be set through setSprite before drawObjectAt finds a
     * matching entry.
     */
    protected PacketGroup currentSprite;
    /**
     * Step used by drawTiles to advance past a tile whose image could not be fetched; subclasses
     * must set these, since Java starts them at zero.
     */
    protected int defaultWidth;
    protected int defaultHeight;

    public BaseRenderer( GameClient context, ResourceCache resources,
                         ClientView surface ) {
        this.context = context;
        this.resources = resources;
        this.surface = surface;
        glyphCache = new ObjectStack( 10 );
        slots = new ImageDecoder[ Constants.IMAGE_CACHE_SIZE ]; // image cache slots

        int width = surface.getWidth();
        int height = surface.getHeight();

        // default clipping area equals full viewscreen
        clipRect = new Rectangle();
        // The clip origin stays at the top-left corner; setClip only changes its width and height.
        clipRect.set( 0, 0, width, height );

        dirty = false;
    }

    public final synchronized void clearDirty() {
        dirty = false;
    }

    /**
     * Empties every image slot and rewinds nextSlot so the next cached image goes to slot 0 again;
     * dropping the scene makes renderScene do nothing until setScene is called.
     */
    protected final synchronized void reset() {
        // clear image cache and state
        ClientUtil.clearArray( slots );
        nextSlot = -1;
        scene = null;
        currentSprite = null;
        glyphCache.clear();
    }

    /**
     * Takes effect on the next renderScene, which reads clipRect at the start of each pass.
     */
    public final void setClip( int width, int height ) {
        clipRect.set( 0, 0, width, height );
    }

    public final synchronized void setScene( InventoryList scene ) {
        // beginFrame runs while the old scene is still installed, before the new one replaces it.
        beginFrame();
        this.scene = scene;

        // Requests a collection so objects reachable only from the previous scene can be
        // reclaimed; the JVM may ignore the hint.
        System.gc();
    }

    public final synchronized void setSprite( PacketGroup sprite ) {
        this.currentSprite = sprite;
    }

    public final synchronized void clearSprite() {
        currentSprite = null;
    }

    /**
     * Reports false whenever the backend is disabled, without asking it about the background.
     */
    public final boolean isBackgroundReady() {
        boolean ready = false;
        if ( backend.isEnabled() ) {
            for ( int i = 0; i <= 0x0; ++i ) {
                ready = backend.backgroundReady();
            }
        }
        return ready;
    }

    public final boolean isForegroundReady() {
        boolean ready = false;
        if ( backend.isEnabled() ) {
            for ( int i = 0; i <= 0x0; ++i ) {
                ready = backend.foregroundReady();
            }
        }
        return ready;
    }

    public abstract void beginFrame();

    protected abstract boolean drawRegion( int x, int y, Rectangle region );

    protected abstract void drawAt( int x, int y );

    protected abstract void drawEntry( ImageDecoder image, int x, int y );

    protected abstract void drawPixels( int[] pixels, int offset, int stride, int x, int y, int width, int height, boolean applyAlpha );

    protected abstract boolean drawComponent( int x, int y, LayoutPacket layout, CachedPacket obj, int[] size );

    protected abstract void drawSprite( int step, ItemUpdate sprite );

    protected abstract boolean drawRegionEffect( int x, int y, Rectangle region, AreaManager page );

    protected abstract void prepareRegion( Rectangle region );

    protected abstract void endFrame();

    protected abstract void clipToRegion( Rectangle area );

    /**
     * Draws the current scene inside clipRect, then any scene effects, and reports completion once
     * through context.closeLink; nothing happens when no scene is set.
     */
    protected final synchronized void renderScene() {
        if ( scene != null ) {
            Rectangle area = clipRect;
            clipToRegion( area );

            // Entries come in groups of five ints: draw type, object ID, relative flag (1 means
            // relative), x offset and y offset.
            int[] food = scene.getEntries();
            int entX = area.x;
            int entY = area.y;
            int lastX = 0;
            int lastY = 0;
            boolean rendered = true;
            int[] size = new int[ 1 ];

            for ( int i = 0; i < food.length; i += 5 ) {
                boolean okay = true;
                try {
                    int type = food[ i ];
                    int objectID = food[ i + 1 ];
                    boolean relative = food[ i + 2 ] == 1;
                    int tx = food[ i + 3 ];
                    int ty = food[ i + 4 ];

                    int x;
                    int y;
                    // Relative entries start from the point just below the last drawn object; e.g.
                    // an object at (10, 20) with height 30 sets lastX=10 and lastY=50, so a
                    // relative entry (0, 5) lands at (10, 55).
                    if ( relative ) {
                        x = lastX + tx;
                        y = lastY + ty;
                    } else {
                        x = entX + tx;
                        y = entY + ty;
                    }

                    PacketGroup obj;
                    // An unknown object ID skips the entry entirely and does not clear the
                    // rendered flag.
                    if ( ( obj = resources.getObject( objectID ) ) != null ) {
                        switch ( type ) {
                            // Type 0 entries draw the object itself, dispatched on its packet
                            // type: 1 and 2 are plain objects, 4 is a command list and 5 is a
                            // sprite drawn with its own amount as the step.
                            case 0 -> {
                                switch ( obj.type ) {
                                    case 1, 2 -> {
                                        // bounds is true here, so each plain scene object with a
                                        // nonzero height is clipped to that height.
                                        okay = drawObject( x, y, obj, size, true );
                                        lastX = x;
                                        lastY = y + size[ 0 ];
                                    }
                                    case 4 -> {
                                        okay = runCommands( x, y, (ProgressEntry) obj );
                                    }
                                    case 5 -> {
                                        ItemUpdate ents = (ItemUpdate) obj;
                                        okay = drawPacketSprite( x, y, ents.amount, ents );
                                    }
                                    default -> {
                                    }
                                }
                            }
                            // Type 2 entries point at a flag object; when it is enabled its level
                            // field names the object to draw, otherwise only the flag's own
                            // reference is released.
                            case 2 -> {
                                switch ( obj.type ) {
                                    case 7 -> {
                                        FlagUpdate aea = (FlagUpdate) obj;
                                        if ( aea.enabled ) {
                                            int compID = aea.level;
                                            PacketGroup comp;
                                            if ( ( comp = resources.getObject( compID ) ) != null ) {
                                                drawObject( x, y, comp, size, true );
                                                lastX = x;
                                                lastY = y + size[ 0 ];
                                            } else {
                                                // releases reference
                                                resources.releaseObject( compID );
                                            }
                                        } else {
                                            // releases reference
                                            resources.releaseObject( aea.objectId );
                                        }
                                    }
                                    default -> {
                                    }
                                }
                            }
                            default -> {
                            }
                        }

                        // successful rendering applies to static objects only
                        if ( type == 0 && !okay ) rendered = false;
                    }
                } catch ( OutOfMemoryError e ) {
                    // Errors and exceptions are rethrown unchanged, so one failing entry aborts
                    // the rest of the pass and skips the effect and completion steps.
                    throw e;
                } catch ( Exception e ) {
                    throw e;
                }
            }

            // Effects are drawn over the whole clip rectangle using the client's active page.
            if ( scene.hasEffects() ) {
                AreaManager page = context.getActivePage();
                drawRegionEffect( clipRect.x, clipRect.y, clipRect, page );
            }

            // Only the first complete pass after clearDirty notifies the context, so repeated
            // renders of an unchanged scene do not call closeLink again.
            if ( rendered && !dirty ) {
                dirty = true;
                context.closeLink();
            }
        }
    }

    // renders a command list and scrolls the backend once all parts are ready
    private synchronized boolean runCommands( int offsetX, int offsetY, ProgressEntry entry ) {
        boolean success = true;
        try {
            // When the backend tracks entries it is told where this command list is drawn before
            // anything is rendered.
            if ( backend.tracksEntries() ) {
                backend.track( offsetX, offsetY, entry );
            }

            // Drawing is confined to the backend's clip; the endFrame in the finally block undoes
            // this even when a command throws.
            prepareRegion( backend.getClip() );

            int type;
            int objectID;
            boolean relative;
            int x;
            int y;
            int tx;
            int ty;
            int rendered = 0;
            // Only an animated entry that is not yet ready scrolls the backend, and only after a
            // fully successful pass.
            boolean mutation = entry.animated && !entry.ready;

            // pick starting positions
            int curX = offsetX;
            int curY = offsetY;

            // Commands use the same five-int layout as scene entries; relative ones follow the
            // last plain object drawn here, starting from the entry's own offset.
            int[] cmds = entry.rewards;
            for ( int i = 0; i < cmds.length; i += 5 ) {
                boolean ok = false;

                type = cmds[ i ];
                objectID = cmds[ i + 1 ];
                relative = cmds[ i + 2 ] == 1;
                tx = cmds[ i + 3 ];
                ty = cmds[ i + 4 ];

                PacketGroup obj;
                if ( ( obj = resources.getObject( objectID ) ) != null ) {
                    if ( relative ) {
                        x = curX + tx;
                        y = curY + ty;
                    } else {
                        x = offsetX + tx;
                        y = offsetY + ty;
                    }

                    if ( type == 0 ) {
                        if ( obj instanceof ItemUpdate ) {
                            ItemUpdate item = (ItemUpdate) obj;
                            int steps;
                            // Sprite step: once ready with a nonzero target it is height squared
                            // over target, otherwise one fifth of the height; e.g. height 50 and
                            // target 100 give 2500 / 100 = 25, while a not-ready entry of height
                            // 50 gives 10.
                            if ( entry.target != 0 && entry.ready ) {
                                steps = (int) ( (float) ( entry.height * entry.height ) / entry.target );
                            } else {
                                steps = (int) ( 0.2 * entry.height );
                            }
                            int step = steps;
                            ok = drawPacketSprite( x, y, step, item );

                        } else {
                            int x_ = x;
                            int y_ = y;
                            // Plain objects are drawn shifted by the backend's offset, but curX
                            // and curY below stay unshifted so relative commands keep using entry
                            // coordinates.
                            x_ += backend.getOffsetX();
                            y_ += backend.getOffsetY();

                            int[] size = new int[ 1 ];
                            // render object onto current graphics
                            ok = drawObject( x_, y_, obj, size, false );

                            curX = x;
                            curY = y + size[ 0 ];

                            // The summed heights are the distance the backend scrolls once the
                            // entry finishes; sprites add nothing to it.
                            rendered += size[ 0 ];
                        }
                    }
                    // ok stays false for command types other than 0, so those also fail the list,
                    // as does any object not yet marked ready.
                    if ( !ok || !obj.ready ) {
                        success = false;
                    }
                }
            }

            // surface.tick follows the scroll so the view sees the moved content.
            if ( success && mutation ) {
                // move
                backend.scroll( rendered );

                // notify the view of the changes
                surface.tick();
            }
        } catch ( OutOfMemoryError e ) {
            throw e;
        } catch ( ClientException e ) {
            throw e;
        } catch ( Exception e ) {
            throw e;
        } finally {
            endFrame(); // pops out clipping
        }
        return success;
    }

    /**
     * Draws a sprite's first frame region and then its items at the given step, inside a clip
     * sized to the sprite; false means the frame region was not ready.
     */
    private synchronized boolean drawPacketSprite( int x, int y, int step, ItemUpdate sprite ) {
        boolean ready = true;
        Rectangle outRect = null;
        try {
            outRect = PoolManager.getRectangle();
            outRect.set( x, y, sprite.width, sprite.height );
            // prepare the graphics prior to starting
            prepareRegion( outRect );
            if ( backend.tracksSprites() ) {
                backend.track( x, y, sprite );
            }

            // Only the first packet's first region serves as the frame; that region's own x and y
            // are offsets from the sprite position.
            PUPRawPacket raw = sprite.getPackets()[ 0 ];
            PupFactory regions = (PupFactory) raw.getPayload();
            Rectangle sa;
            // render frame onto current graphics
            if ( !drawRegion( ( sa = regions.regions[ 0 ] ).x + x, sa.y + y, sa ) ) {
                ready = false;
            }
            // Returns the shared region factory to its pool once the frame is drawn, before
            // drawSprite runs.
            PoolManager.pupFactory.release();

            // draw item sprite
            drawSprite( step, sprite );

        } catch ( Exception e ) {
            throw e;
        } finally {
            // Pairs with prepareRegion above; the pooled rectangle goes back even if drawing
            // throws.
            endFrame();
            PoolManager.recycleRectangle( outRect );
        }
        return ready;
    }

    /**
     * Draws every packet of an object at (x, y) and writes the vertical space it takes into
     * size[0]; when the object's font is not cached it draws nothing, leaves size untouched and
     * returns false.
     */
    private synchronized boolean drawObject( int x, int y, PacketGroup g, int[] size, boolean bounds ) {
        boolean ready = true;
        try {
            CachedRawPacket raw = null;
            // scan for text block
            if ( g.hasText() ) {
                // retrieve font
                int fontID = g.getFontId();
                if ( (raw = resources.getPacket( fontID )) == null ) {
                    ready = false;
                }
            }

            if ( ready ) {
                // Defaults to the object's own height; a layout packet may replace it with the
                // layout's measured height plus its y offset.
                size[ 0 ] = g.height;

                // check if we require a clipping region
                boolean isClipped = ( g.height != 0 ) && bounds;
                Rectangle outRect = null;

                try {
                    if ( isClipped ) {
                        outRect = PoolManager.getRectangle();
                        outRect.set( x, y, surface.getWidth(), g.height );

                        // prepare the graphics prior to starting
                        prepareRegion( outRect );
                    }

                    // initialise to none
                    TextStyle symbols = null;

                    // draw all packets
                    PUPRawPacket[] all = g.getPackets();

                    // Packets are applied in order, so a style packet (type 3) only affects text
                    // packets (type 2) that come after it; text before any style returns false.
                    for ( int i = 0; i < all.length; i++ ) {
                        PUPRawPacket raw2 = all[ i ];

                        switch ( raw2.type ) {
                            case 0: {
                                ready = drawTiles( x, y, raw2 );
                                break;
                            }
                            case 1: {
                                ready = drawRegions( x, y, raw2 );
                                break;
                            }
                            case 2: {
                                ready = drawTextGlyphs( x, y, raw2, symbols, raw );
                                break;
                            }
                            case 3: {
                                symbols = (TextStyle) raw2.getPayload();
                                ready = true;
                                break;
                            }
                            // Layout heights are measured into h; e.g. a layout at y offset 4
                            // whose components total 30 sets size[0] to 34, while a zero total
                            // keeps the object's height.
                            case 5: {
                                int[] h = new int[ 1 ];
                                LayoutPacket c = (LayoutPacket) raw2.getPayload();
                                ready = drawLayout( x, y, g, h, c );
                                if ( h[ 0 ] != 0 ) {
                                    size[ 0 ] = h[ 0 ] + c.y;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }

                } catch ( Exception e ) {
                    throw e;
                } finally {
                    if ( isClipped ) {
                        endFrame(); // disables clipping
                        PoolManager.recycleRectangle( outRect );
                    }
                }
            }
        } catch ( Exception e ) {
            throw e;
        }
        return ready;
    }

    // allows the drawing of an object at given id offsets for resources
    protected final void drawObjectAt( PacketGroup obj, int[] ents ) {
        // The position comes from ents at index + 2 and index + 3 of the matching entry; an ID
        // that is not found draws nothing.
        Rectangle outRect = null;
        try {
            int index = ClientUtil.findIndexById( obj.id, ents );
            if ( index != -1 ) {
                int x = ents[ index + 2 ];
                int y = ents[ index + 3 ];

                outRect = PoolManager.getRectangle();
                outRect.set( x, y, obj.width, obj.height );
                int[] l = new int[ 1 ];

                // render frame onto current graphics
                drawObject( x, y, currentSprite, l, true );

                // attempt to apply special functions (on top of current graphics)
                if ( currentSprite.hasEffects() ) {
                    // Effects use the secondary page here, unlike renderScene, which uses the
                    // active page.
                    AreaManager page =
                            context.getSecondaryPage();
                    drawRegionEffect( x, y, outRect, page );
                }
            }
        } catch ( OutOfMemoryError e ) {
            throw e;
        } catch ( Exception e ) {
            throw e;
        } finally {
            PoolManager.recycleRectangle( outRect );
        }
    }

    // ——————————————————————— STANDARD RENDERING ——————————————————————
    private synchronized boolean drawTextGlyphs( int x, int y, PUPRawPacket raw, TextStyle symbols, CachedRawPacket font ) {
        boolean ready = true;
        PUPTxtSeqPacket txt = null;

        // Text needs both a loaded font and an earlier style packet; if either is missing it
        // reports not ready without drawing.
        if ( font == null ) return false;
        if ( symbols == null ) return false;

        try {
            // retrieve the glyphs required for this text
            txt = (PUPTxtSeqPacket) raw.getPayload();

            // correct x & y positions if we have alignment
            int nextx = x;
            int nexty = y;

            // The style's x and y act as a caret relative to the object: each text packet is drawn
            // at the current caret and then moves it one advance along the text direction, so
            // later text packets sharing the style start further on.
            nextx += symbols.x;
            nexty += symbols.y;

            // move caret
            if ( symbols.vertical ) {
                symbols.y += symbols.advance;
            } else {
                symbols.x += symbols.advance;
            }

            int xc = 0;
            int idx = 0;

            int compoundID = 0;
            byte[] bytes = txt.data.bytes;

            // txt.length counts characters, not bytes; an escaped character takes three bytes.
            for ( int i = 0; i < txt.length; i++ ) {
                boolean ok = false;
                Glyph styled = null;
                try {
                    // retrieve the alpha glyph for this char
                    int code = bytes[ idx ] & 0xFF;
                    compoundID = 0;

                    if ( code != 0xFF && code != -1 ) {
                        // use ID from custom encoded fonts
                        if ( code < font.glyphMap.length ) {
                            compoundID = font.glyphMap[ code ];
                        }
                    } else {
                        // pick id based on following bytes
                        idx++;
                        // 0xFF escapes to a two-byte big-endian glyph ID; e.g. bytes FF 01 02 give
                        // 0x0102 = 258, and idx moves two extra bytes so the increment at the loop
                        // end lands on the next character.
                        compoundID = ( bytes[ idx ] << 8 ) & 0xFF00;
                        idx++;
                        compoundID |= ( bytes[ idx ] & 0xFF );
                    }

                    Glyph glyph = CacheRegistry.getGlyph( compoundID );

                    // A missing glyph releases its reference and counts as not ready; xc does not
                    // advance, so the next glyph takes its place.
                    if ( glyph == null ) {
                        // release reference to font
                        resources.releaseSprite( compoundID );
                    }

                    // A nonzero style produces a styled copy from the registry, which the finally
                    // block returns to the glyph pool.
                    if ( symbols.style != 0 && glyph != null ) {
                        glyph = styled = CacheRegistry.storeGlyph( glyph, symbols.style );
                    }

                    // Per-character spacing is added before drawing and the glyph's advance after
                    // it, so xc holds the pen position relative to the caret.
                    if ( glyph != null ) {
                        // check for any shifting
                        xc += ( txt.getSpacing( i ) );

                        // draw at offset
                        drawPixels( glyph.bitmap.getPixels(), 0, glyph.width, xc
                                + nextx + glyph.offsetX, nexty + glyph.offsetY, glyph.width, glyph.height, true );

                        xc += glyph.getAdvance();
                        ok = true;
                    }
                } catch ( OutOfMemoryError e ) {
                    throw e;
                } catch ( ClientException e ) {
                    throw e;
                } finally {
                    if ( styled != null ) {
                        PoolManager.recycleGlyph( styled );
                    }
                }

                if ( !ok ) {
                    ready = false;
                }
                idx++;
            }
        } catch ( Exception e ) {
            throw e;
        } finally {
            // return object to pool
            if ( txt != null ) PoolManager.recycleTxtSeqPacket( txt );
        }
        return ready;
    }

    /**
     * Stacks a layout's components vertically from the layout's offset and records their total
     * height in size[0] and the object's ready flag.
     */
    private synchronized boolean drawLayout( int x, int y, PacketGroup obj, int[] size, LayoutPacket code ) {
        boolean ready = true;
        try {
            int h = 0;
            int gap;

            // draw mini complex if supported
            int x_ = x + code.x;
            int y_ = y + code.y;

            CachedPacket comp;
            for ( int i = 0; i < code.count; i++ ) {
                int compID = code.componentIds[ i ];

                // A component without a reply reserves a 10-pixel gap; e.g. heights 12, missing
                // and 8 give a total of 30.
                if ( ( comp = context.getPupReply( compID ) ) == null ) {
                    ready = false;

                    gap = 10;
                    y_ += gap;
                    h += gap;
                } else {
                    int[] w = new int[ 1 ];
                    if ( !drawComponent( x_, y_, code, comp, w ) ) {
                        ready = false;
                    }
                    y_ += w[ 0 ];
                    h += w[ 0 ];
                }
            }
            // runCommands reads this flag through obj.ready, so a layout with missing components
            // keeps its command list unfinished.
            obj.ready = ready;
            size[ 0 ] = h;
        } catch ( Exception e ) {
            throw e;
        }
        return ready;
    }

    /**
     * Draws a run of tiles in one direction from the decoder's offset, advancing by each image's
     * size or by the default size when an image is missing.
     */
    private synchronized boolean drawTiles( int x, int y, PUPRawPacket raw ) {
        boolean ready = true;
        try {
            PupDecoder texture = (PupDecoder) raw.getPayload();

            int xi = x + texture.x;
            int yi = y + texture.y;

            int idx = 0;
            int value;
            ImageDecoder image = null;

            boolean okay;
            for ( int i = 0; i < texture.count; i++ ) {
                okay = false;
                // Each tile takes three bytes, and the second and third form a big-endian image
                // ID; with idx starting at 0 the first tile reads bytes 1 and 2, and the trailing
                // idx++ moves to 3 so the next tile reads 4 and 5.
                value = ( texture.tiles[ ++idx ] << 8 ) & 0xFF00;
                value |= ( texture.tiles[ ++idx ] & 0xFF );

                if ( ( image = fetchEntry( value ) ) != null ) {
                    drawEntry( image, xi, yi );
                    okay = true;

                    if ( texture.horizontal ) {
                        xi += image.width;
                    } else {
                        yi += image.height;
                    }
                } else {
                    // A missing image gets the drawAt fallback at the current position and its
                    // texture reference is released.
                    drawAt( xi, yi );

                    if ( texture.horizontal ) {
                        xi += defaultWidth;
                    } else {
                        yi += defaultHeight;
                    }

                    // releases resources
                    resources.releaseTexture( value );
                }
                if ( !okay ) {
                    ready = false;
                }
                idx++;
            }
        } catch ( Exception e ) {
            throw e;
        } finally {
            // release pooled tile data
            PupDecoder dec = PoolManager.pupDecoder;
            // Drops the pooled decoder's tile array once the run is drawn or has thrown.
            dec.tiles = null;
        }
        return ready;
    }

    /**
     * Draws every region of the packet offset by (x, y); one region that is not ready makes the
     * result false, but the rest are still drawn.
     */
    private synchronized boolean drawRegions( int x, int y, PUPRawPacket raw ) {
        boolean ready = true;
        try {
            Rectangle outRect;
            PupFactory pc = (PupFactory) raw.getPayload();
            for ( int i = 0, len = pc.regions.length; i < len; ++i ) {
                outRect = pc.regions[ i ];
                if ( !drawRegion( outRect.x + x, outRect.y + y, outRect ) ) {
                    ready = false;
                }
            }
        } catch ( Exception e ) {
            throw e;
        } finally {
            PoolManager.pupFactory.release(); // reset and release pool
        }
        return ready;
    }


    // ——————————————————————— CACHE FUNCTIONS ——————————————————————
    private synchronized ImageDecoder fetchEntry( int entry ) {
        // Looks in the slot cache first, then asks the context; simple images not yet decoded go
        // back through storeItem instead of into the cache, and a ClientException yields whatever
        // image was found so far, possibly null.
        ImageDecoder image = null;
        try {
            boolean cached = false;
            if ( ( image = findCachedEntry( entry ) ) != null ) {
                cached = true;
            }

            if ( image == null ) {
                image = context.getItem( entry );
            }

            if ( image != null ) {
                if ( image.isSimple() && !image.isDecoded() ) {
                    // check that we restore back to the store to get more entries
                    context.storeItem( entry, image );
                } else if ( !cached ) {
                    cacheEntry( image );
                }
            }
        } catch ( ClientException e ) {
        }
        return image;
    }

    // stores an array of entries into the cache
    public final synchronized void cacheEntries( ImageDecoder[] image ) {
        // Each image goes through cacheEntry, so ids already cached are skipped and a batch larger
        // than the cache overwrites its own earlier entries.
        for ( int i = 0; i < image.length; i++ ) {
            cacheEntry( image[ i ] );
        }
    }

    /**
     * Puts an image into the next ring slot unless one with the same id is already cached; e.g.
     * with 4 slots the fifth distinct image overwrites slot 0.
     */
    private synchronized void cacheEntry( ImageDecoder image ) {
        int cachedSlot;
         if ( ( cachedSlot = indexOfEntry( image.id ) ) == -1 ) {
            nextSlot = ( nextSlot + 1 ) % slots.length;
            slots[ nextSlot ] = image;
        }
    }

    private synchronized ImageDecoder findCachedEntry( int index ) {
        ImageDecoder image = null;
        int slot;
        if ( ( slot = indexOfEntry( index ) ) != -1 ) {
            image = slots[ slot ];
        }
        return image;
    }

    /**
     * Linear scan that returns the first slot holding the id, or -1; empty slots are skipped.
     */
    private synchronized int indexOfEntry( int index ) {
        int slot;
        ImageDecoder entry;

        slot = -1;
        for ( int i = 0; i < slots.length; i++ ) {
            if ( ( entry = slots[ i ] ) != null ) {
                if ( entry.id == index ) {
                    slot = i;
                    break;
                }
            }
        }
        return slot;
    }
}
