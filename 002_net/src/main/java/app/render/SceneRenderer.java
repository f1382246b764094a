/*
 * Draws a server-described scene onto a MIDP Graphics and provides static helpers that serialize
 * scene data and manage RMS record stores. drawScene walks the scene's index array in five-int
 * entries and fetches each segment from the SegmentCache. Each segment then goes, by type, to
 * drawElement (which runs the segment's packets: images, rectangles, glyph runs, text layouts), to
 * drawSequence (a scrollable container clipped to the ScrollArea bounds) or to
 * drawAnimatedElement. The draw methods share a stack of saved clip rectangles borrowed from
 * CacheRegistry, a ring cache of image tiles and a five-slot cache of wrapped text. reset clears
 * all of this, and setScene calls reset. Every draw reports completeness as a boolean, and a frame
 * in which everything drew triggers one model refresh per scene.
 */
package app.render;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import net.belralia.client.ArrayUtil;
import net.belralia.client.BaseResponse;
import net.belralia.client.CacheEntry;
import net.belralia.client.ChunkedResponse;
import net.belralia.client.ClientStats;
import net.belralia.client.CompositePacket;
import net.belralia.client.Glyph;
import net.belralia.client.ImageLoader;
import net.belralia.client.ImageTile;
import net.belralia.client.ListElement;
import net.belralia.client.MessageResponse;
import net.belralia.client.MidletController;
import net.belralia.client.Rectangle;
import net.belralia.client.ResourceResponse;
import net.belralia.client.Settings;
import net.belralia.client.SlotStack;
import net.belralia.client.StatsResponse;
import net.belralia.client.TextRecord;
import net.belralia.client.caching.CacheRegistry;
import net.belralia.client.caching.CacheTables;
import net.belralia.client.comms.SegmentCache;
import net.belralia.client.comms.protocol.pup.IntArrayPacket;
import net.belralia.client.comms.protocol.pup.LayoutPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.client.comms.protocol.pup.PositionPacket;
import net.belralia.client.comms.protocol.pup.PupRecord;
import net.belralia.client.comms.protocol.pup.RectanglePacket;
import net.belralia.client.comms.protocol.pup.TileImagePacket;
import net.belralia.shared.BitReadException;
import net.belralia.shared.ByteBuf;

/**
 * Holds the drawing state for one scene at a time; nearly every instance method is synchronized on
 * the renderer, so a paint and a scene swap never interleave.
 */
public class SceneRenderer {
   private MidletController gameModel;
   private SegmentCache connection;
   private SplashCanvas canvas;
   private CompositePacket scene;
   private SlotStack clipStack;
   /**
    * Size of the placeholder image, used to advance the image flow when a real tile is not
    * available yet.
    */
   private int imageWidth;
   private int imageHeight;
   private Image placeholderImage;
   private ScrollArea renderState;
   /**
    * Slot of imageCache written most recently; -1 means nothing written yet, so the first store
    * lands in slot 0.
    */
   private int cacheIndex;
   private ImageTile[] imageCache;
   /**
    * Set after the first frame in which every segment drew completely, so gameModel.refresh runs
    * once per scene until reset clears it.
    */
   private boolean redrawQueued;
   private Rectangle viewport;
   /**
    * Element drawn on top of the scene after each paint; paint casts it to CacheEntry, so only
    * CacheEntry instances may be set here.
    */
   private BaseResponse pendingElement;
   /**
    * Wrapped-text styles keyed by record id; slots are filled first-free and emptied only by
    * reset, so once all five are taken, new styles are built on every draw but not kept.
    */
   private TextStyle[] textCache;

   /**
    * Builds a renderer whose viewport covers the whole canvas; the clip stack can hold ten saved
    * clips, enough for the nesting of sequence, animated element and element clips.
    */
   public SceneRenderer(MidletController model, SegmentCache segments, SplashCanvas splashCanvas) {
      this.cacheIndex = -1;
      this.gameModel = model;
      this.connection = segments;
      this.canvas = splashCanvas;
      this.imageCache = new ImageTile[Settings.localImageCacheMaxSize];
      this.textCache = new TextStyle[5];
      this.placeholderImage = ImageLoader.getMissingImage();
      this.imageWidth = this.placeholderImage.getWidth();
      this.imageHeight = this.placeholderImage.getHeight();
      int width = splashCanvas.getWidth();
      int height = splashCanvas.getHeight();
      this.clipStack = new SlotStack(10);
      (this.viewport = new Rectangle()).set(0, 0, width, height);
      this.renderState = new ScrollArea();
      this.redrawQueued = false;
   }

   /**
    * Only the size changes; the viewport origin stays at 0,0.
    */
   public final void setViewportSize(int width, int height) {
      this.viewport.set(0, 0, width, height);
   }

   /**
    * Calls reset before assigning so that tiles, text styles and scroll state from the old scene
    * are not reused, then asks the VM to collect what the old scene held.
    */
   public final synchronized void setScene(CompositePacket newScene) {
      this.reset();
      this.scene = newScene;
      System.gc();
   }

   /**
    * Returns the renderer to its freshly built state; with cacheIndex back at -1 the image ring
    * restarts at slot 0, and clearing redrawQueued lets the next complete frame refresh the model
    * again.
    */
   public final synchronized void reset() {
      this.scene = null;
      this.renderState.reset();
      this.cacheIndex = -1;
      ArrayUtil.clear(this.imageCache);
      this.pendingElement = null;
      ArrayUtil.clear(this.textCache);
      this.clipStack.clearAll();
      this.redrawQueued = false;
   }

   public final synchronized void setPendingElement(BaseResponse element) {
      this.pendingElement = element;
   }

