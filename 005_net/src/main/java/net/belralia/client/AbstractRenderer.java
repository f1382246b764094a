/*
 * Draws a server-supplied scene described by integer command arrays onto an abstract graphics
 * surface. renderCommands walks the surface's five-int records, looks each slot up in the object
 * manager and sends it to renderObject, renderRun or drawGlyphPacket, which split it into sprite,
 * rectangle, glyph, attribute and text packets for the abstract drawing methods a subclass
 * provides. Each record's position is stored in the router's active GeometryState, and render
 * later strokes that state's selected and pending areas. Nested clips are saved on a stack of
 * pooled rectangles, so every pushClip is paired with a popClip in a finally block. Pooled
 * rectangles, buffers and glyphs are returned to PoolRegistry once drawn, and most methods
 * synchronize on the renderer so one thread replays commands at a time.
 */
package net.belralia.client;

import net.belralia.client.caching.GlyphCache;
import net.belralia.client.caching.ResourceCache;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.DictionaryPacket;
import net.belralia.client.comms.protocol.pup.GlyphAttributesPacket;
import net.belralia.client.comms.protocol.pup.ImageSequencePacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphSeqPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PayloadPacket;
import net.belralia.client.comms.protocol.pup.RawTextPacket;
import net.belralia.client.comms.protocol.pup.RectanglePacket;
import app.util.SessionController;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * PUP graphics renderer
 */
public abstract class AbstractRenderer {
    // renderer object references
    private NavigationManager  definitions;
    /**
     * Resolves command slots to decoded objects, supplies dictionaries, and receives unload
     * requests for anything that cannot be resolved while drawing.
     */
    private ObjectManager      objects;
    private Screen2           canvas;
    /**
     * Command list replayed by renderCommands; while it is null, neither renderCommands nor render
     * draws anything.
     */
    protected PacketSegment        surface;
    /**
     * Holds the clip rectangles saved by pushClip so that popClip can restore them in reverse
     * order; setSurface and clear empty it.
     */
    private ObjectStack         dirtyStack;
    /**
     * Full drawing area, set to the canvas size at construction and reset by setSize;
     * renderCommands takes its origin from it and normal-mode render clips to it.
     */
    private Rectangle                bounds;
    // rendering context
    protected LayoutItem        renderState;
    private SegmentRouter         router;
    private SessionController   session;
    /**
     * Object whose slot bounds limit manual-mode painting in render; null means nothing is painted
     * in that mode.
     */
    protected PupBundle             currentObject;
    /**
     * Step used by drawSpriteSeq to move past a sprite that could not be found, horizontally for
     * looping sequences and vertically otherwise.
     */
    protected int                             offsetX, offsetY;
    protected GraphicsWrapper       graphics;
    /**
     * Quick-access cache checked by findSprite before the definitions pipeline, and emptied on
     * every reset.
     */
    private SpriteCache         spriteCache;
    
    
    // ------------------------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------------------------
    public AbstractRenderer( final NavigationManager definitions,
                               final ObjectManager    objects,
                                    final Screen2        canvas,
                                          final ConnectionManager cManager,
                                    final SegmentRouter       router,
                                      final SessionController    session        ) {
        // initialise rendering context
        this.definitions    = definitions; 
        // Only references are stored here; no drawing happens until setSurface provides commands
        // and a render call arrives.
        this.objects        = objects;
        this.canvas         = canvas;  
        this.router         = router;
        this.session        = session;           
        // Starting capacity for saved clips; nesting in this file reaches run, bar and object
        // clips, a few levels deep.
        dirtyStack          = new ObjectStack( 10 );
        // initialise sprite cache
        spriteCache  = new SpriteCache( GameConfig.maxItems );
        
        // initialise drawing area
        int width  = canvas.getWidth();
        int height = canvas.getHeight();
        
        // The area starts at the canvas origin and covers the canvas size it has at construction
        // time.
        bounds = new Rectangle();
        bounds.set( 0, 0, width, height );        
    }
    
    
    // ------------------------------------------------------------------------------------------
    // RENDER INITIALISATION
    // ------------------------------------------------------------------------------------------
    protected final synchronized void clear() {
        // Drops the surface, current object, sprite cache and saved clips, so the next render
        // draws nothing until a new surface is set.
        reset( true );       
    }
    
    
    /**
     * Resets before storing the new commands so that sprites and clips from the previous surface
     * are not reused; the gc request then lets the released data be reclaimed.
     */
    protected final synchronized void setSurface( final PacketSegment drawIns ) {
        reset( true );
        this.surface = drawIns;
        System.gc();
    }
            
    
    /**
     * Keeps the origin at zero and changes only the size that renderCommands and normal-mode
     * render use.
     */
    public final void setSize( final int width, final int height ) {
        bounds.set( 0, 0, width, height );
    }
    
    
    /**
     * Chooses the object whose slot rectangle limits painting while the geometry state is in
     * manual mode.
     */
    public final synchronized void setCurrentObject( final PupBundle pupPacket ) {
        currentObject = pupPacket;
    }
    
            
    public final synchronized void clearCurrentObject() {
        currentObject = null;
    }
    
    
    
    // ------------------------------------------------------------------------------------------
    // ABSTRACT GRAPHICS METHODS
    // ------------------------------------------------------------------------------------------
    protected abstract boolean renderClipped( final int x, 
                                                final int y, 
                                            final Rectangle clip );
    
    /**
     * Called by drawSpriteSeq in place of a sprite whose image could not be resolved.
     */
    protected abstract void drawPlaceholder( final int x, final int y );
    protected abstract void drawSprite( final CachedImage sprite, final int x, final int y );
    /**
     * Receives glyph bitmaps from drawGlyphSeq as whole rows (offset 0, stride equal to the width)
     * with blending on.
     */
    protected abstract void drawRawData( final int[] data,
                                               final int offset, final int stride, 
                                                        final int x,      final int y,
                                             final int actualWidth,     final int actualHeight,
                                             final boolean blending                           );
    
    /**
     * Lays out one text payload at the anchor and must return the vertical advance in offset[0];
     * measureSequence adds that advance before the next payload and counts a false result as a
     * failed render.
     */
    protected abstract boolean layoutSequence( final int x, final int y,
                                             final RawTextPacket ins,
                                             final PayloadPacket packet, 
                                             final int[] offset                     );
    
