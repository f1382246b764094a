package net.belralia.client;

import net.belralia.client.caching.ObjectPools;
import net.belralia.client.comms.protocol.pup.PUPBufferFactory;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.ParseErrors;
import net.belralia.shared.BufferException;
import net.belralia.shared.ByteBuf;

/**
 * Holds the geometry areas of the current target, parses geometry data into
 * them and moves the focus between the areas.
 */
public final class GeometryManager {
	/** Bit of code 0 in a slot's code mask; code n is this value shifted right by n. */
	private static final int AREA_GROUP_HDR_EXT_COUNT     = 0x00800000;

	private QueuedRequest target;
	private final Slot[] slots;
	private final Area[] areas;
	private final Selection selection;
	private int offsetX;
	private int offsetY;
	private boolean wrap;
	private boolean active;
	private int selectedIndex;

	public final synchronized boolean isLoaded() {
		return loaded;
	}

	private boolean loaded;

	public GeometryManager(int numSlots, int numAreas, boolean wrap) {
		this.wrap = wrap;
		slots = new Slot[numSlots];
		for(int i = 0; i < slots.length; ++i) {
			slots[i] = new Slot();
		}
		areas = new Area[numAreas];
		for(int i = 0; i < areas.length; ++i) {
			areas[i] = new Area();
		}
		selectedIndex = -1;
		selection = new Selection();
	}

	public final int getTargetIndex() {
		return (target != null ? target.id : -1);
	}

    public final synchronized boolean isNotWrap() {
        return !wrap;
    }

    /**
	 * Resets the manager and loads the geometry of the given cache entry
	 * without an offset.
	 *
	 * @param entry
	 */
	public final synchronized void loadEntry(CacheEntry2 entry) {
		reset();
		begin(0, 0, entry);
	}

	public final synchronized void begin(int offsetX, int offsetY, QueuedRequest target) {
		ByteBuf buf = ObjectPools.getByteBuf();
		try {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.target = target;
			boolean hold = target instanceof CacheEntry2;
			if(target.hasGeometryData()) {
				loadGeometry(target.id, hold, target.geometryData);
			}
			if(target.hasGeometryPacket()) {
				loadGeometry(target.id, hold, target.geometryPacket.getBytes());
			}
			loaded = true;
		} finally {
			ObjectPools.releaseByteBuf(buf);
		}
	}

	public final boolean isActive() {
		return active;
	}

	public final synchronized void handleLoad(int id, PUPRawPacket packet) {
		loadGeometry(id, false, packet.getBytes());
	}

	public final synchronized void reset() {
		for(int i = 0; i < slots.length; ++i) {
			slots[i].reset();
		}
		for(int i = 0; i < areas.length; ++i) {
			areas[i].reset();
		}
		selectedIndex = -1;
		target = null;
		loaded = false;
		active = false;
	}

	public final synchronized byte getCurrentAreaId() {
		byte id = -1;
		if(active) {
			Area area = getCurrentArea();
			if(area != null) {
				id = area.groupId;
			}
		}
		return id;
	}

	public final synchronized Area getCurrentArea() {
		Area result = null;
		if(active && target.focusIndex != -1 && target.focusIndex >= 0 && target.focusIndex < areas.length) {
			Area area = areas[target.focusIndex];
			if(area.populated) {
				result = area;
			}
		}
		return result;
	}

	public final synchronized Area getSelectedArea() {
		Area result = null;
		if(active && selectedIndex != -1 && selectedIndex >= 0 && selectedIndex < areas.length) {
			Area area = areas[selectedIndex];
			if(area.populated) {
				result = area;
			}
		}
		return result;
	}

	public final synchronized boolean moveToNextArea() {
		boolean updated = false;

		Area current = getCurrentArea();
		if(active && current != null) {
			int currentIndex = target.focusIndex;
			byte currentId = current.groupId;
			Area indexOf = current;

			int bestIndex = -1;

			for(int i = currentIndex; i < areas.length; ++i) {
				int j = i + 1;
				if(j >= areas.length) {
					break;
				}

				Area area = areas[j];
				if(area.isEmpty()) {
					break;
				}

				boolean valid = area.focusable && area.groupId != currentId;
				if(!valid || area.yPoints[0] <= indexOf.yPoints[0]) {
					continue;
				}
				if(bestIndex == -1) {
					bestIndex = j;
				} else if(area.yPoints[0] == areas[bestIndex].yPoints[0]) {
					int distOld = Math.abs(indexOf.xPoints[0] - areas[bestIndex].xPoints[0]);
					int distNew = Math.abs(indexOf.xPoints[0] - area.xPoints[0]);
					if(distNew < distOld) {
						bestIndex = j;
					}
				} else {
					// reached end of series, stop
					break;
				}
			}

			if(bestIndex == -1 && isNotWrap()) {
				bestIndex = 0;
			}

			if(bestIndex != -1) {
				target.focusIndex = bestIndex;
				updated = true;
			}
		}

		return updated;
	}

