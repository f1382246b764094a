/*
 * Keeps a fixed pool of block decoders and a fixed pool of areas, and tracks which area is
 * selected for the current group through that group's priority field. setCurrent routes the
 * group's secondary packet to a decoder slot and decodes its tertiary payload into the free areas.
 * After decoding, the areas are sorted with initialised entries first, by start y and then start
 * x. The select methods, hoverAt and colourAt read and move the selection over that sorted order,
 * and clear empties everything. Public methods synchronize on the instance, and the private
 * helpers assume that lock is held.
 */
package net.belralia.client;

import net.belralia.client.caching.PoolManager;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;

public final class AreaManager {

	// -------------------------------------------------------------
	// SECTION: Variables
	// -------------------------------------------------------------

	private int originX;
	private int originY;

	private boolean ready;
	
	/**
	 * When false, selectNext falls back to index 0 and selectPrevious to the last visible entry
	 * once no candidate is found.
	 */
	private boolean wrapping;

	private BlockDecoder[] slots;

	private Area[] areas;

	/**
	 * Index into areas of a hidden area under the pointer, or -1 for none.
	 */
	private int hoverIndex;

	/**
	 * Supplies the selected index through its priority field; null until setCurrent runs and again
	 * after clear.
	 */
	private PacketEntry current;

	// -------------------------------------------------------------
	// SECTION: Constructors
	// -------------------------------------------------------------

	public AreaManager(int aBlockNum, int anAreasNum, boolean aWrap)
	{
		wrapping = aWrap;
		slots = new BlockDecoder[aBlockNum];

		for(int loopA = 0; loopA < slots.length; loopA++) slots[loopA] = new BlockDecoder();

		areas = new Area[anAreasNum];

		for(int loopA = 0; loopA < areas.length; loopA++) areas[loopA] = new Area();

		hoverIndex = -1;
	}

	// -------------------------------------------------------------
	// SECTION: Private methods
	// -------------------------------------------------------------
	
	private boolean isBounded()
	{
		return (!wrapping);
	}
	
	// -------------------------------------------------------------
	// SECTION: Accessors
	// -------------------------------------------------------------

	public final synchronized boolean isReady()
	{
		return ready;
	}

	// -------------------------------------------------------------
	// SECTION: Public methods
	// -------------------------------------------------------------

	public final synchronized void beginWith(InventoryList aGroup)
	{
		// Clearing first frees every area, so the decoded payload fills from index 0.
		this.clear();
		this.setCurrent(0, 0, aGroup);
	}

	/**
	 * Sets the current group and decodes its packets.
	 */
	public final synchronized void setCurrent(int anOrigX, int anOrigY, PacketEntry aGroup)
	{
		ByteBuf aDecoder = PoolManager.getByteBuf();
		try
		{
			originX = anOrigX;
			originY = anOrigY;

			// Setting the group.
			current = aGroup;

			if(aGroup.hasSecondary())
			{
				// Only InventoryList groups are dispatched with the flag set, so they reuse slots
				// whose active flag is true, and other groups reuse slots where it is false.
				boolean hasChanged = (aGroup instanceof InventoryList) ? true : false;
				dispatchPacket(aGroup.packetId, hasChanged , aGroup.secondaryPacket);
			}

			if(aGroup.hasTertiary())
			{
				decodePackets(aGroup.packetId, aGroup.tertiaryPacket.getData());
				
				boolean aComputeNearest = false;
				// The stored selection is kept only if it is in range and names an initialised,
				// visible area; otherwise it is recomputed.
				if(current.priority == -1) aComputeNearest = true;
				else if(current.priority < 0 || current.priority >= areas.length) aComputeNearest = true;
				else if(areas[current.priority].isEmpty()) aComputeNearest = true;
				else if(!areas[current.priority].visible) aComputeNearest = true;
				
				if(aComputeNearest)
				{
					current.priority = -1; // invalidate it first	
					for(int loopA = 0; loopA < areas.length; loopA++)
					{
						Area anArea = areas[loopA];
						// Stopping at the first empty entry is enough because sorting keeps empty
						// areas after initialised ones; e.g. hidden, visible, visible, empty gives
						// priority 1, and with no visible entry the priority stays -1.
						if(anArea.isEmpty()) break;
						if(anArea.visible)
						{
							current.priority = loopA; // first one is the one
							break;
						}
					}
				}
			}

			// Set even when the group has no tertiary data, so ready only means that setCurrent
			// completed.
			ready = true;
			
		}
		catch(OutOfMemoryError err)
		{
			throw err;
		}
		// Exceptions are passed on; the buffer is recycled in finally
		catch(Exception thrw)
		{
			throw thrw;
		}
		finally
		{
			PoolManager.recycleByteBuf(aDecoder);			
		}
	}