    protected abstract void drawOverlay( final int height, final ScrollBar bar );
    
    
    // ------------------------------------------------------------------------------------------
    // LOW-LEVEL CLIPPING
    // ------------------------------------------------------------------------------------------  
    /**
     * Push a clipping rectangle onto the drawing stack
     */
    private synchronized void pushClip( final Rectangle bounds ) {
        // push current clipping rectangle on stack
        final Rectangle oldBounds = PoolRegistry.getRectangle();
        // The current clip is copied into a pooled rectangle, because the graphics context keeps
        // only one clip and the caller's region must be restored afterwards.
        oldBounds.set( graphics.getClipX(),
                        graphics.getClipY(),
                        graphics.getClipWidth(),
                        graphics.getClipHeight() );
        
        // The saved rectangle stays owned by the stack until popClip releases it back to the pool.
        dirtyStack.push( oldBounds );
        
        // set new clip
        graphics.setClip( bounds.x, 
                             bounds.y, 
                             bounds.width, 
                             bounds.height );
    }
    
    
    /**
     * Pop a clipping rectangle from the drawing stack
     */
    private synchronized void popClip() {
        // pop the old clipping rectangle
        Rectangle bounds = (Rectangle)dirtyStack.pop();
        
        // A null pop means nothing was saved, so the stack is emptied and the current clip is left
        // as it is.
        if( bounds != null ) 
            graphics.setClip( bounds.x, 
                                 bounds.y, 
                                 bounds.width, 
                                 bounds.height );
        else 
            dirtyStack.clear();
        
        // The restored rectangle goes back to the pool here, which is why callers must not keep
        // references to rectangles they pushed.
        PoolRegistry.release( bounds );           
    }
    
        
    /**
     * Erases the rectangle on the graphics field (not a passed-in context) so that renderCommands
     * replays onto a blank area.
     */
    private synchronized void applyClip( final Rectangle bounds ) {
        graphics.clearRect( bounds );
    }
            
    
    
