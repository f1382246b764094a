/*
 * Renders the drawing commands of an ActionEvent onto a Graphics2, and leaves the actual pixel
 * work to abstract paint methods that subclasses supply. runCommands walks the five-int commands
 * and resolves each element id through the ImageStore. By kind it sends the element to
 * drawElement, drawSequence or drawSprite, and drawElement in turn sends slot, rectangle, glyph
 * and layout packets to drawSlots, drawRects, drawGlyphs and drawGroup. Clip changes nest through
 * a stack of pooled rectangles, so each saveClip is paired with a restoreClip in a finally block.
 * drawFrame separately outlines the selected and hovered areas of the active AreaNavigator. Slots
 * met while drawing are kept in a fixed-size ring that clearState empties.
 */
package net.belralia.client;

import net.belralia.client.caching.ObjectCache;
import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.PacketBuilder;
import net.belralia.client.comms.protocol.pup.CachedBlob;
import net.belralia.client.comms.protocol.pup.LayoutPacket;
import net.belralia.client.comms.protocol.pup.PUPGlyphPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRectPacket;
import net.belralia.client.comms.protocol.pup.PUPTxtSeqPacket;
import net.belralia.client.comms.protocol.pup.PageListPacket;
import net.belralia.client.comms.protocol.pup.StatePacket;
import net.belralia.shared.ProtocolException;

/**
 * Paints the commands of the current {@link ActionEvent}: elements, slot
 * bitmaps, glyph runs and regions, plus outlines of the selected and hovered
 * areas. Keeps a small ring cache of slots.
 */
public abstract class ScreenRenderer
{
	private AppState gameState;
	private ImageStore imageStore;

	private Surface surface;

	protected ActionEvent source;

	/**
	 * Stack of the clip rectangles that saveClip replaced, so restoreClip can put them back in
	 * reverse order.
	 */
	private IntBuffer dirtyRects;
	/**
	 * Origin for absolute commands and the clip that runCommands starts from; it starts at the
	 * surface size and setClipSize resets it.
	 */
	private Rectangle clipBounds;

	/**
	 * Only subclasses assign this, so it must be set before the step and sequence methods run.
	 */
	protected ScrollableItem layerState;

	private PacketBuilder serverLink;

	/**
	 * Ring position of the last stored slot; -1 makes the first storeSlot write index 0.
	 */
	private int nextSlot = -1;
	private Slot[] slots;

	protected ActionUpdate currentElement;

	/**
	 * Fallback advance that drawSlots uses for a missing slot: spacingX in horizontal runs,
	 * spacingY in vertical ones.
	 */
	protected int spacingX;
	protected int spacingY;

	protected Graphics2 graphics;

	/**
	 * Builds a renderer whose clip bounds start at the size of the given
	 * {@link Surface}.
	 *
	 * @param appState      application state
	 * @param imageStore    element and image store
	 * @param surface       surface whose size sets the initial clip bounds
	 * @param worldState    world state
	 * @param serverLink    server link
	 * @param uiController  UI controller
	 */
	public ScreenRenderer(AppState appState, ImageStore imageStore,
			Surface surface, WorldState worldState,
			PacketBuilder serverLink, UiController uiController)
	{
		this.gameState = appState;
		this.imageStore = imageStore;
		this.surface = surface;

		this.serverLink = serverLink;

		dirtyRects = new IntBuffer(10);
		slots = new Slot[CacheLimits.SLOT_COUNT];

		int w = surface.getWidth();
		int h = surface.getHeight();

		clipBounds = new Rectangle();
		clipBounds.setBounds(0, 0, w, h);
	}

	protected final synchronized void clearState()
	{
		// Empties the ring and the clip stack, and drops the source and the current element, so
		// the next runCommands returns false until setSource is called again.
		AreaMath.clearAll(slots);

		nextSlot = -1;
		source = null;
		currentElement = null;

		dirtyRects.clear();
	}

	public final void setClipSize(int w, int h)
	{
		clipBounds.setBounds(0, 0, w, h);
	}