	/**
	 * Returns true if a current group with tertiary data is set.
	 */
	private synchronized boolean hasCurrent()
	{
		boolean aResult = false;

		if(current != null)
		{
			if(current.hasTertiary())
			{
				aResult = true;
			}
		}

		return aResult;
	}

	/**
	 * Decodes the areas of a tertiary packet.
	 */
	public final synchronized void addPacket(int aBlock, PUPRawPacket aTertiary)
	{
		decodePackets(aBlock, aTertiary.getData());		
	}

	/**
	 * Decodes the areas of a payload into the free entries and sorts them by position.
	 * Callers must hold the lock.
	 */
	private void decodePackets(int aBlock, byte[] aPayload)
	{
		int aFreeIndex = -1;
		int aLayerHash = 0;
		ByteBuf aDecoder = PoolManager.getByteBuf();

		try
		{
			for(int loopA = 0; loopA < areas.length; loopA++)
			{
				Area anArea = areas[loopA];
				if(anArea.isEmpty())
				{
					// New areas go after the entries already in use; when no entry is empty, the
					// payload is ignored.
					aFreeIndex = loopA;
					break;
				}
			}
			
			if(aFreeIndex != -1)
			{
				aDecoder.setData(aPayload);
	
				// header, skipped
				aDecoder.readBits(23);
				
				// Four bits, so one payload carries at most 15 areas.
				int aTotalGeoms = aDecoder.readBits(4);
				int aCount = 0;
				aDecoder.readBits(8); // skipped
			
				// layer hash
				aLayerHash = ClientUtil.packColor(
							aDecoder.readColourBits(3),aDecoder.readColourBits(3),aDecoder.readColourBits(3) 
				);
						
				// Each geometry is an 8-bit colour, a visibility bit, a start x and y, a 4-bit
				// step count, and that many steps, each made of one axis bit and a movement; the
				// layer value read above is shared by all of them.
				for(aCount = 0; aCount < aTotalGeoms; aCount++)
				{
					if(aFreeIndex == areas.length)
					{
						// Running out of entries stops decoding, and the geometries left in the
						// payload are not read.
						break;
					}
						
					Area anArea = areas[aFreeIndex++];
					
					byte aColour = (byte) aDecoder.readBits(8);
					boolean aVisibility = (aDecoder.readBits(1) == 1) ? true : false;
					
					int aStartX = aDecoder.readBits(-11);
					int aStartY = aDecoder.readBits(-11);
					
					int aElements = aDecoder.readBits(4);
					anArea.setup(aBlock, aLayerHash, aColour, aVisibility, aStartX, aStartY, aElements);
					
					// Add any new points
					for(int i = 0; i < aElements; i++)
					{
						// A zero bit moves along x, a one bit along y.
						boolean anAxis = (aDecoder.readBits(1) == 0) ? true : false;
						int aMovement = aDecoder.readBits(-10);
						
						anArea.addPoint(anAxis, aMovement);
					}
					
					// Needed before contains, whose four-point case reads the box.
					anArea.computeBounds();
				}	

				// Sort the list now for future retrieval
				Area[] aList = areas;
				// Insertion sort over the whole array: initialised areas move ahead of empty ones
				// and are ordered by first y, then first x, and equal positions keep their order;
				// e.g. starts (4,9), (1,9), (7,2) become (7,2), (1,9), (4,9).
				for(int aIndex = 1; aIndex <= aList.length - 1 ; aIndex++)
				{
					Area anArea = aList[aIndex];
					Area aPrevi = null;
					int aPos = aIndex - 1;
		
					boolean aMemo;
					
					do
					{ 
						aPrevi = aList[aPos];
						
						aMemo = true; // true means: set this one's pos
						// An empty entry stays where it is, which leaves it after the initialised
						// ones already placed.
						if(!anArea.isEmpty()) // end of list.
						{	
							if(aPrevi.isEmpty())
							{
								aMemo = false;
								aList[aPos+1] = aPrevi; // earlier.
								aPos--;
							}
							else if(aPrevi.yPoints[0] > anArea.yPoints[0])
							{
								aMemo = false;
								// next index
								aList[aPos+1] = aPrevi; // earlier.
								aPos--;
							}
							else if(aPrevi.yPoints[0] == anArea.yPoints[0])
							{
								if(aPrevi.xPoints[0] <=anArea.xPoints[0]) aMemo=true;
								else
								{
									aMemo=false;
									aList[aPos+1] = aPrevi;
									aPos--;
								}
							}
						}
					} while(aPos >= 0 && !aMemo);
					
					aList[aPos+1] = anArea;
				}
			}
				
		}
		catch(OutOfMemoryError err)
		{
			throw err;
		}
		// Exceptions are passed on; the buffer is recycled in finally
		catch(Exception thrw)
		{
			throw thrw;
		}
		finally
		{
			PoolManager.recycleByteBuf(aDecoder);			
		}
	}