    // ------------------------------------------------------------------------------------------
    // CORE RENDERING FUNCTIONS
    // ------------------------------------------------------------------------------------------
    /**
     * Draw the current object drawing instructions
     * 
     * @returns false if any drawn area could not be rendered
     */
    protected final synchronized boolean renderCommands() {
        // Stays false when there is no surface, and becomes true only if every draw record
        // succeeds.
        boolean result = false;
        
        // The whole drawing pass is skipped while no surface is set.
        if( this.surface != null ) {
            // set clip according to allocated bounds
            applyClip( bounds );
            
            PupBundle object;
            
            // determine starting origin
            final int data[]  = surface.getData();
            // Records with relativeTo other than 1 are placed relative to this origin, the
            // top-left corner of the drawing bounds.
            final int xOffset = bounds.x;
            final int yOffset = bounds.y;         
            
            // intermediate (areas relative to areas) anchor point
            int xAnchor = 0;
            // Anchor is the bottom-left corner of the last area drawn by a type-1 or replacement
            // record; both start at zero, so a relative record before any area is measured from
            // (0, 0).
            int yAnchor = 0;
            
            // draw areas inside this drawins
            int dx, dy;              
            int xPos, yPos;
            int relativeTo;
            int slot;           
            
            boolean attached;
            // Cleared by any failed draw record; attach records never clear it.
            boolean layout    = true;
                    
            int instruction;
            
            // OBJECT-SPECIFIC VARIABLES
            ScrollBar      bar;
            ScrollArea run;
            ReplaceableSegment  embeddedDI;
            
            // RENDER CONTEXT
            int[] okHeight = new int[1];
            
            // render mode
            final GeometryState geometryState = router.activeQueue();
            
            // examine layers
            for( int i = 0; i < data.length; i += 5 ) {
                // currently attached
                attached = true;
                
                try {
                    // Each record is five ints: instruction, object slot, relativeTo flag, dx, dy;
                    // the loop steps by five, so a trailing partial record is an array index
                    // error.
                    instruction = data[i];
                    
                    // LOAD AREA GEOMETRY AND FLAGS
                    slot          = data[i + 1];
                    // A value of 1 stacks the area under the previous one; any other value
                    // measures dx and dy from the drawing origin.
                    relativeTo    = data[i + 2];
                    dx            = data[i + 3];
                    dy            = data[i + 4]; 
                                    
                    // relative to the last drawn area, else to the drawing origin
                    if( relativeTo == 1 ) {
                        // Example: a previous area at (0, 0) with height 30 leaves the anchor at
                        // (0, 30); a relative record with dx 5 and dy 2 then lands at (5, 32).
                        xPos = xAnchor + dx;
                        yPos = yAnchor + dy;
                    } else {
                        xPos = xOffset + dx;
                        yPos = yOffset + dy;
                    }
                            
                    // draw layer
                    object = objects.getObject( slot );
                    // Records whose slot has no loaded object are skipped and do not count as a
                    // failure.
                    if( object != null ) {
                        // The position is recorded for every resolved slot, whatever its
                        // instruction or type, so the geometry state can locate areas later.
                        geometryState.setAreaValues( slot, 
                                                                                            xPos, 
                                                                                            yPos );
                        
                        switch( instruction ) {
                            // draw instruction
                            case 0: {
                                switch( object.type ) {
                                    // area
                                    case 1:
                                        // Plain areas are clipped to their own height, and their
                                        // rendered height moves the anchor for relative records
                                        // that follow.
                                        if( !renderObject( xPos,                      // draw object at target position 
                                                                                                yPos, 
                                                                                                object,
                                                                                                okHeight,
                                                                                                true           ) ) attached = false;
                                        
                                        // keep a copy of this area's position in the current object 
                                        xAnchor = xPos;
                                        // The anchor moves to the area's bottom edge using the
                                        // height renderObject reported, which a text packet can
                                        // change from the object's stored height.
                                        yAnchor = yPos + okHeight[ 0 ];                                    
                                        break;
    
                                    // scroll area
                                    case 4:
                                        run = (ScrollArea)object;
                                        // Scroll areas do not move the anchor; their items are
                                        // positioned inside renderRun.
                                        if( !renderRun( xPos, 
                                                                      yPos, 
                                                                       run ) ) attached = false;
                                        break;            
                                        
                                    // scroll bar
                                    case 5:
                                        bar = (ScrollBar)object;
                                                    
                                        // The bar's own barSize is used as the overlay height
                                        // here, unlike bars inside a run, whose height renderRun
                                        // computes.
                                        if( !drawGlyphPacket( xPos,
                                                                        yPos,
                                                                        bar.barSize,
                                                                        bar         ) ) attached = false;                           
                                        break;
                                }
                                break;
                            }
                                
                            // attach instruction
                            case 2: {
                                switch( object.type ) {
                                    // replaceable object
                                    case 7 :
                                        embeddedDI = (ReplaceableSegment)object;
                                        
                                        // Non-replaceable embedded objects are unloaded instead of
                                        // drawn.
                                        if( !embeddedDI.replaceable ) {
                                            // flush replaceable objects
                                            objects.unloadObject( embeddedDI.pupId );
                                        } else {
                                            // load replacement object data
                                            slot = embeddedDI.replacementId; 
                                            // The replacement is drawn at the embedded object's
                                            // position and, like a plain area, moves the anchor by
                                            // its height; its result does not affect layout.
                                            object = objects.getObject( slot );
                                                
                                            if( object != null ) {
                                                renderObject( xPos, yPos, object, okHeight, true );
                                                
                                                // keep a copy of this area's position in the current object 
                                                xAnchor = xPos;
                                                yAnchor = yPos + okHeight[ 0 ];
                                            } else {
                                                // A missing replacement is unloaded so the object
                                                // manager can fetch it again.
                                                objects.unloadObject( slot );
                                            }
                                        }
                                        
                                        break;
                                }
                                break;
                            }
                        }
                        
                        // abort on unrenderable areas
                        if( ( instruction == 0 ) && !attached ) layout = false;
                    }
                } catch( final OutOfMemoryError err ) {
                    throw( err );
                } catch( final Exception exception ) {
                    throw( exception );
                }          
            } // end for

            // Areas are re-sorted only once, after every record in the pass has stored its
            // position.
            if( geometryState.needsRefresh() ) {
                geometryState.sortAreas();
            }
            // Any other instruction value leaves the record undrawn, though its position was
            // already stored.
            if( layout ) result = true;
        } // end if
                                             
        return result;
    }
    
    
    /**
     * Draw the current object to screen
     */
    public final synchronized boolean render( final GraphicsWrapper graphics ) {
        // used for resets only
        Rectangle bounds = null;
        
        try {
            // if there is a drawable object then display it...
            if( this.surface != null ) {  
                final GeometryState geometryState = router.activeQueue();
                   
                // fast render mode
                if( geometryState.isManualMode() ) {
                    // only draw while the geometry state is active
                    if( geometryState.isActive() ) { 
                        // In manual mode only the current object's slot rectangle is painted, so
                        // updates stay inside that object.
                        final int[] data = surface.getData();
        
                        // determine drawing limits
                        if( ( bounds = computeBounds( currentObject, data ) ) != null ) {
                            // computeBounds returns null when there is no current object or its
                            // slot is not in the commands, and then nothing is painted.
                            paintRegion( bounds, geometryState, graphics );
                        }
                    }
                                       
                // normal render mode
                } else {
                    // only paint if the refresh belongs to the current surface
                    final int surfaceId = surface.pupId;               
                    // Normal mode paints only when the geometry state's current id matches this
                    // surface, so a refresh meant for another surface is ignored.
                    final int refreshId = geometryState.getCurrentId();
                    
                    // clip to the full drawing bounds
                    if( ( surfaceId == refreshId ) && geometryState.isActive() ) {                    
                       // This uses the bounds field, not the pooled local, so nothing here goes
                       // back to the pool.
                       paintRegion( this.bounds, geometryState, graphics );
                    }
                }   
            }
        } finally {
            // Only the manual-mode rectangle is ever assigned to the local, so only that pooled
            // rectangle is returned here.
            PoolRegistry.release( bounds );
        }
            
        // Always true; callers cannot tell from this whether anything was painted.
        return true;
    }
    
    
    /**
     * Sets the clip directly instead of pushing it, so the caller's clip on this context is
     * replaced and not restored here.
     */
    private synchronized boolean paintRegion( final Rectangle bounds,
                                             final GeometryState geometryState,
                                             final GraphicsWrapper graphics        ) {
        graphics.setClip( bounds.x, 
                             bounds.y, 
                             bounds.width, 
                             bounds.height );
        
        // retrieve areas
        final Area selectedArea = geometryState.getSelectedArea();
        // The selected area is painted before the pending one, so where they overlap the pending
        // outline is drawn on top.
        if( selectedArea != null ) paintArea( selectedArea, graphics );
        final Area pendingArea = geometryState.getPendingArea();
        if( pendingArea != null ) paintArea( pendingArea, graphics );
        
        return true;
    }
    
    
    /**
     * Saves and restores the context colour so that stroking an area does not change the colour
     * used by later drawing.
     */
    private void paintArea( final Area area, final GraphicsWrapper graphics ) {
        // store current renderColor
        final int oldColour = graphics.getColor();
        
        // draw outline in the area colour
        graphics.setColor( area.colour );
        
        // strokeArea sets the area colour again and manages its own clip.
        strokeArea( area, graphics );
        
        // restore old renderColor
        graphics.setColor( oldColour );
    }
    
    
    // ------------------------------------------------------------------------------------------
    // RENDER HELPER ROUTINES
    // ------------------------------------------------------------------------------------------  
    private synchronized boolean renderRun( final int x, 
                                                         final int y, 
                                              final ScrollArea run ) {
        // Cleared when any item with a loaded object fails to render or is disabled.
        boolean layout    = true;
        
        try {
            // initialise layout vector at first drawn
            if( renderState.isDetached() ) renderState.attach( x, y, run );
                
            // push run clip
            pushClip( renderState.getArea() );
            
            int overallHeight = 0;
    
            // empty runs take their height from the drawn items
            boolean idle = false; 
            // Only a run that is empty and disabled takes its height from the items drawn in this
            // pass.
            if( run.isEmpty && !run.enabled ) {
                idle = true;
            }
    
            int xAnchor = x;
            int yAnchor = y;
            int xPos, yPos;
    
            // LOAD AREA DATA
            final int[] data = run.items;
            int instruction;
            int slot, wrapOffset;
    
            // geometry
            int dx, dy;
    
            // wrapping objects
            ScrollBar bar;
    
            // render context
            PupBundle encodedObject;
            boolean rendered;
            int[] okHeight;
            
            // Item records use the same five-int layout as surface records, with the third int
            // selecting anchor-relative placement.
            final GeometryState geometryState = router.activeQueue();
    
            // plot each scroll item
            for( int i = 0; i < data.length; i += 5 ) {
                // reset object rendered flag
                rendered = false;
    
                // Records whose slot has no loaded object are skipped without affecting layout.
                instruction = data[ i ];
                slot = data[ i + 1 ];
                wrapOffset = data[ i + 2 ];   
                dx = data[ i + 3 ];
                dy = data[ i + 4 ];  
    
                encodedObject = objects.getObject( slot );  
                if( encodedObject != null ) {
                    // RELATIVE NESTED AREA POSITIONING
                    if( wrapOffset == 1 ) {
                        // Relative items stack under the previous non-bar item; others are placed
                        // from the run's own origin.
                        xPos = xAnchor + dx;
                        yPos = yAnchor + dy;
                    } else {
                        xPos = x + dx;
                        yPos = y + dy;
                    }
    
                    // store data about this sub-area
                    geometryState.setAreaValues( slot, xPos, yPos );
                    
                    // An item with any instruction other than 0 keeps rendered false, so it marks
                    // the run's layout as failed.
                    if( instruction == 0 ) {
                        // if this is a PWSI embedded element draw scrolling icon! 
                        if( encodedObject instanceof ScrollBar ) {
                            bar = (ScrollBar)encodedObject;
                            
                            int glyphHeight;
    
                            // if we have no hint then draw 20% of the run height
                            if( ( run.itemCount != 0 ) && ( run.enabled ) ) {
                                // With an item count, the bar height is the run's y value squared
                                // over the count; for example y 40 and 8 items give 1600 / 8 =
                                // 200.
                                glyphHeight = (int)( (float)( run.y * run.y ) / run.itemCount );
                            } else {
                                // Without an item count, or when the run is disabled, the bar gets
                                // a fifth of the run's y value, for example 20 for 100.
                                glyphHeight = (int)( 0.2 * run.y );
                            }
                            
                            // Bars do not move the anchor and do not add to the run's measured
                            // height.
                            rendered = drawGlyphPacket( xPos, yPos, glyphHeight, bar );
                        
                        // draw embedded PULP/PULI and image data                      
                        } else { 
                            okHeight = new int[ 1 ];
                            // Non-bar items are offset by the layout item's origin and drawn
                            // without their own clip, so only the run clip pushed above limits
                            // them.
                            rendered = renderObject( xPos + renderState.getOriginX(), 
                                                     yPos + renderState.getOriginY(), 
                                                     encodedObject, okHeight, false );
        
                            xAnchor = xPos;
                            yAnchor = yPos + okHeight[ 0 ];
                            
                            // The total height of non-bar items becomes the run height when an
                            // idle run lays out completely.
                            overallHeight += okHeight[ 0 ];
                        }
                    }
                        
                    // A disabled object marks the run's layout as failed even if it drew, so
                    // measureSequence clearing enabled also fails the run.
                    if( !rendered || !encodedObject.enabled ) layout = false;
                }              
            } // end for  
            
            // The measured height is written back only after every item succeeded, so a partial
            // pass never fixes a wrong height.
            if( layout && idle ) {
                // update layout item with true values, this CAN ONLY HAPPEN WHEN EMPTY
                renderState.updateHeight( overallHeight );
                
                // The canvas is hidden once the layout item's height has been updated.
                canvas.hide();  
            }
        } catch( final OutOfMemoryError err ) {
            throw( err );
        } catch( final Exception t ) {
            throw( t );
        } finally {    
            // restore prior clip
            popClip();
        }
        
        // The run clip is popped in finally, so the saved clip stays balanced even when an item
        // throws.
        return layout;
    }
    
    
    /**
     * Draw select/cancel devices over the PWSI object
     */
    private synchronized boolean drawGlyphPacket( final int x, 
                                                        final int y, 
                                                        final int height, 
                                            final ScrollBar iPacket ) {   
        // Stays true unless renderClipped rejects the bar outline.
        boolean rendered  = true;
        final PUPRawPacket packet;
        
        Rectangle bounds = null;
        
        try {
            // initialise rectangular bounds from drawins
            bounds = PoolRegistry.getRectangle();
            // The bar's x and y values are used as the clip's width and height at the given
            // position.
            bounds.set( x, y, iPacket.x, iPacket.y );
        
            // push clip and set new
            pushClip( bounds );
            
            // A dirty layout item is told where the bar is before the outline is drawn.
            if( renderState.isDirty() ) renderState.placeBar( x, y, iPacket );
                        
            // extract graphic outline
            packet = iPacket.getPackets()[ 0 ];
            
            // render overlay    
            final RectanglePacket ip = (RectanglePacket)packet.decode();
            
            // Only the first rectangle of the first packet is drawn as the bar outline; other
            // rectangles are ignored.
            final Rectangle rect = ip.rectangles[ 0 ];
            if( !renderClipped( x + rect.x, 
                                           y + rect.y, 
                                                 rect  ) ) rendered = false;    
            PoolRegistry.rectanglePacket.reset();
                                
            // The overlay is drawn even when the outline failed, using the height the caller
            // chose.
            drawOverlay( height, iPacket );
        } catch( final Exception e ) {
            throw( e );
        } finally {
            // restore clipping region
            popClip();
                
            // recycle bounds rectangle
            PoolRegistry.release( bounds );
        }
        
        return rendered;
    }
    
    
    // ------------------------------------------------------------------------------------------
    // FORMATTED RENDERING ROUTINES
    // ------------------------------------------------------------------------------------------  
    private synchronized boolean renderObject( final int x, 
                                                 final int y,
                                            final PupBundle encodedObject,
                                                 final int[] okHeight,
                                                final boolean perimeterClip ) {  
        // Returns false without drawing when the dictionary the object needs is not available yet.
        try {
            boolean ok = true;
        
            // cache PULI packet on first drawn of object
            DictionaryPacket dictionary = null;                 
            // Only objects with dictionary entries need one; others are drawn with a null
            // dictionary.
            if( encodedObject.hasEntries() ) {
                final int count = encodedObject.getCount();
                
                // we resolve & cache PULI items whenever an object requests, a fetch may be needed
                dictionary = objects.getItem( count );
                // A null dictionary makes the object fail; renderCommands then counts a draw
                // record as failed, and renderRun marks its layout as failed.
                if( dictionary == null ) ok = false;
            }
            
            // Before any packet runs, the reported height is the object's stored height; a text
            // packet can replace it below.
            if( ok ) {
                // assume we rendered object
                okHeight[ 0 ] = encodedObject.y;
                    
                // we can only reliably CLIP if the object is non-empty
                final boolean clip = ( ( encodedObject.y != 0 ) && ( perimeterClip ) );
                    
                Rectangle clipBounds = null;
                PUPRawPacket[]    packets;
                    
                try {
                    // Objects with zero height or drawn with perimeterClip false get no clip of
                    // their own and rely on whatever clip is active.
                    if( clip ) {
                        clipBounds = PoolRegistry.getRectangle();
                        
                        // The clip is as wide as the canvas from x onward and as tall as the
                        // object, so only vertical overflow is cut.
                        clipBounds.set( x, 
                                       y, 
                                       canvas.getWidth(), // HACK TO RENDER AREAS UP TO REAL SIZE, NOT CROPPED
                                       encodedObject.y );
                        pushClip( clipBounds );
                    }
    
                    final GlyphAttributesPacket glyphAttributes = PoolRegistry.glyphAttributes;
                    
                    // Packets run in array order; each handled subtype overwrites ok, so the
                    // result reflects only the last such packet.
                    packets = encodedObject.getPackets();
                    
                    PUPRawPacket packet;
                    for( int i = 0; i < packets.length; i++ ) {
                        // iPacket type
                        packet = packets[ i ];
                        
                        switch( packet.subtype ) {
                            // sprite sequence
                            case 0: {
                                // Sprite sequences always leave ok true; missing sprites are drawn
                                // as placeholders inside drawSpriteSeq.
                                drawSpriteSeq( x, 
                                                 y, 
                                               packet  );
                                
                                // missing sprites do not fail the object
                                ok = true;
                                break;
                            }
                            
                            // rectangles
                            case 1: {
                                // Rectangles fail if any one of them is rejected by renderClipped.
                                ok = drawRectangles( x, 
                                                        y, 
                                                      packet  );
                                break;
                            }   
                            
                            // glyph sequence
                            case 2: {
                                // The shared attribute packet holds whatever the last subtype-3
                                // packet decoded, so attribute packets must come before the glyph
                                // sequences they style.
                                ok = drawGlyphSeq( x, 
                                                   y, 
                                              packet, 
                                  glyphAttributes, 
                                               dictionary  );
                                break;
                            }
                            
                            // glyph attributes, decoded into the shared pooled packet
                            case 3: {
                                // The attribute fields are read from the packet bytes in order: a
                                // 4-bit type, a 3-bit subtype, glyphIndex, unitsPerEm, 6-bit
                                // flags, a 1-bit bold flag and three 3-bit values packed into
                                // italic.
                                final ByteBuf buf = PoolRegistry.acquireBuffer();
                                
                                try {
                                    buf.setBytes( packet.getBytes() );
                                    // The fields are written straight into the shared pooled
                                    // packet, so later glyph sequences in any object use these
                                    // values until another attribute packet replaces them.
                                    glyphAttributes.type     = buf.readBits( 4 );
                                    glyphAttributes.subtype  = buf.readBits( 3 );
                                    glyphAttributes.glyphIndex = buf.readBits( -13 );
                                    glyphAttributes.unitsPerEm = buf.readBits( -13 );
                                    glyphAttributes.flags      = buf.readBits( 6 );
                                    glyphAttributes.bold       = buf.readBitsAsByte( 1 ) != 0;
                                    glyphAttributes.italic     = ClientUtils.packTriple( buf.readBitsAsByte( 3 ), 
                                                                                   buf.readBitsAsByte( 3 ), 
                                                                                   buf.readBitsAsByte( 3 ) );
                                    glyphAttributes.length = 7;
                                } catch( final ProtocolException e ) {
                                    PUPPacket.throwWithContext( e, "GlyphAttributesPacket.initialise" );
                                } catch( final OutOfMemoryError err ) {
                                    throw( err );
                                } finally {
                                    PoolRegistry.releaseBuffer( buf );
                                }
                                
                                ok = true;
                                break;
                            }
                            
                            // text
                            case 5: {
                                // The text measurement fills this with the total vertical advance
                                // of all lines.
                                final int[] renderOffset = new int[ 1 ];
                                
                                final RawTextPacket ins = (RawTextPacket)packet.decode();             
                            
                                // determine size of object
                                ok = measureSequence( x, y, encodedObject, renderOffset, ins );                      
                                // A zero advance keeps the object's stored height; otherwise the
                                // height becomes the text origin plus the advance, for example 4
                                // plus lines of 12 and 14 gives 30.
                                if( renderOffset[ 0 ] != 0 ) {
                                    okHeight[ 0 ] = ins.originY + renderOffset[ 0 ];
                                }
                                
                                break;
                            } 
                        } // end switch
                    } // end for
                } catch( final Exception e ) {
                    throw( e );
                } finally {
                    if( clip ){ 
                        popClip();
                        PoolRegistry.release( clipBounds );
                    }
                }
            }   
        
            // A missing dictionary, or a failure in the last handled packet, makes this false.
            return ok;
        } catch( final Exception e ) {
            throw( e );
        }
    }    
    
    
    /**
     * Draw with a target context
     */
    protected final void drawObjectAt( final PupBundle object, final int[] data ) {
        // Draws one object at the position its pupId has in the given command array, with
        // perimeter clipping on.
        int slot, x, y;
       
        // maps the returned slot value into the current array
        Rectangle bounds = null;
        try {
            // The x and y are read two and three ints past the index returned by findSlot; an
            // index of -1 means the object is absent and nothing is drawn.
            if( ( slot = ClientUtils.findSlot( object.pupId, data ) ) != -1 ) {
                x = data[ slot + 2 ];
                y = data[ slot + 3 ];
        
                // install new clipping bounds    
                bounds = PoolRegistry.getRectangle();
                bounds.set( x, y, object.x, object.y );
                
                final int[] okHeight = new int[ 1 ];
                // The drawing result and the height reported by renderObject are discarded here.
                renderObject( x, y, object, okHeight, true );
            } 
        } catch( final OutOfMemoryError err ) {
            throw( err );
        } catch( final Exception e ) {
            throw( e );
        } finally {                                                  
            // release clipping rectangle to pool
            PoolRegistry.release( bounds );
        }
    }
    
    
    /**
     * Get the bounds for a given object slot
     * 
     * @returns a pooled rectangle, or null if the object has no slot
     */
    private static Rectangle computeBounds( final PupBundle encodedObject, final int[] data ) {
        // The caller owns the returned pooled rectangle and must release it; render does so in its
        // finally block.
        Rectangle bounds = null;
        
        int slot;
        int x, y;

        // maps the returned slot value into the current array                       
        if( encodedObject != null && ( slot = ClientUtils.findSlot( encodedObject.pupId, 
                                                                       data                ) ) != -1 ) {
            // The position comes from the record found for the object, and the size from the
            // object's own x and y values.
            x = data[ slot + 2 ];
            y = data[ slot + 3 ];
    
            // install new clipping bounds    
            bounds = PoolRegistry.getRectangle();
            bounds.set( x, y, encodedObject.x, encodedObject.y );
        }
        
        // Null when there is no object or its pupId has no slot in the data.
        return bounds;
    }
    
    
    