	/**
	 * Calls {@link #redraw()}, installs the new source and requests a
	 * garbage collection.
	 *
	 * @param source the new source
	 */
	public final synchronized void setSource(ActionEvent source)
	{
		// redraw runs while the old source is still installed; the new source only takes effect
		// afterwards.
		redraw();
		this.source = source;

		System.gc();
	}

	public final synchronized void setCurrentElement(ActionUpdate element)
	{
		this.currentElement = element;
	}

	public final synchronized void clearCurrentElement()
	{
		currentElement = null;
	}

	/**
	 * Scrolls the layer one step backward if it is visible.
	 *
	 * @return whether the layer moved
	 */
	public final boolean stepLayer()
	{
		boolean moved = false;

		// Returns false when the layer is hidden; otherwise it returns the result of the single
		// scrollBackward call.
		if (layerState.isVisible())
		{
			for (int i = 0; i <= 0; i++)
				moved = layerState.scrollBackward();
		}

		return moved;
	}

	public final boolean stepAnimation()
	{
		boolean moved = false;

		if (layerState.isVisible())
		{
			for (int i = 0; i <= 0; i++)
				moved = layerState.scrollForward();
		}

		return moved;
	}

	public final ScrollableItem getLayerState()
	{
		return layerState;
	}

	public abstract void redraw();

	protected abstract boolean paintRegion(int x, int y, Rectangle area);

	protected abstract void paintAt(int x, int y);

	protected abstract void paintSlot(Slot slot,
		int x, int y);

	protected abstract void paintStrip(
		int[] src, int srcx, int offset,
		int x, int y, int width, int height,
		boolean clip);

	protected abstract boolean paintCell(int x, int y,
		LayoutPacket packet, CachedBlob blob, int[] height);

	protected abstract void paintElement(int x, SpriteElement sprite);

	private synchronized void saveClip(Rectangle area)
	{
		Rectangle r;
		r = PoolRegistry.getRectangle();
		r.setBounds(graphics.getClipX(), graphics.getClipY(),
		            graphics.getClipWidth(), graphics.getClipHeight());

		dirtyRects.push(r);

		graphics.setClip(area.x, area.y, area.width, area.height);
	}

	private synchronized void restoreClip()
	{
		Rectangle r;
		r = (Rectangle) dirtyRects.pop();

		if (r != null)
			graphics.setClip(r.x, r.y, r.width, r.height);
		else
			dirtyRects.clear();

		PoolRegistry.putRectangle(r);
	}

	private synchronized void applyClip(Rectangle bounds)
	{
		graphics.setClip(bounds);
	}