	public final synchronized void clear()
	{
		for(int loopA = 0; loopA < slots.length; loopA++)
		{
			slots[loopA].reset();
		}

		for(int loopA = 0; loopA < areas.length; loopA++)
		{
			areas[loopA].reset();
		}

		// Dropping current makes every query below return its empty result until setCurrent runs
		// again.
		hoverIndex = -1;
		current = null;
		ready = false;
	}

	public final synchronized byte getColour()
	{
		// -1 when there is no group with tertiary data or no valid selection.
		byte aResult = -1;

		if(hasCurrent())
		{
			Area anArea = getCurrentArea();
			if(anArea != null)
			{
				aResult = anArea.colour;
			}
		}

		return aResult;
	}

	/**
	 * Retrieves the selected area, if it is initialised.
	 */
	public final synchronized Area getCurrentArea()
	{
		Area aResult = null;

		if(hasCurrent())
		{
			if(current.priority != -1)
			{
				if(current.priority >= 0 && current.priority < areas.length)
				{
					Area anArea = areas[current.priority];

					if(anArea.initialised)
					{
						aResult = anArea;
					}
				}
			}
		}

		return aResult;
	}

	/**
	 * Retrieves the hovered area, if it is initialised.
	 */
	public final synchronized Area getHoverArea()
	{
		Area aResult = null;

		if(hasCurrent())
		{
			if(hoverIndex != -1)
			{
				if(hoverIndex >= 0 && hoverIndex < areas.length)
				{
					Area anArea = areas[hoverIndex];
					if(anArea.initialised) aResult = anArea;
				}
			}
		}

		return aResult;
	}