	public final synchronized boolean moveToPrevArea() {
		boolean updated = false;

		Area current = getCurrentArea();
		if(active && current != null) {
			int currentIndex = target.focusIndex;

			byte currentId = current.groupId;
			Area indexOf = current;

			int bestIndex = -1;
			for(int i = currentIndex; i >= 0; --i) {
				int j = i - 1;
				if(j < 0) {
					continue;
				}

				Area area = areas[j];
				if(!area.focusable) {
					continue;
				}
				if(!area.populated) {
					continue;
				}

				boolean valid = area.focusable && area.groupId != currentId;
				if(!valid || area.yPoints[0] >= indexOf.yPoints[0]) {
					continue;
				}
				if(bestIndex == -1) {
					bestIndex = j;
				} else if(area.yPoints[0] == areas[bestIndex].yPoints[0]) {
					int distOld = Math.abs(indexOf.xPoints[0] - areas[bestIndex].xPoints[0]);
					int distNew = Math.abs(indexOf.xPoints[0] - area.xPoints[0]);
					if(distNew < distOld) {
						bestIndex = j;
					}
				} else {
					// reached end of series, stop
					break;
				}
			}

			if(bestIndex != -1) {
				currentId = areas[bestIndex].groupId;
				for(int i = bestIndex; i >= 0; --i) {
					if(i - 1 >= 0) {
						if(areas[i - 1].groupId != currentId && areas[i].focusable) {
							bestIndex = i;
							break;
						}
					}
				}
			}

			if(bestIndex == -1 && isNotWrap()) {
				for(int i = areas.length - 1; i > 0; --i) {
					if(areas[i].focusable) {
						bestIndex = i;
						break;
					}
				}
			}

			if(bestIndex != -1) {
				target.focusIndex = bestIndex;
				updated = true;
			}
		}

		return updated;
	}

	public final synchronized boolean moveToPrevChange() {
		boolean updated = false;

		Area current = getCurrentArea();
		if(active && current != null) {
			int currentIndex = target.focusIndex;
			byte currentId = current.groupId;
			int bestIndex = -1;
			for(int i = currentIndex; i >= 0; --i) {
				int j = i - 1;
				if(j < 0) {
					continue;
				}

				Area area = areas[j];
				if(!area.focusable) {
					continue;
				}

				boolean valid = area.groupId != currentId;
				if(!valid) {
					continue;
				}

				bestIndex = j;
				currentId = area.groupId;
				for(int k = bestIndex; k >= 0; --k) {
					if(k - 1 >= 0) {
						if(areas[k - 1].groupId != currentId && areas[k].focusable) {
							bestIndex = k;
							break;
						}
					}
				}
				break;
			}

			if(bestIndex != -1) {
				target.focusIndex = bestIndex;
				updated = true;
			}
		}

		return updated;
	}

	public final synchronized boolean moveToNextChange() {
		boolean updated = false;

		Area current = getCurrentArea();
		if(active && current != null) {
			int currentIndex = target.focusIndex;
			byte currentId = current.groupId;

			int bestIndex = -1;
			for(int i = currentIndex; i < areas.length; ++i) {
				int j = i + 1;
				if(j >= areas.length) {
					break;
				}

				Area area = areas[j];
				if(area.isEmpty()) {
					break;
				}

				boolean valid = area.focusable && area.groupId != currentId;
				if(!valid) {
					continue;
				}

				bestIndex = j;
				break;
			}

			if(bestIndex != -1) {
				target.focusIndex = bestIndex;
				updated = true;
			}
		}

		return updated;
	}

	public final synchronized Selection selectAt(int x, int y) {
		selection.clear();
		int index = findAreaAt(x, y);
		if(index != -1) {
			Area area = areas[index];
			selection.setArea(area);
			applySelection(selection);
			if(area.focusable) {
				if(index != target.focusIndex) {
					getCurrentArea();
					target.focusIndex = index;
				}
			} else {
				selectedIndex = index;
			}
		}
		return selection;
	}