	/**
	 * Returns false when there is no source; otherwise true unless a type-0 command found its
	 * element and failed to draw it. For example, with the clip at (0,0) the command [0, 12, 0, 5,
	 * 7] draws element 12 at (5,7). If that element is kind 1 with height 20, the cursor moves to
	 * (5,27), and a following [0, 13, 1, 0, 4] draws at (5,31).
	 */
	protected final synchronized boolean runCommands()
	{
		boolean ok = false;

		if (source == null)
			return ok;

		Rectangle clip;
		clip = clipBounds;

		applyClip(clip);

		int[] cmd;
		cmd = source.getCommands();

		int startx = clip.x;
		int starty = clip.y;

		int cx = 0;
		int cy = 0;

		boolean success = true;

		int[] result = new int[1];

		// each command is five ints: type, element id, relative flag, x, y
		for (int i = 0; i < cmd.length; i += 5)
		{
			ok = true;

			try
			{
				int type = cmd[i];
				int id = cmd[i + 1];
				boolean relative = cmd[i + 2] == 1;

				int x = cmd[i + 3];
				int y = cmd[i + 4];

				// Relative commands are offset from the cursor, which only kind-1 elements and
				// deferred type-2 references move; absolute ones are offset from the clip origin.
				if (relative)
				{
					x = cx + x;
					y = cy + y;
				}
				else
				{
					x = startx + x;
					y = starty + y;
				}

				ActionUpdate element;
				element = imageStore.getElement(id);

				if (element != null)
				{
					switch (type)
					{
					case 0:
						{
							switch (element.kind)
							{
							case 1:
								{
									if (!drawElement(x, y, element, result, true))
										ok = false;

									cx = x;
									// result[0] holds the height that drawElement reported, so the
									// next relative command starts just below this element.
									cy = y + result[0];

									break;
								}
							case 4:
								{
									if (!drawSequence(x, y, (ScrollParams) element))
										ok = false;

									break;
								}
							case 5:
								{
									SpriteElement sprite = (SpriteElement) element;
									if (!drawSprite(x, y, sprite.offset, sprite))
										ok = false;

									break;
								}
							}

							break;
						}
					case 2:
						{
							switch (element.kind)
							{
							// A kind-7 entry either releases its slot index when it is not
							// deferred, or draws the element it refers to and releases that
							// reference id if it is missing.
							case 7:
								{
									ElementStore r = (ElementStore) element;

									if (!r.deferred)
									{
										imageStore.releaseElement(r.slotIndex);
										break;
									}

									int refId = r.targetId;
									ActionUpdate ref;

									ref = imageStore.getElement(refId);

									if (ref != null)
									{
										// The return value is ignored here, so a failed deferred
										// draw never affects the overall result.
										drawElement(x, y, ref, result, true);

										cx = x;
										cy = y + result[0];
									}
									else
										imageStore.releaseElement(refId);

									break;
								}
							}
						}
					}

					// Failures count only for type-0 commands; unknown types, unknown kinds and
					// ids with no element are skipped without effect.
					if (type == 0 && !ok)
						success = false;
				}
			}
			catch (OutOfMemoryError e)
			{
				throw e;
			}
			catch (Exception fault)
			{
				throw fault;
			}
		}

		ok = success;

		return ok;
	}

	/**
	 * Always returns true when it returns normally. If the navigator is not wrapping, it outlines
	 * the current element's position within the commands; otherwise it outlines the whole clip,
	 * but only when the source's area id matches the navigator's current id.
	 */
	public final synchronized boolean drawFrame(Graphics2 g)
	{
		Rectangle r = null;

		try
		{
			if (source != null)
			{
				AreaNavigator queue;
				queue = serverLink.activeQueue();

				int[] action;

				if (queue.isNotWrapping())
				{
					if (queue.isActive())
					{
						action = source.getCommands();
						// measureBounds returns null when the current element has no position in
						// the commands, and then no outline is drawn.
						r = measureBounds(currentElement, action);

						if (r != null)
							drawOutline(r.x, r.y, r, queue, g);
					}
				}
				else
				{
					if (source.areaId == queue.getCurrentId())
					{
						if (queue.isActive())
							drawOutline(clipBounds.x, clipBounds.y,
								clipBounds, queue, g);
					}
				}
			}
		}
		catch (ProtocolException pe)
		{
			throw pe;
		}
		catch (OutOfMemoryError e)
		{
			throw e;
		}
		finally
		{
			PoolRegistry.putRectangle(r);
		}

		return true;
	}