	/**
	 * Selects next
	 */
	public final synchronized boolean selectNext()
	{
		boolean aResult = false;

		if(hasCurrent())
		{

			Area anArea = getCurrentArea();
			if(anArea != null)
			{
				int aCurrentPos = current.priority;
				byte aColour = anArea.colour;
				int aBestValue = -1;
				Area aCurrent = areas[aCurrentPos];

				// Loop while valid and different.
				for(int aNextIndex = aCurrentPos; aNextIndex < areas.length; aNextIndex++)
				{
					int aNextPosition = aNextIndex + 1;
					if(aNextPosition >= areas.length) break;

					anArea = areas[aNextPosition];
					
					// Empty entries only follow initialised ones, so the first empty entry ends
					// the scan, while hidden ones are just skipped.
					if(anArea.isEmpty()) break;
					if(!anArea.visible) continue;
					
					// A candidate must differ in colour and start on a lower row (larger y). The
					// first one found fixes the row, later ones on that row win only if their
					// start x is closer to the current start x, and the first candidate on a
					// further row ends the search. E.g. from (50,10), the candidates (20,30),
					// (60,30) and (10,40) yield (60,30).
					if(anArea.colour != aColour && anArea.yPoints[0] > aCurrent.yPoints[0])
					{
						if(aBestValue == -1)
						{
							aBestValue = aNextPosition;
						}
						else
						{
							if(anArea.yPoints[0] == areas[aBestValue].yPoints[0])
							{
								int aCurrentX = aCurrent.xPoints[0];
								int aBestTop = areas[aBestValue].xPoints[0];
								int aBestDiff = Math.abs(aCurrentX - aBestTop);
								int aNextDiff = Math.abs(aCurrentX - anArea.xPoints[0]);
								if(aNextDiff < aBestDiff) aBestValue = aNextPosition;
							}
							else break;
						}
					}
				}

				// nothing found.
				if(aBestValue == -1 && isBounded()) aBestValue = 0;
				// Reached with index 0 when wrapping is false and no candidate was found, whether
				// or not that area is visible.
				if(aBestValue != -1)
				{
					current.priority = aBestValue;
					aResult = true;
				}
			}
		}

		return aResult;
	}

	/**
	 * Selects previous
	 */
	public final synchronized boolean selectPrevious()
	{
		boolean aResult = false;

		if(hasCurrent())
		{
			Area anArea = getCurrentArea();
			if(anArea != null)
			{
				int aCurrentPos = current.priority;
				byte aColour = anArea.colour;
				int aBestValue = -1;
				Area aCurrent = areas[aCurrentPos];

				// Loop while valid and different.
				for(int aNextIndex = aCurrentPos; aNextIndex >= 0; aNextIndex--)
				{
					int aNextPosition = aNextIndex - 1;
					if(aNextPosition < 0) break;

					anArea = areas[aNextPosition];
					
					if(!anArea.visible) continue;
					if(anArea.isEmpty()) continue;
					// Mirrors selectNext: a candidate must differ in colour and start on a higher
					// row, so scanning backward, the first one found fixes the nearest such row,
					// and within that row a closer start x wins.
					if(anArea.colour != aColour && anArea.yPoints[0] < aCurrent.yPoints[0])
					{
						if(aBestValue == -1)
						{
							aBestValue = aNextPosition;
						}
						else
						{
							if(anArea.yPoints[0] == areas[aBestValue].yPoints[0])
							{
								int aCurrentX = aCurrent.xPoints[0];
								int aBestTop = areas[aBestValue].xPoints[0];
								int aBestDiff = Math.abs(aCurrentX - aBestTop);
								int aNextDiff = Math.abs(aCurrentX - anArea.xPoints[0]);
								if(aNextDiff < aBestDiff) aBestValue = aNextPosition;
							}
							else break;
						}
					}
				}

				// we found it.
				if(aBestValue != -1)
				{
					// Walks back through the found colour's run and stops at the first visible
					// entry whose predecessor has another colour; if the run reaches index 0, the
					// choice stays as found. E.g. colours A,B,B,B with the best at 3 move it to 1.
					aColour = areas[aBestValue].colour;
					for(int aNextIndex = aBestValue; aNextIndex >= 0; aNextIndex--)
					{
						int aNextPosition = aNextIndex - 1;
						if(aNextPosition < 0) break;

						if(areas[aNextPosition].colour != aColour && areas[aNextIndex].visible)
						{
							aBestValue = aNextIndex;
							break;
						}
					}
				}
				
				if(aBestValue == -1 && isBounded())
				{
					// The loop stops above 0, so this fallback never picks index 0, and with no
					// visible entry the selection is left unchanged.
					for(int aNextIndex = areas.length - 1; aNextIndex > 0; aNextIndex--)
					{
						if(areas[aNextIndex].visible)
						{
							aBestValue = aNextIndex;
							break;
						}
					}
				}
				
				if(aBestValue != -1)
				{
					current.priority = aBestValue;
					aResult = true;
				}
			}
		}

		return aResult;
	}

