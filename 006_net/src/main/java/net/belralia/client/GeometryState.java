package net.belralia.client;

import net.belralia.client.caching.PoolRegistry;
import net.belralia.client.comms.protocol.pup.GeometryPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ProtocolException;

/**
 * Holds the geometry areas of the current target, parses geometry data into
 * them and moves the focus between the areas.
 */
public final class GeometryState {
	/** Bit of code 0 in a slot's code mask; code n is this value shifted right by n. */
	private static final int AREA_GROUP_HDR_EXT_COUNT     = 0x00800000;

	private BaseSegment target;
	private final NavigationMap[] slots;
	private final Area[] areas;
	private final StatusTracker selection;
	private final ObjectManager layout;
	private int offsetX;
	private int offsetY;
	private boolean wrap;
	private boolean active;
	private int selectedIndex;
	private boolean refresh;

	public final synchronized boolean isLoaded() {
		return loaded;
	}

	private boolean loaded;

	public GeometryState(int numSlots, int numAreas, boolean wrap, ObjectManager layout) {
		this.wrap = wrap;
		this.layout = layout;
		slots = new NavigationMap[numSlots];
		for(int i = 0; i < slots.length; ++i) {
			slots[i] = new NavigationMap();
		}
		areas = new Area[numAreas];
		for(int i = 0; i < areas.length; ++i) {
			areas[i] = new Area();
		}
		selectedIndex = -1;
		selection = new StatusTracker();
	}

	public final int getCurrentId() {
		return (target != null ? target.pupId : -1);
	}

    public final synchronized boolean isManualMode() {
        return !wrap;
    }

    /**
	 * Resets the manager and loads the geometry of the given cache entry
	 * without an offset.
	 *
	 * @param entry
	 */
	public final synchronized void loadFrame(PacketSegment entry) {
		clear();
		begin(0, 0, entry);
	}

	public final synchronized void loadBundle(PupBundle bundle) {
		begin(0, 0, bundle);
	}

	public final synchronized void begin(int offsetX, int offsetY, BaseSegment target) {
		ByteBuf buf = PoolRegistry.acquireBuffer();
		try {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.target = target;
			boolean hold = target instanceof PacketSegment;
			if(target.hasSecondaryPacket()) {
				dispatchToSlot(target.pupId, hold, target.secondaryPacket);
			}
			if(target.hasTertiaryPacket()) {
				loadGeometry(target.pupId, hold, target.tertiaryPacket.getBytes());
			}
			loaded = true;
		} finally {
			PoolRegistry.releaseBuffer(buf);
		}
	}

	public final boolean isActive() {
		return active;
	}

	public final synchronized void applyPacket(int id, PUPRawPacket packet) {
		loadGeometry(id, false, packet.getBytes());
	}

	public final synchronized void clear() {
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
		refresh = false;
	}

	public final synchronized byte getActiveType() {
		byte id = -1;
		if(active) {
			Area area = getSelectedArea();
			if(area != null) {
				id = area.layer;
			}
		}
		return id;
	}

	public final synchronized Area getSelectedArea() {
		Area result = null;
		if(active && target != null && target.sequence != -1 && target.sequence >= 0 && target.sequence < areas.length) {
			Area area = areas[target.sequence];
			if(area.closed) {
				result = area;
			}
		}
		return result;
	}

	public final synchronized Area getPendingArea() {
		Area result = null;
		if(active && selectedIndex != -1 && selectedIndex >= 0 && selectedIndex < areas.length) {
			Area area = areas[selectedIndex];
			if(area.closed) {
				result = area;
			}
		}
		return result;
	}