	/**
	 * Draws a scroll sequence inside the layer bounds. Relative steps are offset from a running
	 * point (ax, ay), which only moves after a non-sprite element. The result is false if any
	 * drawn step lacks contents or its element is unfinished; steps whose element is missing are
	 * skipped without failing.
	 */
	private synchronized boolean drawSequence(int x, int y,
			ScrollParams drawnLine)
	{
		boolean ok = true;

		try
		{
			boolean r = false;

			if (layerState.isDetached())
				layerState.applyScroll(x, y, drawnLine);

			saveClip(layerState.getBounds());

			int shift = 0;
			// Decided before the loop: the layer advances only for a looping sequence that is not
			// yet finished.
			r = drawnLine.looping && !drawnLine.finished;

			int ax = x;
			int ay = y;

			int[] cmd = drawnLine.steps;
			boolean contents = true;

			int refx = 0;
			int refy = 0;

			for (int i = 0; i < cmd.length; i += 5)
			{
				contents = false;

				int type = cmd[i];
				int id = cmd[i + 1];
				boolean relative = cmd[i + 2] == 1;

				int cx = cmd[i + 3];
				int cy = cmd[i + 4];

				ActionUpdate e;
				e = imageStore.getElement(id);

				if (e == null)
					continue;

				if (relative)
				{
					refx = ax + cx;
					refy = ay + cy;
				}
				else
				{
					refx = x + cx;
					refy = y + cy;
				}

				if (type == 0)
				{
					SpriteElement sprite;

					if (e instanceof SpriteElement)
					{
						sprite = (SpriteElement) e;

						ScrollParams ld;
						ld = drawnLine;

						int offsetY;

						// For example, with height 40 and divisor 80 on a finished line the offset
						// is 1600 / 80 = 20; otherwise it is 0.2 * 40 = 8.
						if (drawnLine.divisor != 0 && ld.finished)
							offsetY = (int) ((float) (ld.height * ld.height) /
								ld.divisor);
						else
							offsetY = (int) (0.2 * ld.height);

						contents = drawSprite(refx, refy, offsetY, sprite);
					}
					else
					{
						// Non-sprite steps are shifted by the layer's scroll position and drawn
						// without alignment, so they get no clip of their own.
						int px = refx + layerState.getLeft();
						int py = refy + layerState.getTop();

						int[] height = new int[1];

						contents = drawElement(px, py, e, height, false);

						ax = refx;
						ay = refy + height[0];

						// Sums the heights of the non-sprite steps; after a fully successful pass
						// the layer advances by this total.
						shift += height[0];
					}
				}

				if (!contents || !e.finished)
					ok = false;
			}

			if (ok && r)
			{
				layerState.advanceBy(shift);
				surface.flush();
			}
		}
		catch (OutOfMemoryError e)
		{
			throw e;
		}
		catch (ProtocolException pe)
		{
			throw pe;
		}
		catch (Exception fault)
		{
			throw fault;
		}
		finally
		{
			restoreClip();
		}

		return ok;
	}

	/**
	 * Clips to the sprite's rectangle and paints the first rectangle of its first packet, offset
	 * by (x, y). It then hands the state value to paintElement. Only a failed paintRegion makes
	 * the result false.
	 */
	private synchronized boolean drawSprite(int x, int y, int state,
		SpriteElement sprite)
	{
		boolean ok = true;
		Rectangle area = null;

		try
		{
			area = PoolRegistry.getRectangle();

			area.setBounds(x, y, sprite.width, sprite.height);
			saveClip(area);

			if (layerState.isDone())
				layerState.applyScroll(x, y, sprite);

			PUPRawPacket obj = sprite.getPackets()[0];

			PUPRectPacket bounds = (PUPRectPacket) obj.decode();
			Rectangle r = bounds.rects[0];

			boolean r2;
			r2 = paintRegion(r.x + x, r.y + y, r);

			if (!r2)
				ok = false;

			PoolRegistry.pupReader.release();

			paintElement(state, sprite);
		}
		catch (Exception fault)
		{
			throw fault;
		}
		finally
		{
			restoreClip();
			PoolRegistry.putRectangle(area);
		}

		return ok;
	}