	/**
	 * Selects the first area of the previous group of another colour.
	 */
	public final synchronized boolean selectPreviousGroup()
	{
		boolean aResult = false;

		if(hasCurrent())
		{
			Area anArea = getCurrentArea();
			if(anArea != null)
			{
				int aCurrentPos = current.priority;
				byte aColour = anArea.colour;
				int aBestValue = -1;
				
				// Loop while valid and different.
				for(int aNextIndex = aCurrentPos; aNextIndex >= 0; aNextIndex--)
				{
					int aNextPosition = aNextIndex - 1;
					if(aNextPosition < 0) break;

					anArea = areas[aNextPosition];

					if(!anArea.visible) continue;
					// Takes the first visible entry before the current one that has another
					// colour, then moves back to the start of that colour's run, as selectPrevious
					// does.
					if(anArea.colour != aColour)
					{
						aBestValue = aNextPosition;
						
						// Get at least one
						aColour = anArea.colour;

						for(int aSecondIndex = aBestValue; aSecondIndex >= 0; aSecondIndex--)
						{
							int anInnerIndex = aSecondIndex - 1;
							
							if(anInnerIndex < 0) break;
							if(areas[anInnerIndex].colour != aColour && areas[aSecondIndex].visible)
							{
								aBestValue = aSecondIndex;
								break;
							}
						}

						break; // start looking for the new colour now
					}
				}

				if(aBestValue != -1)
				{
					current.priority = aBestValue;
					aResult = true;
				}
			}
		}

		return aResult;
	}

	/**
	 * Selects next group
	 */
	public final synchronized boolean selectNextGroup()
	{
		boolean aResult = false;

		if(hasCurrent())
		{
			Area anArea = getCurrentArea();
			if(anArea != null)
			{
				int aCurrentPos = current.priority;
				byte aColour = anArea.colour;
				int aBestValue = -1;

				// Loop while valid and different.
				for(int i = aCurrentPos; i < areas.length; i++)
				{
					if((i + 1) >= areas.length) break;
					anArea = areas[i + 1];
					if(anArea.isEmpty()) break;

					if(!anArea.visible) continue;
					// The first visible entry after the current one with a different colour is
					// taken, and position plays no further part.
					if(anArea.colour != aColour)
					{
						aBestValue = i + 1;
						break; // start looking for the new colour now
					}
				}

				if(aBestValue != -1)
				{
					current.priority = aBestValue;
					aResult = true;
				}
			}
		}

		return aResult;
	}
	
	public final synchronized boolean hoverAt(int anX, int aY)
	{
		boolean aResult = false;
		int anIndex = indexAt(anX, aY);

		if(anIndex != -1)
		{
			Area anArea = areas[anIndex];

			if(anArea.visible)
			{
				// indexAt returns an index only when a current group exists, so current is set
				// here; a visible hit moves the selection and reports true only if the selection
				// changed.
				if(anIndex != current.priority)
				{
					getCurrentArea();
					current.priority = anIndex;
					aResult = true;
				}
			}
			else
			{
				// A hidden hit leaves the selection alone and is recorded as the hover area
				// instead.
				hoverIndex = anIndex;
				aResult = true;
			}
		}

		return aResult;
	}