    /**
     * Render a PUPS-PULI conformant graphics sequence
     */
    private synchronized boolean drawGlyphSeq( final int x, 
                                                        final int y, 
                                            final PUPRawPacket iPacket, 
                               final GlyphAttributesPacket attributes,
                                             final DictionaryPacket dictionary                   ) {
        // Any glyph that is not drawn, whether unresolved or missing from the cache, makes the
        // sequence fail while the remaining glyphs are still drawn.
        boolean rendered  = true;
        PUPGlyphSeqPacket gip   = null;
        
        // error - dictionary pointer should never be null
        if( dictionary == null )   return false;
        if( attributes == null )   return false;
                            
        try {
            // The decoded sequence comes from a pool and is returned in finally, so its byte data
            // must not be used after this method ends.
            gip = 
                    (PUPGlyphSeqPacket)
                    iPacket.decode();
            
            
            // RENDERING VARIABLES
            int xPos = attributes.glyphIndex + x;
            // The start point is the attribute packet's glyphIndex and unitsPerEm offsets added to
            // the object position.
            int yPos = attributes.unitsPerEm + y;
            
            // advance the shared attributes for the next sequence
            if( attributes.bold ) {
                // Each sequence moves the shared attributes by flags, down when bold is set and
                // right otherwise, so the next sequence starts further along; for example
                // glyphIndex 10 and flags 12 place the next sequence 22 to the right of x.
                attributes.unitsPerEm += attributes.flags;
            } else {
                attributes.glyphIndex += attributes.flags;
            }
            
            // Byte cursor into the sequence data; it advances one byte per glyph, plus two more
            // for each escaped entry.
            int data_i = 0;
            
            int xoffset = 0;
            // pooled italicised copy, released after drawing
            Glyph glyph;
            Glyph source;
            boolean drawn;
            
            // Each glyph is either one dictionary byte or an escape byte 255 followed by a
            // two-byte index, high byte first.
            final byte[] data = gip.data.data;
            
            for( int i = 0; i < gip.glyphCount; i++ ) {
                drawn = false;
                glyph = null;
                
                try {
                    int entry;
                    
                    int index = -1;
                        
                    // load unresolved glyph index or macro shortcode
                    entry = data[ data_i ] & 0xFF;
                
                    // escaped entry, followed by a 16-bit glyph index
                    if( ( entry == 255 ) || 
                        ( entry == -1  )    ) {
                        data_i++;
                        // Example: after the escape, bytes 0x01 and 0x2C give index 256 + 44 =
                        // 300.
                        index = ( data[ data_i ] << 8 ) & 0x00FF00;
                        
                        data_i++;
                        index |= ( data[ data_i ] & 0x0000FF );
                        
                    // dictionary resolved glyph
                    } else {
                        // check size, maps the returned slot value into the current array 
                        if( ( entry >= dictionary.words.length ) || 
                              ( ( index = dictionary.words[ entry ] ) == -1 )               ) {
                            // A byte beyond the dictionary or mapping to -1 leaves the glyph
                            // undrawn and asks the object manager to unload the dictionary so it
                            // can be fetched again.
                            objects.unloadItem( dictionary.sequence );
                        }
                    }
                
                    // draw the retrieved glyph
                    if( index != -1 ) {
                        // The glyph comes from the shared resource cache; a miss is handled below
                        // by unloading the mesh.
                        source = ResourceCache.getGlyph( index );
            
                        if( ( attributes.italic != 0 ) && ( source != null ) ) {
                            // PERFORM RUNTIME ITALICISATION
                            source = glyph = ResourceCache.putGlyph( source, attributes.italic );
                        }
                        
                        if( source != null ) {
                            // Per-glyph adjustment is added to the pen offset before drawing, and
                            // the glyph advance after it, so kerning shifts this glyph and every
                            // later one.
                            xoffset += gip.getSign( i );
                            
                            // draw rendered glyph to graphics context
                            drawRawData( source.bitmap.getValues(), 
                                                 0, 
                                                 source.width,
                                                 xPos + xoffset + source.bearingX,
                                                 yPos + source.bearingY,
                                                 source.width,
                                                 source.height,
                                                 true                    );
                    
                            // The advance moves the pen for the next glyph; bearings offset only
                            // this glyph's bitmap.
                            xoffset += source.getAdvance(); 
                            drawn = true;
                    
                        } else {
                            // A missing glyph is unloaded so it can be requested again, and the
                            // sequence is reported as failed.
                            objects.unloadMesh( index );
                        }
                    }
                } catch( final OutOfMemoryError err ) {
                    throw( err );
                } catch( final ProtocolException t ) {
                    throw( t );     
                } finally {                    
                    if( glyph != null ) PoolRegistry.releaseGlyph( glyph );
                }
                
                // Glyphs with an unresolved index also land here, so any gap in the sequence fails
                // it.
                if( !drawn ) rendered = false;                                     
                
                // This moves past the entry byte; escaped entries have already moved past their
                // two index bytes.
                data_i++;
            } // end for
        } catch( final Exception e ) {
            throw( e );
        } finally {
            // The pooled sequence packet goes back even when drawing throws.
            if( gip != null ) PoolRegistry.releaseGlyphSeqPacket( gip );
        }
                                    
        return rendered;
    }
    
        
    /**
     * Lazily render a PULI-PUPS-PUPT text sequence
     */
    private synchronized boolean measureSequence( final int x,  final int y,
                                                final PupBundle encodedObject,
                                                     final int[] offset,
                                                final RawTextPacket ins      ) { 
        // Becomes false if any character slot has no payload or its layout fails, and the final
        // value is also written to the object's enabled flag.
        boolean rendered = true;
        
        try {
            int pivotLine;
            int offsetX = 0;
            
            // Lines start at the packet's origin inside the object and move down by each line's
            // advance.
            final int originX = x + ins.originX;
            final int originY = y + ins.originY;
            
            // render lines of text... NEED TO LAYOUT TEXT IN ROWS AND COLUMNS 
            int packetSlot;
            int xAnchor = originX;
            int yAnchor = originY;
            
            PayloadPacket payload;
            boolean ok;
            int[] renderOffset;
            
            for( int i = 0; i < ins.characterCount; i++ ) {
                packetSlot = ins.characters[ i ];
                
                // null PUPT data, shouldn't really happen though...
                payload = definitions.getPacket( packetSlot );
                // A missing payload still moves down a fixed 10 units so later lines do not
                // overlap.
                if( payload == null ) {
                    ok = false;
                    // Example: three slots where the middle one is missing and the others advance
                    // 12 each give a total of 12 + 10 + 12 = 34.
                    pivotLine = 10;
                
                    yAnchor += pivotLine;
                    offsetX += pivotLine;
                
                // layout text packet
                } else {
                    renderOffset = new int[ 1 ];
                    // Each payload is laid out at the running anchor; only the vertical position
                    // changes between lines, x stays at the text origin.
                    ok = layoutSequence( xAnchor, yAnchor, 
                                      ins, 
                                      payload, 
                                      renderOffset                     );
                    
                    // register position
                    yAnchor += renderOffset[ 0 ];
                    // This local total shadows the offsetX field and is returned through
                    // offset[0]; it grows by the same advances as yAnchor.
                    offsetX += renderOffset[ 0 ];        
                }
                
                // Laying out continues after a failure so the total height still covers every
                // line.
                if( !ok ) rendered = false;
            }
            
            // flag base object as non-finite
            encodedObject.enabled = rendered;
            
            // notify caller  
            offset[ 0 ] = offsetX;
        } catch( final Exception e ) {
            throw( e );
        }        
        
        return rendered;
    }
    
    
    /**
     * Render a PUPS-SEQ conformant graphics sequence
     */
    private synchronized boolean drawSpriteSeq( final int x, 
                                                    final int y, 
                                        final PUPRawPacket iPacket ) {
        // Any missing sprite makes the sequence fail, though a placeholder keeps its place.
        boolean rendered = true;
    
        try {
            // Decoded as an image sequence; the finally block clears the pooled image-sequence
            // data once drawing ends.
            final ImageSequencePacket sip = (ImageSequencePacket)iPacket.decode();
            
            int xpos = x + sip.originX;
            int ypos = y + sip.originY;
            
            CachedImage image;
            
            int imageId;
            byte[] data;
            boolean drawn;
            
            // Ids are read from bytes j+1 and j+2 and the cursor then moves one more, so each id
            // uses three bytes; for example the first two ids come from bytes 1-2 and 4-5.
            for( int i = 0, j = 0; i < sip.byteCount; i++ ) {
                drawn = false;
        
                // draw all images sequentially
                data = sip.data;
                
                // Two bytes form the id high byte first, so 0x00 and 0x2A give 42.
                imageId = ( data[ ++j ] << 8 ) & 0x00FF00;
                imageId |= ( data[ ++j ] & 0x0000FF );
        
                // findSprite may return an image while also queueing it for inflation, so it is
                // drawn either way.
                if( ( image = findSprite( imageId ) ) != null ) {
                    drawSprite( image, xpos, ypos );
                    drawn = true;
                        
                    // Looping sequences lay sprites out left to right; others stack them downwards
                    // by each image's height.
                    if( sip.looping ) xpos += image.width;
                    else              ypos += image.height;
                } else  {
                    // A placeholder is drawn and the fixed offsetX or offsetY field step keeps
                    // later sprites where they would otherwise be.
                    drawPlaceholder( xpos, ypos );
        
                    // still increment for adjacently referenced object
                    if( sip.looping ) xpos += offsetX;
                    else              ypos += offsetY;
        
                    // The missing image is unloaded so it can be fetched again.
                    objects.unloadHolder( imageId );
                }
                    
                if( !drawn ) rendered = false;
        
                j++;
            }
        } catch( final Exception e ) {
            throw( e );
        } finally {
            // The pooled sequence data is dropped in finally, so the decoded byte array is not
            // held after drawing, even when drawing throws.
            PoolRegistry.imageSequencePacket.data = null;
        }              
        
        return rendered;
    }    
    
    
    /**
     * Render a PWSI-PURE conformant region sequence
     */
    private synchronized boolean drawRectangles( final int x, 
                                                         final int y, 
                                             final PUPRawPacket iPacket ) {  
        // Every rectangle is drawn even after one fails; the result is false if any failed.
        boolean rendered  = true; 
        
        try {
            final RectanglePacket packet = (RectanglePacket)iPacket.decode();
            
            final int length = packet.rectangles.length;
            
            Rectangle rect;
            for( int i = 0; i < length; i++ ) {
                rect = packet.rectangles[ i ];
                
                // Rectangles are stored relative to the object and moved to its position before
                // drawing.
                if( !renderClipped( rect.x + x, 
                                        rect.y + y, 
                                             rect       ) ) rendered = false;
            }
        } catch( final Exception e ) {
            throw( e );
        } finally {
            // The pooled rectangle packet is reset in finally once all rectangles have been drawn.
            PoolRegistry.rectanglePacket.reset();
        }                
    
        return rendered;
    }
    
    
    // ------------------------------------------------------------------------------------------
    // THICK LINE ROUTINES   
    // ------------------------------------------------------------------------------------------
    private static void drawLine( final int x1, final int y1, final int x2, final int y2,
                                                                  final GraphicsWrapper graphics ) { 
        // Draws a single-pixel line; drawThickLine builds wider strokes from repeated calls.
        graphics.drawLine( x1, y1, x2, y2 );
    }
    
    
    /**
     * Depths of 0 or 1 draw only the centre line; depth 3 draws the centre plus three lines offset
     * by 1, 2 and 3 pixels.
     */
    private synchronized boolean drawThickLine( final int x1, final int y1, final int x2, final int y2, 
                                                    final int depth, final GraphicsWrapper graphics ) {
        // DRAW CENTRE LINE
        drawLine( x1, y1, x2, y2, graphics );
        
        // PERFORM BORDER AUGMENTATION ACCORDING TO DIRECTION
        if( depth > 1 ) {
            // Only exactly vertical lines are thickened sideways; every other line, diagonals
            // included, is thickened vertically.
            if( x1 == x2 ) {
                // left side
                if( y1 > y2 ) {
                    for( int i = 1; i <= depth; i++ ) {
                        drawLine( x1 + i, y1, x2 + i, y2, graphics );
                    }
                // right side
                } else {
                     for( int i = 1; i <= depth; i++ ) {
                         drawLine( x1 - i, y1, x2 - i, y2, graphics );
                     }
                }
            // horizontal
            } else {
                // For axis-aligned lines the offset lines fall on the right-hand side of travel
                // from the first point to the second in screen coordinates: leftward lines grow
                // upward, rightward lines downward.
                if( x1 > x2 ) {
                    // south side
                    for( int i = 1; i <= depth; i++ ) {
                        drawLine( x1, y1 - i, x2, y2 - i, graphics );
                    }
                } else {
                    // north side
                    for( int i = 1; i <= depth; i++ ) {
                        drawLine( x1, y1 + i, x2, y2 + i, graphics );
                    }
                }
            }
        }
        
        return true;
    }
    
    
    /**
     * Strokes the area's closed outline using its transformed points, colour and depth, with
     * drawing failures swallowed.
     */
    private synchronized void strokeArea( final Area area, final GraphicsWrapper graphics ) {
        Rectangle bounds = null;
        
        try {
            int x1 = 0;
            int x2 = 0;
            
            int y1 = 0;
            int y2 = 0;
                    
            // store previous clip
            bounds = PoolRegistry.getRectangle();
            // The caller's clip is copied into a pooled rectangle so it can be restored after the
            // area's own clip.
            bounds.set( graphics.getClipX(),
                            graphics.getClipY(),
                            graphics.getClipWidth(),
                            graphics.getClipHeight() );
            
            // clip to area bounds
            final Rectangle areaBounds = area.getBounds();
            // The clip is widened by one pixel on each side so border lines at the area's bounds
            // are not cut off.
            graphics.setClip( areaBounds.x - 1, 
                                 areaBounds.y - 1, 
                                 areaBounds.width + 2, 
                                 areaBounds.height + 2 );
            
            // Transformed coordinates are used, so the outline is drawn where the area currently
            // appears on screen.
            final int x[] = area.transformedXs;
            final int y[] = area.transformedYs;
            
            // determine poly to check
            final int points = area.getPointCount();
            
            // DRAW AREA
            final int tx = x[ 0 ];
            final int ty = y[ 0 ];
                
            // use the area colour to draw the poly set
            graphics.setColor( area.colour );
                
            // draw all edges
            for( int i = 0; i < points; i++ ) {
                if( i == 0 ) {
                    x1 = tx;
                    y1 = ty;
                } else {
                    // Each edge goes from the current point back to the previous one, so
                    // thickening in drawThickLine falls on one consistent side for a given winding
                    // order.
                    x2 = x[ i ];
                    y2 = y[ i ];
                    
                    // draw line onto graphics context
                    drawThickLine( x2, 
                                     y2, 
                                     x1, 
                                     y1, 
                                     area.depth, 
                                     graphics );            
                    
                    // The current point becomes the previous point for the next edge.
                    x1 = x2;
                    y1 = y2;
                }
            } 
            
            // connect first point
            drawThickLine( tx, 
                             ty, 
                             x1, 
                             y1, 
                             area.depth, 
                             graphics                  );       
            
            // restore old clip
            graphics.setClip( bounds.x, 
                                 bounds.y, 
                                 bounds.width, 
                                 bounds.height );
        } catch( final Exception e ) {
            // drawing failures are ignored
        } finally {          
            // recycle clip rectangle
            if( bounds != null ) PoolRegistry.release( bounds );
        }
    }
    
    
    // ------------------------------------------------------------------------------------------
    // RESOURCE METHODS
    // ------------------------------------------------------------------------------------------      
    private CachedImage findSprite( final int imageId ) {
        // Returns the sprite even when it still needs inflating; null means neither cache knew the
        // id.
        CachedImage sprite = null;
        
        try {
            boolean     requiresResidencyAssurance   = false;
            boolean     fetchedFromSpriteCache = false;
            
            // check quick-access image cache
            if( ( sprite = spriteCache.get( imageId ) ) != null ) {
                // sprite cache hit!
                fetchedFromSpriteCache = true;
            }
            
            // fetch cached resource from the definitions
            if( sprite == null ) {
                // The definitions pipeline is consulted only after the quick-access cache misses.
                sprite = definitions.getPipeline().getItem( imageId );
            }
            
            if( sprite != null ) {
                // check residency status if uncompressed
                if( sprite.isUncompressed() && !sprite.isInflated() ) {
                    // Uncompressed sprites that are not inflated yet are kept out of the
                    // quick-access cache until they are ready.
                    requiresResidencyAssurance = true;
                } else if( !fetchedFromSpriteCache ) {
                    // Resolved sprites go into the quick-access cache only when they did not come
                    // from it, so a hit is never inserted twice.
                    spriteCache.put( sprite );
                }
            }
                                            
            // need to deflate before we can render the image
            if( requiresResidencyAssurance ) {   
                // also assures residency in ResourceCache
                session.enqueueResponse( imageId, sprite );
            }
        } catch( final ProtocolException e ) {
            // return whatever was resolved so far
        }
        
        // If a ProtocolException interrupts the lookup, whatever was found before it is returned.
        return sprite;
    }
    
    
    /**
     * Preloads a batch of images into the quick-access cache; the next reset clears them again.
     */
    public final void cacheSprites( final CachedImage[] images ) {
        spriteCache.putAll( images );
    }
    
    
    
    /**
     * Reset renderer state
     */
    private void reset( final boolean spriteCacheReset ) {
        // reset sprite cache
        spriteCache.clear();      
        // delete current di
        surface = null;   
        // reset current drawing object
        currentObject = null;
        
        // Discarding saved clips here releases none of them to the pool; they are dropped along
        // with the surface they belonged to.
        dirtyStack.clear();   
    }
}
// end AbstractRenderer