	public final synchronized boolean handleCancel() {
		boolean updated = false;

		Area current = getSelectedArea();
		if(active && current != null) {
			int currentIndex = target.sequence;
			byte currentId = current.layer;
			Area indexOf = current;

			int bestIndex = -1;

			for(int i = currentIndex; i < areas.length; ++i) {
				int j = i + 1;
				if(j >= areas.length) {
					break;
				}

				Area area = areas[j];
				if(area.isOpen()) {
					break;
				}

				boolean valid = area.visible && area.layer != currentId;
				if(!valid || area.transformedYs[0] <= indexOf.transformedYs[0]) {
					continue;
				}
				if(bestIndex == -1) {
					bestIndex = j;
				} else if(area.transformedYs[0] == areas[bestIndex].transformedYs[0]) {
					int distOld = Math.abs(indexOf.transformedXs[0] - areas[bestIndex].transformedXs[0]);
					int distNew = Math.abs(indexOf.transformedXs[0] - area.transformedXs[0]);
					if(distNew < distOld) {
						bestIndex = j;
					}
				} else {
					// reached end of series, stop
					break;
				}
			}

			if(bestIndex == -1 && isManualMode()) {
				for(int i = 0; i < areas.length; ++i) {
					if(areas[i].visible) {
						bestIndex = i;
						break;
					}
				}
			}

			if(bestIndex != -1) {
				target.sequence = bestIndex;
				updated = true;
			}
		}

		return updated;
	}

	public final synchronized boolean handleConfirm() {
		boolean updated = false;

		Area current = getSelectedArea();
		if(active && current != null) {
			int currentIndex = target.sequence;

			byte currentId = current.layer;
			Area indexOf = current;

			int bestIndex = -1;
			for(int i = currentIndex; i >= 0; --i) {
				int j = i - 1;
				if(j < 0) {
					continue;
				}

				Area area = areas[j];
				if(!area.visible) {
					continue;
				}
				if(!area.closed) {
					continue;
				}

				boolean valid = area.visible && area.layer != currentId;
				if(!valid || area.transformedYs[0] >= indexOf.transformedYs[0]) {
					continue;
				}
				if(bestIndex == -1) {
					bestIndex = j;
				} else if(area.transformedYs[0] == areas[bestIndex].transformedYs[0]) {
					int distOld = Math.abs(indexOf.transformedXs[0] - areas[bestIndex].transformedXs[0]);
					int distNew = Math.abs(indexOf.transformedXs[0] - area.transformedXs[0]);
					if(distNew < distOld) {
						bestIndex = j;
					}
				} else {
					// reached end of series, stop
					break;
				}
			}

			if(bestIndex != -1) {
				currentId = areas[bestIndex].layer;
				for(int i = bestIndex; i >= 0; --i) {
					if(i >= 0) {
						if((i == 0 ? areas[0].layer == currentId : areas[i - 1].layer != currentId) && areas[i].visible) {
							bestIndex = i;
							break;
						}
					}
				}
			}

			if(bestIndex == -1 && isManualMode()) {
				for(int i = areas.length - 1; i > 0; --i) {
					if(areas[i].visible) {
						bestIndex = i;
						break;
					}
				}
			}

			if(bestIndex != -1) {
				target.sequence = bestIndex;
				updated = true;
			}
		}

		return updated;
	}

	public final synchronized boolean handleUp() {
		boolean updated = false;

		Area current = getSelectedArea();
		if(active && current != null) {
			int currentIndex = target.sequence;
			byte currentId = current.layer;
			int bestIndex = -1;
			for(int i = currentIndex; i >= 0; --i) {
				int j = i - 1;
				if(j < 0) {
					continue;
				}

				Area area = areas[j];
				if(!area.visible) {
					continue;
				}

				boolean valid = area.layer != currentId;
				if(!valid) {
					continue;
				}

				bestIndex = j;
				currentId = area.layer;
				for(int k = bestIndex; k >= 0; --k) {
					if(k >= 0) {
						if((k == 0 ? areas[0].layer == currentId : areas[k - 1].layer != currentId) && areas[k].visible) {
							bestIndex = k;
							break;
						}
					}
				}
				break;
			}

			if(bestIndex != -1) {
				target.sequence = bestIndex;
				updated = true;
			}
		}

		return updated;
	}

	public final synchronized boolean handleDown() {
		boolean updated = false;

		Area current = getSelectedArea();
		if(active && current != null) {
			int currentIndex = target.sequence;
			byte currentId = current.layer;

			int bestIndex = -1;
			for(int i = currentIndex; i < areas.length; ++i) {
				int j = i + 1;
				if(j >= areas.length) {
					break;
				}

				Area area = areas[j];
				if(area.isOpen()) {
					break;
				}

				boolean valid = area.visible && area.layer != currentId;
				if(!valid) {
					continue;
				}

				bestIndex = j;
				break;
			}

			if(bestIndex != -1) {
				target.sequence = bestIndex;
				updated = true;
			}
		}

		return updated;
	}