	public final synchronized Selection deselectAt(int x, int y) {
		selection.clear();
		int index = findAreaAt(x, y);
		if(index != -1) {
			Area area = areas[index];
			selection.setArea(area);
			applySelection(selection);
		}
		if(selectedIndex != -1) {
			selectedIndex = -1;
		}
		return selection;
	}

	public final synchronized Selection selectCode(int code) {
		selection.clear();
		selection.setCode(code);
		applySelection(selection);
		return selection;
	}

	public final synchronized void handleUpdate(int id, PUPRawPacket packet) {
		dispatchToSlot(id, false, packet);
	}

	private void loadGeometry(final int id, boolean hold, byte[] packet) {
		ByteBuf buffer = ObjectPools.getByteBuf();
		try {
			active = true;

			// look for areas already loaded for this id
			int updateIndex = -1;
			for(int i = 0; i < areas.length; ++i) {
				Area area = areas[i];
				if(area.populated && area.ownerId == id) {
					updateIndex = i;
					break;
				}
			}
			// only new geometry is read, starting at the first empty area
			if(updateIndex == -1) {
				int emptyIndex = -1;
				for(int i = 0; i < areas.length; ++i) {
					if(areas[i].isEmpty()) {
						emptyIndex = i;
						break;
					}
				}
				if(emptyIndex != -1) {
					buffer.setData(packet);

					// read the header
					PUPBufferFactory factory = ObjectPools.sharedPupIndex;
					try {
						buffer.readBits(7);
						factory.type = buffer.readBits(2);
						if(factory.type == 0) {
							factory.type = 1;
						}
						buffer.readBits(14);
						factory.areaCount = buffer.readBits(9);
						buffer.readBits(13);
						factory.colour = Palette.rgb(buffer.readPackedBits(3), buffer.readPackedBits(3), buffer.readPackedBits(3));
					} catch(BufferException ex) {
						ParseErrors.report(ex, "GeometryPacket.initialise");
					}

					// populate the data
					for(int i = emptyIndex, areaCounter = 0; areaCounter < factory.areaCount && i != areas.length; ++i, ++areaCounter) {
						Area area = areas[i];
						try {
							byte format = (byte) buffer.readBits(8);
							boolean highlightable = buffer.readBits(1) == 1;
							int startX = buffer.readBits(-13);
							int startY = buffer.readBits(-13);
							int points = buffer.readBits(4);
							area.init(id, hold, factory.colour, factory.type, format,
									highlightable,
									startX, startY,
									points
							);

							for(int p = 0; p < points; ++p) {
								boolean origin = buffer.readBits(1) == 0;
								area.addPoint(origin, buffer.readBits(-13));
							}
							area.finish();
						} catch(BufferException ex) {
							ParseErrors.report(ex, "GeometryPacket.initialiseArea");
						}
					}


					// insertion sort the array
					final Area[] list = areas;
					for(int i = 1; i <= list.length - 1; ++i) {
						Area current = list[i];
						int j = i - 1;
						boolean done = false;
						do	{
							Area check = list[j];
							if(current.isEmpty()) {
								done = true;
							} else {
								// push unoccupied entries to the top of the list
								if(check.isEmpty()) {
									list[j + 1] = check;
									--j;
								} else {
									if(check.yPoints[0] > current.yPoints[0]) {
										list[j + 1] = check;
										--j;
									} else if(check.yPoints[0] == current.yPoints[0]) {
										if(check.xPoints[0] > current.xPoints[0]) {
											list[j + 1] = check;
											--j;
										} else {
											done = true;
										}
									} else {
										done = true;
									}
								}
							}
						} while(!done && j >= 0);
						list[j + 1] = current;
					}

					//  check indexes
					boolean changed = false;
					if(target != null) {
						if(target.focusIndex == -1) {
							changed = true;
						} else {
							if(target.focusIndex < 0 || target.focusIndex >= areas.length) {
								changed = true;
							} else {
								if(areas[target.focusIndex].isEmpty()) {
									changed = true;
								} else if(!areas[target.focusIndex].focusable) {
									changed = true;
								}
							}
						}
						if(changed) {
							target.focusIndex = -1;
							for(int i = 0; i < areas.length; ++i) {
								Area area = areas[i];
								if(area.isEmpty()) {
									break;
								}
								if(area.focusable) {
									target.focusIndex = i;
									break;
								}
							}
						}
					}
				}
			}
		} finally {
			ObjectPools.sharedPupIndex.reset();
			ObjectPools.releaseByteBuf(buffer);
		}
	}