	/**
	 * Writes the element's height to info[0] and returns the result of its last packet, or true if
	 * it has no packets. It returns false early, leaving info untouched, when the element needs
	 * scroll parameters that the store does not have.
	 */
	private synchronized boolean drawElement(int x, int y,
		ActionUpdate e, int[] info, boolean align)
	{
		boolean ok = true;

		try
		{
			boolean clip = false;

			PageListPacket ld = null;

			if (e.hasScroll())
			{
				int id = e.scrollId();
				ld = imageStore.getScrollParams(id);

				if (ld == null)
				{
					ok = false;
					return ok;
				}
			}

			info[0] = e.height;

			// The extra clip is used only for aligned elements with a nonzero height; it spans the
			// full surface width.
			if (e.height != 0 && align)
				clip = true;

			Rectangle area = null;

			int width = 0;
			int height = 0;

			try
			{
				if (clip)
				{
					area = PoolRegistry.getRectangle();
					width = surface.getWidth();
					height = e.height;

					area.setBounds(x, y, width, height);

					saveClip(area);
				}

				// Set by a state packet (subtype 3) and passed to later glyph packets, so glyph
				// packets before any state packet fail.
				StatePacket h = null;

				PUPRawPacket[] data;
				data = e.getPackets();

				// the result is that of the last packet
				for (int i = 0; i < data.length; i++)
				{
					PUPRawPacket obj;
					obj = data[i];

					switch (obj.subtype)
					{
					case 0:
						{
							drawSlots(x, y, obj);
							ok = true;
							break;
						}
					case 1:
						{
							ok = drawRects(x, y, obj);
							break;
						}
					case 2:
						{
							ok = drawGlyphs(x, y, obj, h, ld);
							break;
						}
					case 3:
						{
							h = (StatePacket) obj.decode();
							ok = true;
							break;
						}
					case 5:
						{
							int[] height2 = new int[1];
							LayoutPacket p;

							p = (LayoutPacket) obj.decode();
							ok = drawGroup(x, y, e, height2, p);

							// A layout group overrides the height. For example, originY 4 and a
							// group height of 30 report 34; a group height of 0 keeps e.height.
							if (height2[0] != 0)
								info[0] = p.originY + height2[0];

							break;
						}
					}
				}
			}
			catch (Exception fault)
			{
				throw fault;
			}
			finally
			{
				if (clip)
				{
					restoreClip();
					PoolRegistry.putRectangle(area);
				}
			}
		}
		catch (Exception fault)
		{
			throw fault;
		}

		return ok;
	}

	/**
	 * Finds where element sits in cmd, with x and y at the found index plus 2 and plus 3, and
	 * redraws currentElement there with alignment clipping.
	 */
	protected final void drawAt(ActionUpdate element, int[] cmd)
	{
		Rectangle area = null;

		try
		{
			int index;
			index = AreaMath.findIndex(element.indices, cmd);

			if (index != -1)
			{
				int x = cmd[index + 2];
				int y = cmd[index + 3];

				area = PoolRegistry.getRectangle();
				area.setBounds(x, y, element.width, element.height);

				int[] info = new int[1];
				drawElement(x, y, currentElement, info, true);
			}
		}
		catch (OutOfMemoryError e)
		{
			throw e;
		}
		catch (Exception fault)
		{
			throw fault;
		}
		finally
		{
			PoolRegistry.putRectangle(area);
		}
	}

	/**
	 * Returns a pooled rectangle with the element's size at its command position, or null when
	 * findIndex gives -1; the caller returns it to the pool.
	 */
	private static Rectangle measureBounds(ActionUpdate rect, int [] cmd)
	{
		Rectangle r = null;

		try
		{
			int index;
			index = AreaMath.findIndex(rect.indices, cmd);

			if (index != -1)
			{
				int x = cmd[index + 2];
				int y = cmd[index + 3];

				r = PoolRegistry.getRectangle();
				r.setBounds(x, y, rect.width, rect.height);
			}
		}
		catch (OutOfMemoryError fault)
		{
			throw fault;
		}
		catch (ProtocolException fault)
		{
			throw fault;
		}

		return r;
	}