	public final synchronized StatusTracker clickAt(int x, int y) {
		selection.reset();
		int index = findAreaAt(x, y);
		if(index != -1) {
			Area area = areas[index];
			selection.applyArea(area);
			applySelection(selection);
			if(area.visible) {
				if(index != target.sequence) {
					getSelectedArea();
					target.sequence = index;
				}
			} else {
				selectedIndex = index;
			}
		}
		return selection;
	}

	public final synchronized StatusTracker queryAt(int x, int y) {
		selection.reset();
		int index = findAreaAt(x, y);
		if(index != -1) {
			Area area = areas[index];
			selection.applyArea(area);
			applySelection(selection);
		}
		if(selectedIndex != -1) {
			selectedIndex = -1;
		}
		return selection;
	}

	public final synchronized StatusTracker buildSelection(int code, int type, boolean filled) {
		selection.reset();
		selection.setTarget(code, type, filled);
		applySelection(selection);
		return selection;
	}

	public final synchronized void onSegmentPacket(int id, PUPRawPacket packet) {
		dispatchToSlot(id, false, packet);
	}

	/**
	 * Moves the areas of the given object to the position it is drawn at,
	 * and marks the list for sorting when one of them has moved.
	 */
	public final synchronized void setAreaValues(int slot, int x, int y) {
		for(int i = 0; i < areas.length; ++i) {
			Area area = areas[i];
			if(area.isOpen()) {
				break;
			}
			if(area.type == slot) {
				int oldX = area.transformedXs[0];
				int oldY = area.transformedYs[0];
				area.transform(x, y);
				if(area.transformedXs[0] != oldX || area.transformedYs[0] != oldY) {
					refresh = true;
				}
			}
		}
	}

	public final synchronized boolean needsRefresh() {
		return refresh;
	}

	/**
	 * Sorts the moved areas again, keeping the focus and the selection on
	 * the areas that held them.
	 */
	public final synchronized void sortAreas() {
		Area focused = getSelectedArea();
		Area pending = getPendingArea();
		sortList();
		for(int i = 0; i < areas.length; ++i) {
			if(areas[i] == focused) {
				target.sequence = i;
			}
			if(areas[i] == pending) {
				selectedIndex = i;
			}
		}
		refresh = false;
	}

	private void loadGeometry(final int id, boolean hold, byte[] packet) {
		ByteBuf buffer = PoolRegistry.acquireBuffer();
		try {
			active = true;

			// look for areas already loaded for this id
			int updateIndex = -1;
			for(int i = 0; i < areas.length; ++i) {
				Area area = areas[i];
				if(area.closed && area.type == id) {
					updateIndex = i;
					break;
				}
			}
			// only new geometry is read, starting at the first empty area
			if(updateIndex == -1) {
				int emptyIndex = -1;
				for(int i = 0; i < areas.length; ++i) {
					if(areas[i].isOpen()) {
						emptyIndex = i;
						break;
					}
				}
				if(emptyIndex != -1) {
					buffer.setBytes(packet);

					// read the header
					GeometryPacket factory = PoolRegistry.geometry;
					try {
						buffer.readBits(7);
						factory.originX = buffer.readBits(2);
						if(factory.originX == 0) {
							factory.originX = 1;
						}
						buffer.readBits(14);
						factory.originY = buffer.readBits(9);
						buffer.readBits(13);
						factory.extent = ClientUtils.packTriple(buffer.readBitsAsByte(3), buffer.readBitsAsByte(3), buffer.readBitsAsByte(3));
					} catch(ProtocolException ex) {
						PUPPacket.throwWithContext(ex, "GeometryPacket.initialise");
					}

					// place the areas at their object's position in the scene
					int[] location = new int[2];
					layout.getLocation(id, location);

					// populate the data
					for(int i = emptyIndex, areaCounter = 0; areaCounter < factory.originY && i != areas.length; ++i, ++areaCounter) {
						Area area = areas[i];
						try {
							byte format = (byte) buffer.readBits(8);
							boolean highlightable = buffer.readBits(1) == 1;
							int startX = buffer.readBits(-13);
							int startY = buffer.readBits(-13);
							int points = buffer.readBits(4);
							area.init(id, hold, factory.extent, factory.originX, format,
									highlightable,
									startX, startY,
									points
							);

							for(int p = 0; p < points; ++p) {
								boolean origin = buffer.readBits(1) == 0;
								area.extendPoint(origin, buffer.readBits(-13));
							}
							area.computeBounds();
							area.transform(location[0], location[1]);
						} catch(ProtocolException ex) {
							PUPPacket.throwWithContext(ex, "GeometryPacket.initialiseArea");
						}
					}


					sortList();
				}
			}
		} finally {
			PoolRegistry.geometry.reset();
			PoolRegistry.releaseBuffer(buffer);
		}
	}