   public final synchronized void clearPendingElement() {
      this.pendingElement = null;
   }

   /**
    * Draws only while the model reports state 12; otherwise the graphics are left untouched and no
    * timing is recorded.
    */
   public final void paint(Graphics graphics) {
      int state;
      if ((state = this.gameModel.getState()) == 12) {
         long start = System.currentTimeMillis();
         this.drawScene(graphics);
         // The overlay is placed by finding the entry's frameIndex in the scene indices; if it is
         // found at position k, x is indices[k+2] and y is indices[k+3], and it is drawn with
         // clipping to its own height.
         if (this.pendingElement != null) {
            Rectangle bounds = null;

            try {
               CacheEntry entry = (CacheEntry)this.pendingElement;
               int[] indices = this.scene.getIndices();
               int index;
               if ((index = ArrayUtil.indexOf(entry.frameIndex, indices)) != -1) {
                  int x = indices[index + 2];
                  int y = indices[index + 3];
                  (bounds = CacheRegistry.getRectangle()).set(x, y, entry.priority, entry.sequence);
                  // Receives the overlay's height, which paint does not use further.
                  int[] heights = new int[1];
                  this.drawElement(x, y, this.pendingElement, heights, true, graphics);
               }
            } catch (OutOfMemoryError e) {
               throw e;
            } catch (Exception e) {
               throw e;
            } finally {
               CacheRegistry.releaseRectangle(bounds);
            }
         }

         long end;
         // Time spent in drawScene plus the overlay is added to ClientStats.gcTime, and gcCount
         // grows by one for each painted frame.
         long elapsed = (end = System.currentTimeMillis()) - start;
         ClientStats.gcTime += elapsed;
         ++ClientStats.gcCount;
      }

   }

   public final ScrollArea getRenderState() {
      return this.renderState;
   }

   /**
    * Scrolls up by one step only when the scroll state is unchanged, and repaints only if scrollUp
    * reports that the view moved.
    */
   public final void repaintIfAdvanced() {
      if (this.renderState.isUnchanged()) {
         for(int i = 0; i <= 0; ++i) {
            boolean moved;
            if (moved = this.renderState.scrollUp()) {
               SplashCanvas target = this.canvas;
               target.repaint();
            }
         }
      }

   }

   /**
    * Mirror of repaintIfAdvanced: one scrollDown step, with a repaint only if it moved.
    */
   public final void repaintIfRetreated() {
      if (this.renderState.isUnchanged()) {
         for(int i = 0; i <= 0; ++i) {
            boolean moved;
            if (moved = this.renderState.scrollDown()) {
               SplashCanvas target = this.canvas;
               target.repaint();
            }
         }
      }

   }