	/**
	 * Returns the index of the first area that contains the specified
	 * co-ordinate, after the offset has been removed, or -1 if no area
	 * contains it.
	 *
	 * @param x
	 * @param y
	 * @return the area index or -1
	 */
	private int findAreaAt(int x, int y) {
		int result = -1;
		// offset the x/y values
		if(offsetX != 0 || offsetY != 0) {
			x = x - offsetX;
			y = y - offsetY;
		}

		if(active) {
			for(int i = 0; i < areas.length; ++i) {
				Area area = areas[i];
				if(area.isEmpty()) {
					break;
				}
				if(area.contains(x, y)) {
					result = i;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Finds or allocates a slot for the specified request settings, and passes
	 * the request information on to it.
	 */
	private void dispatchToSlot(int id, boolean hold, PUPRawPacket packet) {
		final Slot[] list = slots;
		int slot = -1;
		for(int i = 0; i < list.length; ++i) {
			Slot entry = list[i];
			if(entry.id == id && entry.hold == hold) {
				slot = i;
				break;
			}
		}
		// did we find a slot?
		if(slot != -1) {
			list[slot].update(id, hold, packet);
		} else {
			// find an unused slot on the list
			slot = -1;
			for(int i = 0; i < list.length; ++i) {
				Slot entry = list[i];
				if(entry.isEmpty()) {
					slot = i;
					break;
				}
			}
			if(slot != -1) {
				list[slot].update(id, hold, packet);
			}
		}
	}

	/**
	 * Returns the index into the slot's tables for the given code. Codes from
	 * 50 on are counted from the slot's extended origin (-1 when out of range);
	 * lower codes by their position among the set bits of the code mask
	 * (-2 when the code's bit is not set).
	 *
	 * @param code
	 * @param area
	 * @return the table index, or a negative value
	 */
	private static int areaSlotIndex(int code, final Slot area) {
		int result = -1;

		if(code >= 50) {
			// extended codes follow the slot's extended origin
			int offset = area.extendedCount;
			int index = code - 50;
			if(index < offset) {
				result = area.extendedOrigin + index;
			}
		} else {
			int ent = area.codeMask;
			if((AREA_GROUP_HDR_EXT_COUNT >> code & ent) == 0) {
				// if no entry exists, return invalid code
				result = -2;
			} else {
				int index = 0;
				for(int i = 0; i < code; ++i) {
					if((AREA_GROUP_HDR_EXT_COUNT >> i & ent) != 0) {
						++index;
					}
				}
				result = index;
			}
		}

		return result;
	}

	/**
	 * Sets the selection's result from the first matching slot, preferring
	 * a slot that is not held over a held one.
	 *
	 * @param selection
	 */
	private void applySelection(Selection selection) {
		if(selection.isSet()) {
			int listSlot = -1;
			int listIndex = -1;
			int selSlot = -1;
			int selIndex = -1;

			// remember the first matching held slot and the first matching
			// slot that is not held
			for(int i = 0; i < slots.length; ++i) {
				Slot area = slots[i];
				if(!area.isEmpty()) {
					if(area.hold) {
						if(selection.matchesAny() || selection.matchesHeld(area.id)) {
							int index = areaSlotIndex(Selection.codeOf(selection), area);
							if(index >= 0) {
								if(listSlot == -1) {
									listSlot = i;
									listIndex = index;
								}
							}
						}
					} else {
						if(selection.matchesAny() || selection.matchesLive(area.id)) {
							int index = areaSlotIndex(Selection.codeOf(selection), area);
							if(index >= 0) {
								if(selSlot == -1) {
									selSlot = i;
									selIndex = index;
								}
							}
						}
					}
				}
			}
			int targetSlot;
			int targetIndex;
			if(selSlot != -1) {
				targetSlot = selSlot;
				targetIndex = selIndex;
			} else {
				targetSlot = listSlot;
				targetIndex = listIndex;
			}
			if(targetIndex >= 0) {
				Slot target = slots[targetSlot];
				selection.setResult(target.firstIndexes[targetIndex], target.lastIndexes[targetIndex]);
			}
		}
	}

}