	/**
	 * Sorts the areas by row, then column, with the empty areas last, and
	 * moves the focus to the first focusable area when it is not usable.
	 */
	private void sortList() {
		// insertion sort the array
		final Area[] list = areas;
		for(int i = 1; i <= list.length - 1; ++i) {
			Area current = list[i];
			int j = i - 1;
			boolean done = false;
			do	{
				Area check = list[j];
				if(current.isOpen()) {
					done = true;
				} else {
					// push unoccupied entries to the top of the list
					if(check.isOpen()) {
						list[j + 1] = check;
						--j;
					} else {
						if(check.transformedYs[0] > current.transformedYs[0]) {
							list[j + 1] = check;
							--j;
						} else if(check.transformedYs[0] == current.transformedYs[0]) {
							if(check.transformedXs[0] > current.transformedXs[0]) {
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
			if(target.sequence == -1) {
				changed = true;
			} else {
				if(target.sequence < 0 || target.sequence >= areas.length) {
					changed = true;
				} else {
					if(areas[target.sequence].isOpen()) {
						changed = true;
					} else if(!areas[target.sequence].visible) {
						changed = true;
					}
				}
			}
			if(changed) {
				target.sequence = -1;
				for(int i = 0; i < areas.length; ++i) {
					Area area = areas[i];
					if(area.isOpen()) {
						break;
					}
					if(area.visible) {
						target.sequence = i;
						break;
					}
				}
			}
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
				if(area.isOpen()) {
					break;
				}
				if(area.containsPoint(x, y)) {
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
		final NavigationMap[] list = slots;
		int slot = -1;
		for(int i = 0; i < list.length; ++i) {
			NavigationMap entry = list[i];
			if(entry.mapId == id && entry.enabled == hold) {
				slot = i;
				break;
			}
		}
		// did we find a slot?
		if(slot != -1) {
			list[slot].initialise(id, hold, packet);
		} else {
			// find an unused slot on the list
			slot = -1;
			for(int i = 0; i < list.length; ++i) {
				NavigationMap entry = list[i];
				if(entry.isEmpty()) {
					slot = i;
					break;
				}
			}
			if(slot != -1) {
				list[slot].initialise(id, hold, packet);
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
	private static int areaSlotIndex(int code, final NavigationMap area) {
		int result = -1;

		if(code >= 50) {
			// extended codes follow the slot's extended origin
			int offset = area.size;
			int index = code - 50;
			if(index < offset) {
				result = area.cellCount + index;
			}
		} else {
			int ent = area.bitmask;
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
	private void applySelection(StatusTracker selection) {
		if(selection.isSet()) {
			int listSlot = -1;
			int listIndex = -1;
			int selSlot = -1;
			int selIndex = -1;

			// remember the first matching held slot and the first matching
			// slot that is not held
			for(int i = 0; i < slots.length; ++i) {
				NavigationMap area = slots[i];
				if(!area.isEmpty()) {
					if(area.enabled) {
						if(selection.isIdle() || selection.matchesEnter(area.mapId)) {
							int index = areaSlotIndex(StatusTracker.getState(selection), area);
							if(index >= 0) {
								if(listSlot == -1) {
									listSlot = i;
									listIndex = index;
								}
							}
						}
					} else {
						if(selection.isIdle() || selection.matchesExit(area.mapId)) {
							int index = areaSlotIndex(StatusTracker.getState(selection), area);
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
				NavigationMap target = slots[targetSlot];
				selection.setPosition(target.offsets[targetIndex], target.types[targetIndex], target.hasHeights ? target.extras[targetIndex] : -1);
			}
		}
	}

}