   /**
    * Saves the current clip in a pooled rectangle before narrowing it; every call must be matched
    * by popClip or the stack grows and the outer clip is never restored.
    */
   private synchronized void pushClip(Graphics graphics, Rectangle clip) {
      Rectangle saved;
      (saved = CacheRegistry.getRectangle()).set(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
      this.clipStack.push(saved);
      graphics.setClip(clip.x, clip.y, clip.width, clip.height);
   }

   /**
    * Restores the clip saved by the matching pushClip and returns its rectangle to the pool; an
    * empty stack leaves the current clip as it is.
    */
   private synchronized void popClip(Graphics graphics) {
      Rectangle saved;
      if ((saved = (Rectangle)this.clipStack.pop()) != null) {
         graphics.setClip(saved.x, saved.y, saved.width, saved.height);
      } else {
         this.clipStack.clearAll();
      }

      CacheRegistry.releaseRectangle(saved);
   }

   /**
    * Clears the viewport to white (0xFFFFFF) and then draws each scene entry in array order, so
    * later entries paint over earlier ones.
    */
   private synchronized void drawScene(Graphics graphics) {
      if (this.scene != null) {
         Rectangle area;
         graphics.setClip((area = this.viewport).x, area.y, area.width, area.height);
         graphics.setColor(16777215);
         graphics.fillRect(area.x, area.y, area.width, area.height);
         int[] indices = this.scene.getIndices();
         int originX = area.x;
         int originY = area.y;
         // Position below the last flowing element; relative entries are offset from here rather
         // than from the viewport origin.
         int lastX = 0;
         int lastY = 0;
         boolean allDrawn = true;
         int[] heights = new int[1];

         // each entry holds: kind, segment id, relative flag, x offset, y offset
         for(int i = 0; i < indices.length; i += 5) {
            boolean drawnOk = true;

            try {
               int kind = indices[i];
               int segmentId = indices[i + 1];
               boolean relative = indices[i + 2] == 1;
               int offsetX = indices[i + 3];
               int offsetY = indices[i + 4];
               int x;
               int y;
               // Example: a type-1 element drawn at (0, 40) with height 30 leaves lastX 0 and
               // lastY 70, so a relative entry with offsets (4, 5) lands at (4, 75).
               if (relative) {
                  x = lastX + offsetX;
                  y = lastY + offsetY;
               } else {
                  x = originX + offsetX;
                  y = originY + offsetY;
               }

               BaseResponse element;
               if ((element = this.connection.getSegment(segmentId)) != null) {
                  // Only kind-0 entries are drawn; others are skipped without marking the frame
                  // incomplete.
                  if (kind == 0) {
                     boolean drawn;
                     switch(element.type) {
                     // Types 1 and 2 are the only ones that move the flow position: their height
                     // is added to y, so the next relative entry starts below them.
                     case 1:
                     case 2:
                        drawnOk = this.drawElement(x, y, element, heights, true, graphics);
                        lastX = x;
                        lastY = y + heights[0];
                        break;
                     case 3:
                     default:
                        break;
                     case 4:
                        // Sequences and animated elements do not update lastX or lastY, so a
                        // following relative entry is placed relative to the last flowing element.
                        if (!(drawn = this.drawSequence(x, y, (ChunkedResponse)element, graphics))) {
                           drawnOk = false;
                        }
                        break;
                     case 5:
                        StatsResponse stats;
                        if (!(drawn = this.drawAnimatedElement(x, y, (stats = (StatsResponse)element).step, stats, graphics))) {
                           drawnOk = false;
                        }
                     }
                  }

                  // A segment that is not in the SegmentCache yet leaves drawnOk true, so only
                  // segments that were present but drew partially make the frame incomplete.
                  if (!drawnOk) {
                     allDrawn = false;
                  }
               }
            } catch (OutOfMemoryError e) {
               throw e;
            } catch (Exception e) {
               throw e;
            }
         }

         // The refresh fires once per scene, on the first frame in which every present segment
         // drew fully.
         if (allDrawn && !this.redrawQueued) {
            this.redrawQueued = true;
            this.gameModel.refresh();
         }

      }
   }

   /**
    * Draws a scrollable container: the first sequence drawn while the scroll state is detached
    * becomes the one it tracks, and all children are clipped to the scroll bounds.
    */
   private synchronized boolean drawSequence(int x, int y, ChunkedResponse seq, Graphics graphics) {
      try {
         boolean allDrawn = true;

         try {
            if (this.renderState.isDetached()) {
               this.renderState.attach(x, y, seq);
            }

            this.pushClip(graphics, this.renderState.getBounds());
            int totalHeight = 0;
            // Content height is measured and fed back to the scroll state only for sequences that
            // are scrollable but not enabled.
            boolean autoScroll = seq.scrollable && !seq.enabled;
            int lastX = x;
            int lastY = y;
            int[] layout = seq.layout;

            for(int i = 0; i < layout.length; i += 5) {
               boolean drawn = false;
               int kind = layout[i];
               int segmentId = layout[i + 1];
               boolean relative = layout[i + 2] == 1;
               int offsetX = layout[i + 3];
               int offsetY = layout[i + 4];
               BaseResponse child;
               int childX;
               int childY;
               if ((child = this.connection.getSegment(segmentId)) != null) {
                  if (relative) {
                     childX = lastX + offsetX;
                     childY = lastY + offsetY;
                  } else {
                     childX = x + offsetX;
                     childY = y + offsetY;
                  }

                  if (kind == 0) {
                     if (child instanceof StatsResponse) {
                        StatsResponse stats = (StatsResponse)child;
                        ChunkedResponse current = seq;
                        int step;
                        // Step for nested animated children, example: sequence 100 with
                        // scrollDistance 50 on an enabled container gives 100*100/50 = 200;
                        // otherwise it is 0.2*100 = 20.
                        if (seq.scrollDistance != 0 && current.enabled) {
                           step = (int)((float)(current.sequence * current.sequence) / current.scrollDistance);
                        } else {
                           step = (int)(0.2 * current.sequence);
                        }

                        drawn = this.drawAnimatedElement(childX, childY, step, stats, graphics);
                     } else {
                        // Non-animated children are shifted by the scroll offset when drawn, while
                        // lastX and lastY keep the unshifted position, so relative layout does not
                        // depend on how far the view has scrolled.
                        int drawX = childX + this.renderState.getViewportX();
                        int drawY = childY + this.renderState.getViewportY();
                        int[] heights = new int[1];
                        drawn = this.drawElement(drawX, drawY, child, heights, false, graphics);
                        lastX = childX;
                        lastY = childY + heights[0];
                        totalHeight += heights[0];
                     }
                  }

                  // A child counts as incomplete if it failed to draw or its enabled flag is
                  // false; drawTextBlock sets that flag to whether all its text lines were found.
                  if (!drawn || !child.enabled) {
                     allDrawn = false;
                  }
               }
            }

            // The measured height is stored only once every child has drawn, so the scroll range
            // is never set from partial content; the repaint shows the result.
            if (allDrawn && autoScroll) {
               this.renderState.setHeight(totalHeight);
               SplashCanvas target = this.canvas;
               target.repaint();
            }
         } catch (OutOfMemoryError e) {
            throw e;
         } catch (BitReadException e) {
            throw e;
         } catch (Exception e) {
            throw e;
         } finally {
            // Runs even when a child throws, keeping the clip stack balanced with the pushClip
            // above.
            this.popClip(graphics);
         }

         return allDrawn;
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }

   /**
    * Clips to the element's box, using priority as width and sequence as height, and places the
    * scroll state on this element if it is idle.
    */
   private synchronized boolean drawAnimatedElement(int x, int y, int step, StatsResponse stats, Graphics graphics) {
      boolean allDrawn = true;
      Rectangle bounds = null;

      try {
         (bounds = CacheRegistry.getRectangle()).set(x, y, stats.priority, stats.sequence);
         this.pushClip(graphics, bounds);
         if (this.renderState.isIdle()) {
            this.renderState.place(x, y, stats);
         }

         PUPRawPacket packet;
         RectanglePacket rectangles;
         Rectangle backdrop;
         boolean drawn;
         // The first packet must decode to a RectanglePacket; its first rectangle, offset by x and
         // y, is drawn as the backdrop.
         if (!(drawn = drawRectangle((backdrop = (rectangles = (RectanglePacket)(packet = stats.getPackets()[0]).decode()).rects[0]).x + x, backdrop.y + y, backdrop, graphics))) {
            allDrawn = false;
         }

         CacheRegistry.pupPackets.clear();
         Image image;
         // The scroll state renders the moving part for the given step; nothing is drawn if it
         // returns null, and this does not affect the returned flag.
         if ((image = this.renderState.renderBackdrop(step, stats)) != null) {
            graphics.drawImage(image, this.renderState.getOffsetX(), this.renderState.getOffsetY(), 20);
         }
      } catch (Exception e) {
         throw e;
      } finally {
         this.popClip(graphics);
         CacheRegistry.releaseRectangle(bounds);
      }

      return allDrawn;
   }

   /**
    * Draws one element by running its packets in order; height[0] returns how far the flow should
    * advance below it.
    */
   private synchronized boolean drawElement(int x, int y, BaseResponse element, int[] height, boolean clip, Graphics graphics) {
      boolean ok = true;

      try {
         IntArrayPacket resource = null;
         boolean drawn;
         // Multi-part elements need the glyph map for their kind; if it has not arrived, the
         // method returns false without drawing anything.
         if (element.isMultiPart()) {
            int kind = element.getKind();
            if ((resource = this.connection.getResource(kind)) == null) {
               drawn = false;
               ok = drawn;
            }
         }

         if (ok) {
            // Defaults to the element's own height; a text layout packet can replace it with the
            // measured text height.
            height[0] = element.sequence;
            // Clipping applies only when the caller asks for it and the element has a nonzero
            // height; the clip spans the full canvas width.
            int clipped = element.sequence != 0 && clip ? 1 : 0;
            Rectangle bounds = null;

            try {
               if (clipped != 0) {
                  (bounds = CacheRegistry.getRectangle()).set(x, y, this.canvas.getWidth(), element.sequence);
                  this.pushClip(graphics, bounds);
               }

               // Set by a subtype-3 packet and read by later subtype-2 glyph packets, so a glyph
               // packet that comes before any position packet draws nothing and returns false.
               PositionPacket position = null;
               PUPRawPacket[] packets;
               int count = (packets = element.getPackets()).length;

               for(int i = 0; i < count; ++i) {
                  PUPRawPacket packet;
                  switch((packet = packets[i]).subtype) {
                  case 0:
                     drawn = this.drawImages(x, y, packet, graphics);
                     // ok takes the result of the latest drawing packet rather than combining all
                     // of them.
                     ok = drawn;
                     break;
                  case 1:
                     drawn = this.drawRectangles(x, y, packet, graphics);
                     ok = drawn;
                     break;
                  case 2:
                     drawn = this.drawGlyphs(x, y, packet, position, resource, graphics);
                     ok = drawn;
                     break;
                  case 3:
                     position = (PositionPacket)packet.decode();
                     ok = true;
                     break;
                  case 4:
                  default:
                     break;
                  case 5:
                     int[] blockHeight = new int[1];
                     LayoutPacket layout;
                     drawn = this.drawTextBlock(x, y, element, blockHeight, layout = (LayoutPacket)packet.decode(), graphics);
                     ok = drawn;
                     if (blockHeight[0] != 0) {
                        // Example: layout originY 8 and text height 40 make the element 48 tall.
                        height[0] = layout.originY + blockHeight[0];
                     }
                  }
               }
            } catch (Exception e) {
               throw e;
            } finally {
               if (clipped != 0) {
                  this.popClip(graphics);
                  CacheRegistry.releaseRectangle(bounds);
               }

            }
         }

         return ok;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Stacks the layout's text records vertically from the layout origin; advance[0] returns their
    * total height.
    */
   private synchronized boolean drawTextBlock(int x, int y, BaseResponse element, int[] advance, LayoutPacket layout, Graphics graphics) {
      boolean allDrawn = true;

      try {
         int totalHeight = 0;
         int lineX = x + layout.originX;
         int startY = y + layout.originY;
         int lineY = startY;

         for(int i = 0; i < layout.count; ++i) {
            TileImagePacket record = null;
            int recordId = layout.indices[i];
            boolean drawn;
            // A record that is not loaded yet keeps a 10-pixel gap and marks the block incomplete,
            // so later lines keep roughly their place.
            if ((record = this.gameModel.getRecord(recordId)) == null) {
               drawn = false;
               lineY += 10;
               totalHeight += 10;
            } else {
               int[] lineHeight = new int[1];
               drawn = this.drawTextLine(lineX, lineY, layout, record, lineHeight, graphics);
               lineY += lineHeight[0];
               totalHeight += lineHeight[0];
            }

            if (!drawn) {
               allDrawn = false;
            }
         }

         // Read by drawSequence to decide whether this child counts as fully drawn.
         element.enabled = allDrawn;
         advance[0] = totalHeight;
         return allDrawn;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Finds or builds the wrapped-text style for the record and draws its lines from y downwards;
    * advance[0] gets the full block height even when some lines fall outside the visible area.
    */
   private synchronized boolean drawTextLine(int x, int y, LayoutPacket layout, TileImagePacket tile, int[] advance, Graphics graphics) {
      boolean drawnOk = true;

      try {
         TextStyle style = null;
         int freeSlot = -1;
         int foundSlot = -1;

         // One pass finds both the first empty slot and any slot whose style id matches the record
         // id.
         for(int i = 0; i < this.textCache.length; ++i) {
            TextStyle cached;
            if ((cached = this.textCache[i]) == null) {
               if (freeSlot == -1) {
                  freeSlot = i;
               }
            } else if (cached.id == tile.id) {
               foundSlot = i;
            }
         }

         if (foundSlot == -1) {
            // A new style is kept only if a slot is free; otherwise it is used for this draw and
            // dropped.
            if ((style = this.buildTextCache(layout, tile)) != null && freeSlot != -1) {
               this.textCache[freeSlot] = style;
            }
         } else {
            style = this.textCache[foundSlot];
         }

         if (style != null) {
            advance[0] = style.height;
            // The previous colour is restored afterwards, but the font set here stays on the
            // Graphics.
            int previousColor = graphics.getColor();
            graphics.setFont(style.font);
            graphics.setColor(style.color);
            // Visibility is tested against the scroll state's bounds, not the Graphics clip.
            Rectangle bounds = this.renderState.getBounds();

            for(int i = 0; i < style.lines.length; ++i) {
               int lineWidth = style.width;
               int lineHeight = style.lineHeight;
               // only draw lines that intersect the visible area
               boolean visible = x <= bounds.x + bounds.width && x + lineWidth >= bounds.x && y <= bounds.y + bounds.height && y + lineHeight >= bounds.y;
               if (visible) {
                  graphics.drawString(style.lines[i], x, y, 20);
               }

               // Lines are spaced by font height plus half a font height, the same stride
               // buildTextCache uses to compute the block height.
               y += style.lineHeight + style.lineGap;
            }

            graphics.setColor(previousColor);
         } else {
            drawnOk = false;
         }

         return drawnOk;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Decodes the record's text, unpacking it first when its format is 4, and wraps it to the
    * layout width; returns null when unpacking fails, which makes drawTextLine report failure.
    */
   private synchronized TextStyle buildTextCache(LayoutPacket layout, TileImagePacket record) {
      TextStyle style = null;

      try {
         String text = null;
         boolean packed = record.format == 4;
         if (!packed) {
            text = ArrayUtil.decodeString(record.data);
         } else {
            byte[] unpacked;
            if ((unpacked = ArrayUtil.unpack(record.data)) != null) {
               text = ArrayUtil.decodeString(unpacked);
            }
         }

         if (text != null) {
            style = new TextStyle();
            style.id = record.id;
            style.width = layout.width;
            style.font = ArrayUtil.getFont(layout);
            style.lineHeight = style.font.getHeight();
            style.lineGap = style.lineHeight >> 1;
            style.color = layout.color;
            String[] lines;
            // Example: font height 12 gives a gap of 6, so three wrapped lines take 3*12 + 2*6 =
            // 48 pixels.
            int totalHeight = (lines = ArrayUtil.wrapText(text, style.font, style.width)).length * style.lineHeight + (lines.length - 1) * style.lineGap;
            style.lines = lines;
            style.height = totalHeight;
         }

         return style;
      } catch (OutOfMemoryError e) {
         throw e;
      } catch (Exception e) {
         throw e;
      }
   }

   /**
    * Draws one run of glyphs at the position packet's offsets, mapping byte codes to glyph ids
    * through the resource's values.
    */
   private synchronized boolean drawGlyphs(int x, int y, PUPRawPacket store, PositionPacket position, IntArrayPacket resource, Graphics graphics) {
      boolean allDrawn = true;
      if (resource == null) {
         return false;
      } else if (position == null) {
         return false;
      } else {
         try {
            PUPTxtSeqPacket text = null;

            try {
               text = (PUPTxtSeqPacket)store.decode();
               int baseX = position.offsetX + x;
               int baseY = position.offsetY + y;
               // Moves the shared position one span down when isVisible is set, otherwise one span
               // right, so the next glyph run in the element starts after this one.
               if (position.isVisible) {
                  position.offsetY += position.spanSize;
               } else {
                  position.offsetX += position.spanSize;
               }

               int advance = 0;
               byte[] codes = text.data.data;
               int glyphIndex = 0;

               // pos walks bytes while glyphIndex counts glyphs; an escaped glyph uses three
               // bytes, so the two counters drift apart.
               for(int pos = 0; glyphIndex < text.length2; ++pos) {
                  boolean drawn = false;
                  Glyph tinted = null;

                  try {
                     int code = codes[pos] & 255;
                     int glyphId = 0;
                     // code 255 is followed by a two-byte glyph id
                     if (code != 255 && code != -1) {
                        // A code beyond the map's length falls back to glyph id 0.
                        if (code < resource.values.length) {
                           glyphId = resource.values[code];
                        }
                     } else {
                        ++pos;
                        // Example: bytes 0x01 and 0x2C after the escape give glyph id 0x012C,
                        // which is 300.
                        int high = codes[pos] << 8 & '\uff00';
                        ++pos;
                        glyphId = high | codes[pos] & 255;
                     }

                     Glyph glyph;
                     // A glyph not in the table is requested from the connection; it is skipped
                     // for this frame, which leaves the advance unchanged and marks the run
                     // incomplete.
                     if ((glyph = CacheTables.getGlyph(glyphId)) == null) {
                        this.connection.acquireTag(glyphId);
                     }

                     // A nonzero colour makes a tinted copy through CacheTables; the finally block
                     // returns that copy to the pool after it is drawn.
                     if (position.colour != 0 && glyph != null) {
                        glyph = tinted = CacheTables.putGlyph(glyph, position.colour);
                     }

                     if (glyph != null) {
                        // The per-glyph value from text.getSign is added to the running advance
                        // before the glyph is placed; the glyph's width is then added on top for
                        // the next one.
                        int offset = advance + text.getSign(glyphIndex);
                        graphics.drawRGB(glyph.pixels.getArgb(), 0, glyph.cols, baseX + offset + glyph.bearingX, baseY + glyph.bearingY, glyph.cols, glyph.rows, true);
                        advance = offset + glyph.getWidth();
                        drawn = true;
                     }
                  } catch (OutOfMemoryError e) {
                     throw e;
                  } catch (BitReadException e) {
                     throw e;
                  } finally {
                     if (tinted != null) {
                        CacheRegistry.releaseGlyph(tinted);
                     }

                  }

                  if (!drawn) {
                     allDrawn = false;
                  }

                  ++glyphIndex;
               }
            } catch (Exception e) {
               throw e;
            } finally {
               // The decoded text packet goes back to the pool whether or not drawing succeeded.
               if (text != null) {
                  CacheRegistry.releaseTxtSeqPacket(text);
               }

            }

            return allDrawn;
         } catch (Throwable t) {
            throw rethrowUnchecked(t);
         }
      }
   }

   /**
    * Draws every decoded rectangle offset by x and y, reporting false if any rounded fill failed.
    */
   private synchronized boolean drawRectangles(int x, int y, PUPRawPacket store, Graphics graphics) {
      boolean allDrawn = true;

      try {
         RectanglePacket rectangles;
         int count = (rectangles = (RectanglePacket)store.decode()).rects.length;

         for(int i = 0; i < count; ++i) {
            boolean drawn = false;
            Rectangle area;
            if (!(drawn = drawRectangle((area = rectangles.rects[i]).x + x, area.y + y, area, graphics))) {
               allDrawn = false;
            }
         }
      } catch (Exception e) {
         throw e;
      } finally {
         CacheRegistry.pupPackets.clear();
      }

      return allDrawn;
   }

   /**
    * Draws a row or column of image tiles starting at the record's size and flags values as x and
    * y offsets; record.enabled picks horizontal flow, otherwise vertical.
    */
   private synchronized boolean drawImages(int x, int y, PUPRawPacket store, Graphics graphics) {
      boolean allDrawn = true;

      try {
         PupRecord record;
         int drawX = (record = (PupRecord)store.decode()).size + x;
         int drawY = record.flags + y;
         int pos = 0;

         // entries take three bytes each; the image id is in the last two
         for(int i = 0; i < record.count; ++i) {
            boolean drawn = false;
            ImageTile tile;
            // With pos at the start of an entry, the two pre-increments read bytes pos+1 and pos+2
            // as a big-endian id, and the ++pos at the end of the loop moves to the next entry.
            int imageId = record.data[++pos] << 8 & '\uff00' | record.data[++pos] & 255;
            if ((tile = this.loadImage(imageId)) != null) {
               this.drawCachedImage(graphics, tile, drawX, drawY);
               drawn = true;
               if (record.enabled) {
                  drawX += tile.width;
               } else {
                  drawY += tile.height;
               }
            } else {
               // A missing tile keeps its space with the placeholder, advances by the
               // placeholder's size, and is requested from the connection so a later frame can
               // draw it.
               graphics.drawImage(this.placeholderImage, drawX, drawY, 20);
               if (record.enabled) {
                  drawX += this.imageWidth;
               } else {
                  drawY += this.imageHeight;
               }

               this.connection.touchExtension(imageId);
            }

            if (!drawn) {
               allDrawn = false;
            }

            ++pos;
         }
      } catch (Exception e) {
         throw e;
      } finally {
         // The shared record's data reference is cleared so the pooled packet does not keep this
         // element's bytes.
         PupRecord shared = CacheRegistry.pupTextPackets;
         shared.data = null;
      }

      return allDrawn;
   }

   /**
    * Raw tiles are drawn from their pixel array without alpha, or as the placeholder when they
    * have no pixels; encoded tiles are decoded on every call, and a decode failure draws nothing.
    */
   private synchronized void drawCachedImage(Graphics graphics, ImageTile tile, int x, int y) {
      if (tile.isRaw()) {
         if (tile.pixels == null) {
            graphics.drawImage(this.placeholderImage, x, y, 20);
         } else {
            graphics.drawRGB(tile.pixels, 0, tile.width, x, y, tile.width, tile.height, false);
         }
      } else {
         try {
            Image image = Image.createImage(tile.data, 0, tile.data.length);
            graphics.drawImage(image, x, y, 20);
         } catch (Exception e) {
         }
      }

   }

   /**
    * Fills the rectangle in its colour and leaves the Graphics colour at white; it returns false
    * only when the rounded-corner path throws.
    */
   private static boolean drawRectangle(int x, int y, Rectangle area, Graphics gr) {
        boolean drawn = true;
        gr.getColor();
        if (area.arc == 0) {
            gr.setColor(area.color);
            gr.fillRect(x, y, area.width, area.height);
        } else {
            Graphics target = gr;
            Rectangle savedClip = null;

            try {
                (savedClip = CacheRegistry.getRectangle()).set(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
                gr.setColor(area.color);
                // Rounds all four corners first, then fills an arc-sized square over each corner
                // whose flag is off, clipping to that square so nothing else is touched.
                gr.fillRoundRect(x, y, area.width, area.height, area.arc, area.arc);
                // square off every corner that is not meant to be rounded
                if (!area.roundTopLeft) {
                    target.setClip(x, y, area.arc, area.arc);
                    target.fillRect(x, y, area.arc, area.arc);
                }

                int cornerPos;
                if (!area.roundTopRight) {
                    // Example: x 10, width 100 and arc 8 put the top-right square at x 102,
                    // covering 102 to 110.
                    cornerPos = x + area.width - area.arc;
                    target.setClip(cornerPos, y, area.arc, area.arc);
                    target.fillRect(cornerPos, y, area.arc, area.arc);
                }

                if (!area.roundBottomLeft) {
                    cornerPos = y + area.height - area.arc;
                    target.setClip(x, cornerPos, area.arc, area.arc);
                    target.fillRect(x, cornerPos, area.arc, area.arc);
                }

                if (!area.roundBottomRight) {
                    cornerPos = x + area.width - area.arc;
                    int cornerY = y + area.height - area.arc;
                    target.setClip(cornerPos, cornerY, area.arc, area.arc);
                    target.fillRect(cornerPos, cornerY, area.arc, area.arc);
                }

                // Restores the clip that was in place before the corners were squared off.
                gr.setClip(savedClip.x, savedClip.y, savedClip.width, savedClip.height);
            } catch (Exception e) {
                drawn = false;
            } finally {
                if (savedClip != null) {
                    CacheRegistry.releaseRectangle(savedClip);
                }

            }
        }

        gr.setColor(16777215);
        return drawn;
    }

   /**
    * Looks in the ring cache first, then asks the model for the tile. Raw tiles that are not
    * decoded yet go back to the model instead of the ring, and tiles found elsewhere are added to
    * the ring.
    */
   private synchronized ImageTile loadImage(int imageId) {
      ImageTile tile = null;

      try {
         if (false) {
            throw (BitReadException) null;
         }

         boolean cached = false;
         if ((tile = this.findCachedImage(imageId)) != null) {
            cached = true;
         }

         if (tile == null) {
            tile = this.gameModel.getEntry(imageId);
         }

         if (tile != null) {
            if (tile.isRaw() && !tile.isDecoded()) {
               this.gameModel.addEntry(imageId, tile);
            } else if (!cached) {
               this.storeImage(tile);
            }
         }
      } catch (BitReadException e) {
      }

      return tile;
   }

   /**
    * Lets other code put a tile into the ring cache under the same rules as a loaded tile.
    */
   public final synchronized void cacheImage(ImageTile tile) {
      this.storeImage(tile);
   }

   /**
    * Ignores a tile whose id is already cached; otherwise it writes the next ring slot, so with a
    * size of 4 and cacheIndex 3 the new tile goes to slot 0 and replaces the oldest.
    */
   private synchronized void storeImage(ImageTile tile) {
      int index;
      if ((index = indexOfImage(tile.id)) == -1) {
         this.cacheIndex = ++this.cacheIndex % this.imageCache.length;
         this.imageCache[this.cacheIndex] = tile;
      }
   }

   private synchronized ImageTile findCachedImage(int imageId) {
      ImageTile tile = null;
      int index;
      if ((index = indexOfImage(imageId)) != -1) {
         tile = this.imageCache[index];
      }

      return tile;
   }

   /**
    * Linear scan returning the first slot whose tile has the id, or -1; empty slots are skipped.
    */
   private synchronized int indexOfImage(int imageId) {
      int index = -1;

      for(int i = 0; i < this.imageCache.length; ++i) {
         ImageTile tile;
         if ((tile = this.imageCache[i]) != null && tile.id == imageId) {
            index = i;
            break;
         }
      }

      return index;
   }

   private SceneRenderer() {
   }

   /**
    * Writes the id and version as shorts and the kind and format as bytes, then width, height and
    * two flags only for formats with image info, followed by the data with no length prefix, so a
    * reader has to take the rest of the bytes as the data.
    */
   public static byte[] encodePacket(TileImagePacket record) {
      try {
         DataOutputStream out = null;

         byte[] result;
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeShort(record.id);
            out.writeByte(record.kind);
            out.writeByte(record.format);
            out.writeShort(record.version);
            if (TileImagePacket.hasImageInfo(record.format)) {
               out.writeShort(record.width);
               out.writeShort(record.height);
               out.writeBoolean(record.hasAlpha);
               out.writeBoolean(record.tiled);
            }

            out.write(record.data);
            result = bytes.toByteArray();
         } catch (IOException e) {
            throw new BitReadException(-150, e.getMessage());
         } finally {
            try {
               out.close();
            } catch (IOException e) {
            }

         }

         return result;
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }

   /**
    * Writes the element as length-prefixed blocks: its data, a link flag with the link bytes if
    * present, then a packet count and each packet's bytes; decodeElement reads them back in the
    * same order.
    */
   public static byte[] encodeElement(BaseResponse element) throws BitReadException {
      DataOutputStream out = null;

      byte[] result;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         byte[] chunk = element.getData();
         out.writeInt(chunk.length);
         out.write(chunk);
         boolean hasLink = element.hasLinkPacket();
         out.writeBoolean(hasLink);
         if (hasLink) {
            byte[] linkBytes = element.linkPacket.getBytes();
            out.writeInt(linkBytes.length);
            out.write(linkBytes);
         }

         PUPRawPacket[] packets = element.getPackets();
         out.writeInt(packets.length);

         for(int i = 0; i < packets.length; ++i) {
            PUPRawPacket packet;
            chunk = (packet = packets[i]).getBytes();
            out.writeInt(chunk.length);
            out.write(packet.getBytes());
         }

         result = bytes.toByteArray();
      } catch (IOException e) {
         throw new BitReadException(-133, e.getMessage());
      } finally {
         try {
            out.close();
         } catch (IOException e) {
         }

      }

      return result;
   }

   /**
    * Rebuilds an element from encodeElement output. A pooled ByteBuf is pointed at each block in
    * turn to parse it and is released in finally. The head packet's subtype, 1 to 6, picks the
    * element class.
    */
   public static BaseResponse decodeElement(byte[] bytes) throws BitReadException {
      BaseResponse element = null;
      DataInputStream in = null;
      ByteBuf buf = CacheRegistry.getByteBuf();
      byte[] chunk = null;
      int length;

      try {
         boolean hasLink;
         ByteArrayInputStream source = new ByteArrayInputStream(bytes);
         in = new DataInputStream(source);
         chunk = new byte[length = in.readInt()];
         in.read(chunk);
         buf.setData(chunk);
         PUPRawPacket head = PUPRawPacket.parse(buf, length);
         buf.reset();
         PUPRawPacket link = null;
         if (hasLink = in.readBoolean()) {
            chunk = new byte[length = in.readInt()];
            in.read(chunk);
            buf.setData(chunk);
            link = PUPRawPacket.parse(buf, length);
         }

         switch(head.subtype) {
         case 1:
            element = new ResourceResponse(head);
            break;
         case 2:
            element = new ListElement(head);
            break;
         case 3:
            element = new TextRecord(head);
            break;
         case 4:
            element = new ChunkedResponse(head);
            break;
         case 5:
            element = new StatsResponse(head);
            break;
         case 6:
            element = new MessageResponse(head);
         }

         if (hasLink) {
            element.linkPacket = link;
         }

         // The packet array is allocated from the stored count before the packets are parsed into
         // it one by one.
         int count = in.readInt();
         element.allocPackets(count);

         for(int i = 0; i < count; ++i) {
            chunk = new byte[length = in.readInt()];
            in.read(chunk);
            buf.setData(chunk);
            element.getPackets()[i] = PUPRawPacket.parse(buf, length);
            buf.reset();
         }
      } catch (IOException e) {
         throw new BitReadException(-132, e.getMessage());
      } finally {
         try {
            in.close();
         } catch (IOException e) {
         }

         CacheRegistry.releaseByteBuf(buf);
      }

      return element;
   }

   /**
    * Writes the root packet, then the optional link and meta packets each behind a presence flag
    * and a length, and ends with a single byte for the layout mode.
    */
   public static byte[] encodeScene(CompositePacket composite) throws BitReadException {
      DataOutputStream out = null;

      byte[] result;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         byte[] chunk = composite.rootPacket.getBytes();
         out.writeInt(chunk.length);
         out.write(chunk);
         boolean hasLink = composite.hasLinkPacket();
         out.writeBoolean(hasLink);
         if (hasLink) {
            chunk = composite.linkPacket.getBytes();
            out.writeInt(chunk.length);
            out.write(chunk);
         }

         boolean hasMeta = composite.hasMetaPacket();
         out.writeBoolean(hasMeta);
         if (hasMeta) {
            chunk = composite.metaPacket.getBytes();
            out.writeInt(chunk.length);
            out.write(chunk);
         }

         out.writeByte(composite.layoutMode);
         result = bytes.toByteArray();
      } catch (IOException e) {
         throw new BitReadException(-131, e.getMessage());
      } finally {
         try {
            out.close();
         } catch (IOException e) {
         }

      }

      return result;
   }

   /**
    * Writes id, version, count and then each value, all as four-byte ints.
    */
   public static byte[] encodeIdList(IntArrayPacket list) throws BitReadException {
      DataOutputStream out = null;

      byte[] result;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         out.writeInt(list.id);
         out.writeInt(list.version);
         int count = list.values.length;
         out.writeInt(count);

         for(int i = 0; i < count; ++i) {
            out.writeInt(list.values[i]);
         }

         result = bytes.toByteArray();
      } catch (IOException e) {
         throw new BitReadException(-135, e.getMessage());
      } finally {
         try {
            out.close();
         } catch (IOException e) {
         }

      }

      return result;
   }

   /**
    * Reads the layout written by encodeIdList; id and version are set as they are read, but values
    * is replaced only after every entry has been read.
    */
   public static void decodeIdList(byte[] bytes, IntArrayPacket list) throws BitReadException {
      DataInputStream in = null;

      try {
         int count;
         ByteArrayInputStream source = new ByteArrayInputStream(bytes);
         in = new DataInputStream(source);
         list.id = in.readInt();
         list.version = in.readInt();
         int[] values = new int[count = in.readInt()];

         for(int i = 0; i < count; ++i) {
            values[i] = in.readInt();
         }

         list.values = values;
      } catch (IOException e) {
         throw new BitReadException(-134, e.getMessage());
      } finally {
         try {
            in.close();
         } catch (IOException e) {
         }

      }

   }

   /**
    * Opens the named store, creating it only when it does not exist; created must have at least
    * one slot and reports whether a new store was made. Other record-store errors are rethrown
    * unchecked.
    */
   public static RecordStore openStore(String name, boolean[] created) {
      try {
         RecordStore store;
         try {
            store = RecordStore.openRecordStore(name, false);
            created[0] = false;
         } catch (RecordStoreNotFoundException e) {
            store = RecordStore.openRecordStore(name, true);
            created[0] = true;
         }

         return store;
      } catch (Throwable t) {
         throw rethrowUnchecked(t);
      }
   }

   /**
    * Closing a null store is a no-op, and any error while closing is dropped.
    */
   public static void closeStore(RecordStore store) {
      try {
         if (store != null) {
            store.closeRecordStore();
         }

      } catch (Exception e) {
      }

   }

   /**
    * Returns true both when the store was deleted and when it did not exist; false means the
    * listing or the delete threw.
    */
   public static boolean deleteStore(String name) {
      boolean deleted = false;

      try {
         if (storeExists(name)) {
            RecordStore.deleteRecordStore(name);
         }

         deleted = true;
      } catch (Exception e) {
      }

      return deleted;
   }

   /**
    * Compares names exactly through compareTo; any error while listing stores counts as not found.
    */
   public static boolean storeExists(String name) {
      boolean found = false;

      try {
         String[] names;
         if ((names = RecordStore.listRecordStores()) != null) {
            for(int i = 0; i < names.length; ++i) {
               if (names[i].compareTo(name) == 0) {
                  found = true;
                  break;
               }
            }
         }
      } catch (Exception e) {
      }

      return found;
   }

   /**
    * Throws the given throwable as it is; the generic cast lets a checked exception leave a method
    * that does not declare it, and the return type only lets callers write throw before the call.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
       throw (T) throwable;
   }
}