	/**
	 * Returns the colour of the area at the given point, or -1, and clears the hover index.
	 */
	public final synchronized int colourAt(int anX, int aY)
	{
		byte aResult = -1;

		int anIndex = indexAt(anX, aY);

		if(anIndex != -1)
		{
			aResult = areas[anIndex].colour;
		}

		// Every call clears the hover index, whether or not the point hit an area.
		if(hoverIndex != -1)
		{
			hoverIndex = -1;
		}
		
		return aResult;
	}

	/**
	 * Queues up a new packet.
	 */
	public final synchronized void queuePacket(int aSlot, PUPRawPacket aFirst)
	{
		// Queued packets always go to slots whose active flag is false.
		dispatchPacket(aSlot, false, aFirst);
	}

	/**
	 * Finds a position based on data.
	 */
	public final synchronized void findPosition(int aCode, int[] aPosition, int[] aLastPack)
	{
		int aFoundIndex = -1;
		BlockDecoder aGpDecoder = null;

		// Released slots are skipped, and the first slot whose count gives a non-negative position
		// wins.
		for(int aIndex = 0; aIndex < slots.length; aIndex++)
		{
			BlockDecoder aDecoder = slots[aIndex];

			if(!aDecoder.isReleased())
			{
				int aPos = ClientUtil.findIndexById(aCode, aDecoder.count);
				if(aPos >= 0)
				{
					aFoundIndex = aPos;
					aGpDecoder = aDecoder;
					break;
				}
			}
		}

		if(aFoundIndex >= 0)
		{
			// Results go to element 0 of the out arrays only on a match; otherwise the caller's
			// values stay as they were.
			aPosition[0] = aGpDecoder.lengths[aFoundIndex];
			aLastPack[0] = aGpDecoder.values[aFoundIndex];
		}
	}

	// -------------------------------------------------------------
	// SECTION: Private Methods
	// -------------------------------------------------------------

	/**
	 * Finds the area containing the given point, relative to the origin.
	 * 
	 * @return index position in areas[]
	 */
	private int indexAt(int anX, int aY)
	{
		int aResult = -1;

		// Offset by the origin
		if(originX != 0 || originY != 0)
		{
			// Makes points relative to the origin given to setCurrent; beginWith uses (0,0).
			anX -= originX;
			aY -= originY;
		}

		if(hasCurrent())
		{
			Area anArea;
			// Scans in sorted order and stops at the first empty entry, so where areas overlap,
			// the one earliest in that order is reported.
			for(int i = 0; i < areas.length; i++)
			{
				anArea = areas[i];
				if(!anArea.isEmpty())
				{
					if(anArea.contains(anX, aY))
					{
						aResult = i;
						break;
					}
				}
				else break;
			}
		}

		return aResult;
	}

	/**
	 * Passes the packet to the slot of its block, or else to a free slot.
	 */
	private void dispatchPacket(int aSlot, boolean aSelective, PUPRawPacket aRawPayload)
	{
		int anIndex = -1;
		int aSlotIndex = -1;
		
		// Firstly, check the existance of a slot
		for(int aLoopA = 0; aLoopA < slots.length; aLoopA++)
		{
			BlockDecoder aDecoder = slots[aLoopA];
			// A slot is reused only when both its block id and its active flag match.
			if(aDecoder.blockId == aSlot && aDecoder.active == aSelective)
			{
				anIndex = aLoopA;
				break;
			}
		}

		// Get a free slot and use it otherwise.
		if(anIndex != -1)
		{
			aSlotIndex = anIndex;
		}
		else
		{
			for(int aLoopA = 0; aLoopA < slots.length; aLoopA++)
			{
				BlockDecoder aDecoder = slots[aLoopA];
				// Otherwise the first released slot is taken, and when none is free the packet is
				// dropped.
				if(aDecoder.isReleased())
				{
					aSlotIndex = aLoopA;
					break;
				}
			}
		}
		 
		if(aSlotIndex != -1)
		{	
			slots[aSlotIndex].decode(aSlot, aSelective, aRawPayload);
		}
	}

}