	/**
	 * Fails when either the page list or the state packet is missing. Each glyph takes one byte,
	 * or three when escaped. A glyph that cannot be found is marked missing in the store, is not
	 * drawn, does not move the cursor, and makes the result false.
	 */
	private synchronized boolean drawGlyphs(int x, int y,
			PUPRawPacket data, StatePacket map, PageListPacket buckets)
	{
		boolean ok = true;
		PUPTxtSeqPacket rn = null;

		try
		{
			if (buckets == null)
			{
				ok = false;
				return ok;
			}

			if (map == null)
			{
				ok = false;
				return ok;
			}

			rn = (PUPTxtSeqPacket) data.decode();

			// The pen starts at the state's offset. The shared state then moves by size2, along y
			// when visible and along x otherwise, so the next glyph packet using the same state
			// starts further on.
			int qx = (map.x + x);
			int qy = (map.y + y);

			if (map.visible)
				map.y += map.size2;
			else
				map.x += map.size2;

			boolean valid = true;
			int cursor = 0;

			byte[] bytes = rn.payload.bytes;
			int origin = 0;

			int pos = 0;

			while (pos < rn.count)
			{
				valid = false;

				Glyph g = null;
				Glyph tinted = null;

				try
				{
					int glyphCode;
					int bpp = bytes[origin] & 0xFF;

					glyphCode = 0;

					// 0xFF escapes a two-byte glyph code; other bytes index the page list
					if (bpp == 0xFF || bpp == -1)
						glyphCode = (((bytes[++origin] << 8) & 0xFF00) |
							(bytes[++origin] & 0xFF));
					else if (bpp < buckets.values.length)
						glyphCode = buckets.values[bpp];

					g = ObjectCache.getGlyph(glyphCode);

					if (g == null)
					{
						int id;
						id = glyphCode;

						imageStore.markMissing(id);
					}

					// A nonzero colour swaps the glyph for a recoloured copy, which the finally
					// block returns to the pool after it is drawn.
					if (map.color != 0 && g != null)
					{
						int color = map.color;
						g = tinted = ObjectCache.putGlyph(g, color);
					}

					if (g != null)
					{
						// Each glyph adds its per-position delta before it is drawn and its
						// advance after, so the deltas act as extra spacing between glyphs.
						cursor += rn.getDelta(pos);
						paintStrip(g.bitmap.getPixels(), 0, g.width,
							qx + cursor + g.offsetX, qy + g.offsetY,
							g.width, g.height, true);

						cursor += g.advance();
						valid = true;
					}
				}
				catch (OutOfMemoryError e)
				{
					throw e;
				}
				catch (ProtocolException pe)
				{
					throw pe;
				}
				finally
				{
					// only the recoloured copy is returned to the pool
					if (tinted != null)
						PoolRegistry.putGlyph(tinted);
				}

				if (!valid)
					ok = false;

				pos++;
				// origin moves once per glyph here, on top of the two steps an escaped code
				// already took.
				origin++;
			}
		}
		catch (Exception fault)
		{
			throw fault;
		}
		finally
		{
			if (rn != null)
				PoolRegistry.putTxtSeqPacket(rn);
		}

		return ok;
	}

	/**
	 * Paints each blob listed in the layout. The second coordinate passed to paintCell starts at y
	 * plus originY and grows by each item's span. For example, originY 4 and spans 12 and 8 give
	 * y+4 and then y+16, with a height of 20. A missing blob counts as 10 pixels and makes the
	 * result false; the result is also stored in refs.finished.
	 */
	private synchronized boolean drawGroup(int x, int y,
			ActionUpdate refs, int[] height, LayoutPacket cell)
	{
		boolean ok = true;

		try
		{
			int[] cmd = cell.items;

			int ty = 0;

			int qx = y + cell.originY;
			int qy = x + cell.originX;

			for (int i = 0; i < cell.itemCount; i++)
			{
				boolean r = false;

				int id = cmd[i];
				CachedBlob element;

				element = gameState.getBlob(id);

				if (element != null)
				{
					int[] span = new int[1];

					r = paintCell(qy, qx, cell, element, span);
					qx += span[0];
					ty += span[0];
				}
				else
				{
					r = false;
					qx += 10;
					ty += 10;
				}

				if (!r)
					ok = false;
			}

			refs.finished = ok;
			height[0] = ty;
		}
		catch (Exception fault)
		{
			throw fault;
		}

		return ok;
	}

	/**
	 * Draws a run of slot bitmaps. Found slots are painted and advance the pen by their own width
	 * or height. A missing slot gets the paintAt placeholder, advances by spacingX or spacingY, is
	 * dropped from the store, and makes the result false.
	 */
	private synchronized boolean drawSlots(int x, int y,
			PUPRawPacket cmds)
	{
		boolean ok = true;

		try
		{
			PUPGlyphPacket rn;
			rn = (PUPGlyphPacket) cmds.decode();

			int qx = (rn.originX + x);
			int qy = (rn.originY + y);

			int j = 0;
			int cursor = 0;

			// entries are three bytes; the last two hold the slot id
			while (j < rn.entryCount)
			{
				boolean valid = false;

				// Each three-byte entry skips its first byte and reads the next two big-endian;
				// for example, 0x00 0x2A gives slot 42, and the next entry starts three bytes on.
				++cursor;
				int id = (((rn.data[cursor] << 8) & 0xFF00) |
							(rn.data[++cursor] & 0xFF));
				cursor++;

				Slot bitmap;
				bitmap = findSlot(id);

				if (bitmap != null)
				{
					paintSlot(bitmap, qx, qy);
					valid = true;

					// The compressed flag chooses the direction: horizontal runs advance x, and
					// all others advance y.
					if (rn.compressed)
						qx = qx + bitmap.width;
					else
						qy = qy + bitmap.height;
				}
				else
				{
					paintAt(qx, qy);

					if (rn.compressed)
						qx = qx + spacingX;
					else
						qy = qy + spacingY;

					imageStore.dropSlot(id);
				}

				if (!valid)
					ok = false;

				j++;
			}
		}
		catch (Exception fault)
		{
			throw fault;
		}
		finally
		{
			PUPGlyphPacket rn;
			rn = PoolRegistry.pupWriter;

			rn.data = null;
		}

		return ok;
	}

	/**
	 * Paints every decoded rectangle offset by (x, y). The result is false if any paintRegion
	 * fails, and the shared reader is released even on failure.
	 */
	private synchronized boolean drawRects(int x, int y,
		PUPRawPacket regions)
	{
		boolean ok = true;

		try
		{
			PUPRectPacket rects;
			rects = (PUPRectPacket) regions.decode();

			int count = rects.rects.length;

			for (int index = 0; index < count; index++)
			{
				Rectangle area = rects.rects[index];
				boolean result;

				result = paintRegion(area.x + x, area.y + y, area);

				if (!result)
					ok = false;
			}
		}
		catch (Exception fault)
		{
			throw fault;
		}
		finally
		{
			PoolRegistry.pupReader.release();
		}

		return ok;
	}

	private static void drawSegment(int x1, int y1, int x2, int y2,
		Graphics2 g)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Thickens a horizontal or vertical line by drawing width extra parallel copies, on a side
	 * chosen by the line's direction. For example, a horizontal line from x 10 to x 0 with width 2
	 * adds copies at y1-1 and y1-2. Always returns true.
	 */
	private synchronized boolean drawPolyline(int x1, int y1, int x2, int y2,
		int width, Graphics2 g)
	{
		boolean r = true;
		int i = 0;

		drawSegment(x1, y1, x2, y2, g);

		if (width > 1)
		{
			boolean vertical = x1 == x2;
			boolean greater;

			if (vertical)
				greater = y1 > y2;
			else
				greater = x1 > x2;

			if (vertical && greater)
			{
				for (i = 1; i <= width; i++)
					drawSegment((x1 + i), y1, (x2 + i), y2, g);
			}
			else if (vertical && !greater)
			{
				for (i = 1; i <= width; i++)
					drawSegment((x1 - i), y1, (x2 - i), y2, g);
			}
			else if (!vertical && greater)
			{
				for (i = 1; i <= width; i++)
					drawSegment(x1, (y1 - i), x2, (y2 - i), g);
			}
			else
			{
				for (i = 1; i <= width; i++)
					drawSegment(x1, (y1 + i), x2, (y2 + i), g);
			}
		}

		return r;
	}

	/**
	 * Draws a closed outline through the points in xs and ys, offset by (x, y), with thickness
	 * steps. The clip is the area's bounds plus a one-pixel margin, and the previous clip is
	 * restored afterwards. Empty point arrays throw at cx[0], which the catch turns into a skipped
	 * outline.
	 */
	private synchronized void drawArea(int x, int y,
		Area area, Graphics2 g)
	{
		Rectangle clip = null;

		try
		{
			clip = PoolRegistry.getRectangle();
			clip.setBounds(g.getClipX(), g.getClipY(),
					g.getClipWidth(), g.getClipHeight());

			Rectangle bounds = area.getBounds();

			g.setClip(x + bounds.x - 1, y + bounds.y - 1,
				bounds.width + 2, bounds.height + 2);

			int x1 = 0;
			int y1 = 0;

			int[] cx = area.xs;
			int[] cy = area.ys;

			int size = area.xs.length;

			int cx0 = (x + cx[0]);
			int cy0 = (y + cy[0]);

			g.setColor(area.color);

			for (int i = 0; i < size; i++)
			{
				if (i == 0)
				{
					x1 = cx0;
					y1 = cy0;
				}
				else
				{
					int x2 = (x + cx[i]);
					int y2 = (y + cy[i]);

					drawPolyline(x2, y2, x1, y1, area.steps, g);

					x1 = x2;
					y1 = y2;
				}
			}

			// Closes the polygon by joining the last point back to the first.
			drawPolyline(cx0, cy0, x1, y1, area.steps, g);
			g.setClip(clip.x, clip.y, clip.width, clip.height);
		}
		catch (Exception fault)
		{
			// a failed outline is skipped
		}
		finally
		{
			if (clip != null)
				PoolRegistry.putRectangle(clip);
		}
	}

	/**
	 * Draws the selected area first and the hovered area second, so the hovered outline lands on
	 * top. Each is drawn in its own colour, and the graphics colour is put back after each one.
	 */
	private synchronized boolean drawOutline(int x, int y,
		Rectangle area, AreaNavigator menu, Graphics2 g)
	{
		boolean ok = true;
		Area keep;

		g.setClip(area.x, area.y, area.width, area.height);
		keep = menu.getSelectedArea();

		if (keep != null)
		{
			int color = g.getColor();

			g.setColor(keep.color);

			drawArea(x, y, keep, g);
			g.setColor(color);
		}

		keep = menu.getHoveredArea();

		if (keep != null)
		{
			int color = g.getColor();

			g.setColor(keep.color);

			drawArea(x, y, keep, g);
			g.setColor(color);
		}

		return ok;
	}

	/**
	 * Looks in the ring first and then in the game state. Cacheable, unpinned slots are handed to
	 * the game state; others enter the ring if they came from outside it. A ProtocolException is
	 * swallowed, and whatever was found so far is returned.
	 */
	private synchronized Slot findSlot(int id)
	{
		Slot slot = null;

		try
		{
			boolean record = false;

			slot = getSlot(id);

			if (slot != null)
				record = true;

			if (slot == null)
				slot = gameState.getSlot(id);

			if (slot != null)
			{
				if (slot.isCacheable() && !slot.isPinned())
					gameState.putSlot(id, slot);
				else if (!record)
					storeSlot(slot);
			}
		}
		catch (ProtocolException pe)
		{}

		return slot;
	}

	public final synchronized void cacheSlots(Slot[] slots)
	{
		for (int i = 0; i < slots.length; i++)
			storeSlot(slots[i]);
	}

	/**
	 * Adds a slot unless one with the same id is already in the ring; otherwise it overwrites the
	 * oldest entry. For a ring of four, stores go to 0, 1, 2 and 3, and the fifth overwrites 0.
	 */
	private synchronized void storeSlot(Slot slot)
	{
		int index;
		index = indexOfSlot(slot.id);

		if (index == -1)
		{
			nextSlot++;
			nextSlot %= slots.length;

			slots[nextSlot] = slot;
		}
	}

	private synchronized Slot getSlot(int id)
	{
		int index = -1;
		Slot slot = null;

		index = indexOfSlot(id);

		if (index != -1)
			slot = slots[index];

		return slot;
	}

	/**
	 * Linear scan that returns the first index holding this id, or -1 when none does; empty
	 * entries are skipped.
	 */
	private synchronized int indexOfSlot(int id)
	{
		int index = -1;
		Slot slot;

		for (int i = 0; i < slots.length; i++)
		{
			slot = slots[i];

			if (slot != null && slot.id == id)
			{
				index = i;
				break;
			}
		}

		return index;
	}
}
