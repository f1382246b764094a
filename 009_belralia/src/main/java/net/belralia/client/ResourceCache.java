package net.belralia.client;

import net.belralia.client.caching.PoolManager;
import net.belralia.client.comms.protocol.pup.CachedPacket;
import net.belralia.client.comms.protocol.pup.CachedRawPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PupDecoder;
import net.belralia.client.comms.protocol.pup.PupPacket;
import net.belralia.client.comms.protocol.pup.ReleaseIdsPacket;
import net.belralia.shared.ClientException;

/**
 * Caches and loads resources from a {@link net.belralia.client.GameClient}. The
 * resource cache's main function is to decide when to unload resources. It
 * also contains some logic to perform offset translations.
 * 
 * 
 */

public final class ResourceCache {

	// minimum age of a stamp before its id is collected
	private final int stampLifetime = Config.cacheLifetime;
	private final int freedTextureCapacity = Config.freedTextureLimit;
	private final int freedObjectCapacity = Config.freedObjectLimit;
	private final int freedSpriteCapacity = Config.freedSpriteLimit;
	private final int freedPacketCapacity = Config.freedPacketLimit;

	private GameClient loader;

	private int[] objectKeys;
	private int[] packetKeys;
	private int[] textureKeys;
	private int[] spriteKeys;

	// output buffers of the collectFreed methods
	private short[] freedObjectIds;
	private short[] freedPacketIds;
	private short[] freedSpriteIds;
	private short[] freedTextureIds;
	private int objectCount;
	private int extraCount;

	/**
	 * Current {@link InventoryList} used for caching.
	 */
	private InventoryList source;

	private PacketGroup[] objects;
	private CachedRawPacket[] packets;
	private CachedPacket[] textures;
	// {id, tick}
	private short[][] objectStamps;
	private short[][] packetStamps;
	private short[][] textureStamps;
	private short[][] spriteStamps;

	/**
	 * Creates a new cache.
	 * 
	 * @param loader
	 *            a GameClient from which to retrieve resources
	 */
	public ResourceCache(GameClient loader) {
		this.loader = loader;

		// Object and packet tables grow on load. Texture and sprite tables keep these sizes.
		objectKeys = newIdTable(25);
		packetKeys = newIdTable(25);
		textureKeys = newIdTable(20);
		spriteKeys = newIdTable(50);
		objects = new PacketGroup[25];
		packets = new CachedRawPacket[25];
		textures = new CachedPacket[20];
		objectStamps = newStampTable(25);
		packetStamps = newStampTable(25);
		textureStamps = newStampTable(20);
		spriteStamps = newStampTable(50);

		// Freed-id buffers are sized from Config and cap how many ids one collect call returns.
		freedObjectIds = new short[freedObjectCapacity];
		freedPacketIds = new short[freedPacketCapacity];
		freedSpriteIds = new short[freedSpriteCapacity];
		freedTextureIds = new short[freedTextureCapacity];
	}

	/**
	 * Clears all loaded resources from cache.
	 */
	public final synchronized void clear() {
		source = null;
		objectCount = 0;
		extraCount = 0;

		// reset id tables
		fillUnused(objectKeys);
		// Sprites have no object array, so only their keys and stamps are reset.
		ClientUtil.clearArray(objects);
		clearStamps(objectStamps);
		fillUnused(packetKeys);
		ClientUtil.clearArray(packets);
		clearStamps(packetStamps);
		fillUnused(textureKeys);
		ClientUtil.clearArray(textures);
		clearStamps(textureStamps);
		fillUnused(spriteKeys);
		clearStamps(spriteStamps);
	}

	/**
	 * Loads an InventoryList.
	 * 
	 * @param inventory
	 *            the inventory list containing resource information
	 */
	public final synchronized void load(InventoryList inventory) {
		source = inventory;
		int[] entries = source.getEntries();
		// Entries are flat records of five ints. For example, 12 ints give 2 entries, and the
		// trailing 2 are ignored.
		objectCount = entries.length / 5;
		extraCount = 0;

		// A larger inventory gets fresh tables. Otherwise the current tables are cleared in place
		// so no slot from the previous inventory survives.
		if (objects.length < objectCount) {
			resizeObjects(objectCount, false);
		} else {
			ClientUtil.clearArray(objects);
			fillUnused(objectKeys);
			clearStamps(objectStamps);
		}
		if (packets.length < objectCount) {
			resizePackets(objectCount, false);
		} else {
			ClientUtil.clearArray(packets);
			fillUnused(packetKeys);
			clearStamps(packetStamps);
		}

		// reset textures and sprites
		fillUnused(textureKeys);
		ClientUtil.clearArray(textures);
		clearStamps(textureStamps);
		fillUnused(spriteKeys);
		clearStamps(spriteStamps);

		System.gc();
		// Tables must be reset first because applyTransforms loads objects into them.
		applyTransforms(0, 0, entries);

		// disable all kind 7 entries
		for (int i = 0; i < objects.length; i++) {
			PacketEntry o;
			if ((o = objects[i]) != null && o.kind == 7) {
				FlagUpdate f;
				(f = (FlagUpdate) o).enabled = false;
			}
		}
	}

	/**
	 * Gets the offset for a given PUPBase with resource id.
	 * 
	 * @param id
	 *            resource id of the object
	 * @param xyOut
	 *            the output array of pixel information
	 */
	public final synchronized void getOffsets(int id, int[] xyOut) {
		if (source != null) {
			int[] entries = source.getEntries();
			int index;
			if ((index = ClientUtil.findIndexById(id, entries)) != -1) {
				// xyOut is left untouched when no inventory is loaded or the id is absent.
				int x = entries[index + 2];
				int y = entries[index + 3];
				xyOut[0] = x;
				xyOut[1] = y;
			}
		}
	}

	/**
	 * Gets the index for a given PUPBase with resource id.
	 * 
	 * @param id
	 *            resource id of the object
	 * @return the numeric index of the object
	 */
	public final synchronized int indexOf(int id) {
		// The result is -1 when no inventory is loaded.
		int result = -1;
		if (source != null) {
			int[] entries = source.getEntries();
			result = ClientUtil.findIdByIndex(id, entries);
		}
		return result;
	}

	/**
	 * Retrieves a cached object, loading it if necessary.
	 * 
	 * @param id
	 *            resource id of the object
	 * @return the object, or null if it could not be loaded
	 */
	public final synchronized PacketGroup getObject(int id) {
		PacketGroup group;
		if ((group = findObject(id)) == null) {
			group = loadObject(id);
		}
		return group;
	}

	/**
	 * Reloads a cached object.
	 * 
	 * @param id
	 *            resource id of the object
	 * @return true if the object id was registered, false if it was not or no
	 *         inventory is loaded
	 */
	public final synchronized boolean evictObject(int id) {
		boolean result = false;
		if (source != null) {
			boolean found;
			if (found = indexOfId(id, objectKeys) != -1) {
				PacketGroup group;
				if ((group = findObject(id)) != null) {
					// The event fires only when a cached copy existed. The reload happens either
					// way.
					CacheEvents.objectEvicted();
				}
				loadObject(id);
			}
			result = found;
		}
		return result;
	}

	/**
	 * Collects ids of freed objects (based on the lifespan).
	 * 
	 * @return an array of the freed object ids
	 */
	public final synchronized short[] collectFreedObjectIds(int[] as) {
		// The returned array is the shared buffer that the next call overwrites. as[0] receives
		// the number of valid ids.
		collectExpiredStamps(freedObjectIds, as, objectStamps);
		return freedObjectIds;
	}

	/**
	 * Resizes the cache.
	 * 
	 * @param size
	 *            the new size
	 * @param copy
	 *            whether or not to copy the old contents to the new array
	 */
	private synchronized void resizeObjects(int size, boolean copy) {
		if (copy) {
			PacketGroup[] oldObj = new PacketGroup[size];
			// Copying requires size to be at least the current length. The new tail keeps the -1
			// keys and {-1, -1} stamps from newIdTable/newStampTable.
			System.arraycopy(objects, 0, oldObj, 0, objects.length);
			objects = oldObj;
			int[] oldKeys = newIdTable(size);
			System.arraycopy(objectKeys, 0, oldKeys, 0, objectKeys.length);
			objectKeys = oldKeys;
			short[][] oldRef = newStampTable(size);
			System.arraycopy(objectStamps, 0, oldRef, 0, objectStamps.length);
			objectStamps = oldRef;
		} else {
			objects = new PacketGroup[size];
			objectKeys = newIdTable(size);
			objectStamps = newStampTable(size);
		}
		System.gc();
	}

	/**
	 * Looks for an object with the given id in the cache.
	 * 
	 * @param id
	 *            the id to find
	 * @return a PacketGroup if cached, {@code null} if not
	 */
	private synchronized PacketGroup findObject(int id) {
		PacketGroup result = null;
		for (int i = 0; i < objects.length; i++) {
			PacketGroup old;
			if ((old = objects[i]) != null && old.id == id) {
				result = old;
				break;
			}
		}
		return result;
	}

	/**
	 * Inserts a PacketEntry into the cache.
	 * 
	 * @param object
	 *            the object to insert
	 * @return {@code true} if the object was inserted
	 */
	private synchronized boolean insertObject(PacketGroup object) {
		boolean result = false;
		int unloadedIndex = -1;
		int matchIndex = -1;

		for (int i = 0; i < objects.length; i++) {
			PacketEntry old;
			if ((old = objects[i]) == null) {
				if (unloadedIndex == -1) {
					unloadedIndex = i;
				}
			} else if (old.id == object.id) {
				matchIndex = i;
			}
			if (unloadedIndex != -1 && matchIndex != -1) {
				break;
			}
		}
		// An existing slot for the id wins over a free one. With neither, nothing is stored and
		// false is returned.
		if (matchIndex != -1) {
			// prefer the slot already holding this id
			objects[matchIndex] = object;
			result = true;
		} else if (unloadedIndex != -1) {
			objects[unloadedIndex] = object;
			result = true;
		}
		return result;
	}

	/**
	 * Retrieves a cached packet, loading it if necessary.
	 * 
	 * @param id
	 *            resource id of the packet
	 * @return the packet, or null if it could not be loaded
	 */
	public final synchronized CachedRawPacket getPacket(int id) {
		CachedRawPacket packet;
		if ((packet = findPacket(id)) == null) {
			packet = loadPacket(id);
		}
		return packet;
	}

	/**
	 * Reloads a cached packet.
	 * 
	 * @param id
	 *            resource id of the packet
	 * @return true if the packet id was registered before
	 */
	public final synchronized boolean evictPacket(int id) {
		// The result reflects registration before the reload, and the reload happens even for
		// unregistered ids.
		boolean result = indexOfId(id, packetKeys) != -1;
		loadPacket(id);
		return result;
	}

	/**
	 * Collects ids of freed packets (based on the lifespan).
	 * 
	 * @return an array of the freed packet ids
	 */
	public final synchronized short[] collectFreedPacketIds(int[] ans) {
		collectExpiredStamps(freedPacketIds, ans, packetStamps);
		return freedPacketIds;
	}

	/**
	 * Resizes the cache.
	 * 
	 * @param size
	 *            the new size
	 * @param copy
	 *            whether or not to copy the old contents to the new array
	 */
	private synchronized void resizePackets(int size, boolean copy) {
		if (copy) {
			CachedRawPacket[] oldObj = new CachedRawPacket[size];
			System.arraycopy(packets, 0, oldObj, 0, packets.length);
			packets = oldObj;
			int[] oldKeys = newIdTable(size);
			System.arraycopy(packetKeys, 0, oldKeys, 0, packetKeys.length);
			packetKeys = oldKeys;
			short[][] oldRef = newStampTable(size);
			System.arraycopy(packetStamps, 0, oldRef, 0, packetStamps.length);
			packetStamps = oldRef;
		} else {
			packets = new CachedRawPacket[size];
			packetKeys = newIdTable(size);
			packetStamps = newStampTable(size);
		}
		System.gc();
	}

	/**
	 * Looks for a packet with the given id in the cache.
	 * 
	 * @param id
	 *            the id to find
	 * @return a CachedRawPacket if cached, {@code null} if not
	 */
	private synchronized CachedRawPacket findPacket(int id) {
		CachedRawPacket result = null;
		for (int i = 0; i < packets.length; i++) {
			CachedRawPacket old;
			if ((old = packets[i]) != null && old.id == id) {
				result = old;
				break;
			}
		}
		return result;
	}

	/**
	 * Inserts a packet into the cache.
	 * 
	 * @param packet
	 *            the packet to insert
	 * @return {@code true} if the packet was inserted
	 */
	private synchronized boolean insertPacket(CachedRawPacket packet) {
		boolean result = false;
		int unloadedIndex = -1;
		int matchIndex = -1;

		for (int i = 0; i < packets.length; i++) {
			PupPacket old;
			if ((old = packets[i]) == null) {
				if (unloadedIndex == -1) {
					unloadedIndex = i;
				}
			} else if (old.id == packet.id) {
				matchIndex = i;
			}
			if (unloadedIndex != -1 && matchIndex != -1) {
				break;
			}
		}
		if (matchIndex != -1) {
			// prefer the slot already holding this id
			packets[matchIndex] = packet;
			result = true;
		} else if (unloadedIndex != -1) {
			packets[unloadedIndex] = packet;
			result = true;
		}
		return result;
	}

	/**
	 * Stamps a texture id so it is collected once its lifespan has passed.
	 * 
	 * @param id
	 *            resource id of the texture
	 */
	public final synchronized void releaseTexture(int id) {
		markStamp(id, textureStamps);
	}

	/**
	 * Reloads a cached texture.
	 * 
	 * @param id
	 *            resource id of the texture
	 * @return true if the texture id was registered before
	 */
	public final synchronized boolean removeTexture(int id) {
		boolean result = indexOfId(id, textureKeys) != -1;
		loadTexture(id);
		return result;
	}

	/**
	 * Registers a sound id in the texture key table.
	 * 
	 * @param id
	 *            resource id of the sound
	 * @return true if the id was registered before
	 */
	public final synchronized boolean removeSound(int id) {
		// The id goes into the texture key table, and the result is whether it was already there.
		boolean result = indexOfId(id, textureKeys) != -1;
		unloadSound(id);
		return result;
	}

	/**
	 * Collects ids of freed textures (based on the lifespan).
	 * 
	 * @return an array of the freed texture ids
	 */
	public final synchronized short[] collectFreedTextureIds(int[] as) {
		collectExpiredStamps(freedTextureIds, as, textureStamps);
		return freedTextureIds;
	}

	/**
	 * Collects ids of freed sprites (based on the lifespan).
	 * 
	 * @return an array of the freed sprite ids
	 */
	public final synchronized short[] collectFreedSpriteIds(int[] as) {
		collectExpiredStamps(freedSpriteIds, as, spriteStamps);
		return freedSpriteIds;
	}

	/**
	 * Registers a sprite and stamps it for release.
	 * 
	 * @param id
	 *            resource id of the sprite
	 */
	public final synchronized void releaseSprite(int id) {
		// Sprites have keys and stamps only; no sprite objects are held here.
		reserveSlot(id, spriteKeys);
		markStamp(id, spriteStamps);
	}

	/**
	 * Returns whether or not the given sprite has been loaded.
	 * 
	 * @param id
	 *            resource id of the sprite
	 * @return {@code true} if cached
	 */
	public final synchronized boolean hasSprite(int id) {
		return indexOfId(id, spriteKeys) != -1;
	}

	/**
	 * Returns whether or not the current inventory has fully finished loading.
	 * 
	 * @return {@code true} if all required objects have been preloaded for
	 *         correct viewing
	 */
	public final synchronized boolean isLoaded() {
		boolean result = false;
		if (source != null) {
			result = checkLoaded(source.getEntries());
		}
		return result;
	}

	/**
	 * Verifies that a given list of inventory entries has been cached.
	 * 
	 * @param entries
	 *            list of inventory entries
	 * @return {@code true} if the entries and their packets are available
	 */
	private synchronized boolean checkLoaded(int[] entries) {
		boolean result = true;
		// Only entries whose first field is 0 are checked. getObject and getPacket load missing
		// items, so this check can trigger loading.
		for (int i = 0; i < entries.length; i += 5) {
			int enabled = entries[i];
			int id = entries[i + 1];
			if (enabled == 0) {
				PacketGroup o;
				if ((o = getObject(id)) == null) {
					return false;
				}
				// Kind 4 objects are complete only when every reward entry is loaded, checked
				// recursively.
				if (o.kind == 4) {
					ProgressEntry addon = (ProgressEntry) o;
					if (!checkLoaded(addon.rewards)) {
						return false;
					}
				} else {
					if (o.hasValidType()) {
						CachedRawPacket p;
						if ((p = getPacket(o.getOrder())) == null) {
							return false;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Loads an entire inventory, applying the contained position offsets.
	 * 
	 * @param offsetX
	 *            the X offset to load at
	 * @param offsetY
	 *            the Y offset to load at
	 * @param entries
	 *            the inventory entries
	 */
	private void applyTransforms(int offsetX, int offsetY, int[] entries) {
		// One exception ends the loop, so the remaining entries of this list are skipped without
		// any error.
		try {
			for (int i = 0; i < entries.length; i += 5) {
				PacketGroup obj;
				if ((obj = loadObject(entries[i + 1])) != null) {
					// compute coordinates
					int ox = (int) offsetX + (int) entries[i + 3];
					int oy = (int) offsetY + (int) entries[i + 4];
					switch (obj.kind) {
						case 4:
							applyObjectOffsets(ox, oy, (ProgressEntry) obj);
							break;
						default:
					}
				}
			}
		} catch (Exception ignored) {

		}
	}

	/**
	 * Internal routine for loading an object entry.
	 * 
	 * @param x
	 *            the X-coordinate of the object
	 * @param y
	 *            the Y-coordinate of the object
	 * @param addon
	 *            the object
	 */
	private synchronized void applyObjectOffsets(int x, int y, ProgressEntry addon) {
		// Each reward takes five ints. Example: objectCount 25 plus rewards of 15 ints adds 3, so
		// both tables must hold 28.
		extraCount += addon.rewards.length / 5;
		int necessary = objectCount + extraCount;
		if (objects.length < necessary) {
			// Copying keeps objects already cached by earlier entries of the same load.
			resizeObjects(necessary, true);
		}
		if (packets.length < necessary) {
			resizePackets(necessary, true);
		}
		System.gc();
		applyTransforms(x, y, addon.rewards);
	}

	/**
	 * Registers an object and stamps it for release.
	 * 
	 * @param id
	 *            id of the object
	 */
	public final synchronized void releaseObject(int id) {
		// Exceptions from a full or broken table are swallowed.
		try {
			reserveSlot(id, objectKeys);
			markStamp(id, objectStamps);
		} catch (Exception ignored) {

		}
	}

	/**
	 * Loads an object from the loader.
	 * 
	 * @param id
	 *            the object resource id
	 * @return the object
	 */
	private synchronized PacketGroup loadObject(int id) {
		PacketGroup o = null;
		try {
			// The key is reserved before the request so the id stays registered even if loading
			// fails. A null result is stamped for later collection.
			reserveSlot(id, objectKeys);
			if ((o = loader.requestObject(id)) != null) {
				insertObject(o);
				if (o.kind == 4) {
					applyObjectOffsets(0, 0, (ProgressEntry) o);
				}
				// Embedded packets are handled before the object's own packet, given by
				// getOrder(), is loaded.
				processPackets(o);

				if (o.hasValidType()) {
					loadPacket(o.getOrder());
				}
			} else {
				markStamp(id, objectStamps);
			}
		} catch (Exception ignored) {

		}
		return o;
	}

	/**
	 * Loads a packet from the loader.
	 * 
	 * @param id
	 *            the packet resource id
	 * @return the packet
	 */
	private synchronized CachedRawPacket loadPacket(int id) {
		CachedRawPacket packet = null;
		try {
			reserveSlot(id, packetKeys);
			if ((packet = loader.requestPacket(id)) != null) {
				insertPacket(packet);
			} else {
				markStamp(id, packetStamps);
			}
		} catch (Exception ignored) {

		}
		return packet;
	}

	/**
	 * Handles the packets embedded in an object: registers the ids listed by
	 * kind 0 packets and loads the textures listed by kind 5 packets.
	 * 
	 * @param obj
	 *            the parent object with embedded packets
	 */
	private synchronized void processPackets(PacketGroup obj) {
		PUPRawPacket[] packets = obj.getPackets();
		for (int i = 0; i < packets.length; i++) {
			PUPRawPacket raw;
			if ((raw = packets[i]).kind == 0) {
				try {
					PupDecoder decoder = (PupDecoder) raw.getContent();
					int count = decoder.count;
					byte[] buffer = decoder.buffer;
					// 3 bytes per entry; the id is in the last two
					for (int b = 0, off = 0; b < count; b++, off++) {
						// Three bytes per entry. The first is skipped and the next two form a
						// big-endian id; entry b reads bytes 3b+1 and 3b+2. The masks undo byte
						// sign extension: 0x81, 0xFF gives 0x81FF = 33279.
						int value = ((int) (buffer[++off] << 8) & 0xFF00) | ((int) buffer[++off]) & 0xFF;
						unloadSound(value);
					}
				} catch (ClientException ignored) {

				} finally {
					// The pooled decoder's buffer is cleared even when getContent throws.
					PoolManager.pupDecoder.buffer = null;
				}
			} else if (raw.kind == 5) {
				try {
					// The object is marked not ready before its textures are requested.
					obj.ready = false;
					ReleaseIdsPacket content = (ReleaseIdsPacket) raw.getContent();
					for (int c = 0; c < content.count; c++) {
						loadTexture(content.ids[c]);
					}
				} catch (ClientException ignored) {

				}
			}
		}
	}

	/**
	 * Registers an id in the texture key table.
	 * 
	 * @param id
	 *            the sound id
	 */
	private synchronized void unloadSound(int id) {
		// A full texture key table drops the id silently.
		try {
			reserveSlot(id, textureKeys);
		} catch (Exception ignored) {

		}
	}

	/**
	 * Loads a texture from the loader.
	 * 
	 * @param id
	 *            the texture id to load
	 * @return a CachedPacket with the loaded texture
	 */
	private synchronized CachedPacket loadTexture(int id) {
		CachedPacket packet = null;
		try {
			reserveSlot(id, textureKeys);
			if ((packet = loader.requestTexture(id)) != null) {
				insertTexture(packet);
			} else {
				// A failed request stamps the id so its key is later collected.
				releaseTexture(id);
			}
		} catch (Exception ignored) {

		}
		return packet;
	}

	/**
	 * Inserts a texture into the cache.
	 * 
	 * @param tex
	 *            the texture to insert
	 * @return {@code true} if the texture was inserted
	 */
	private synchronized boolean insertTexture(CachedPacket tex) {
		boolean result = false;
		int unloadedIndex = -1;
		int matchIndex = -1;

		for (int i = 0; i < textures.length; i++) {
			PupPacket old;
			if ((old = textures[i]) == null) {
				if (unloadedIndex == -1) {
					unloadedIndex = i;
				}
			} else if (old.id == tex.id) {
				matchIndex = i;
			}

			if (unloadedIndex != -1 && matchIndex != -1) {
				break;
			}
		}

		if (matchIndex != -1) {
			// prefer the slot already holding this id
			textures[matchIndex] = tex;
			result = true;
		} else if (unloadedIndex != -1) {
			textures[unloadedIndex] = tex;
			result = true;
		}
		return result;
	}

	/**
	 * Collects {@code id}s that have timed out into out and clears their
	 * timestamp.
	 * 
	 * @param out
	 *            the output array to fill
	 * @param count
	 *            the output array to store the count
	 * @param stamps
	 *            the timestamp values to search
	 */
	private synchronized void collectExpiredStamps(short[] out, int[] count, short[][] stamps) {
		// Ticks are the low 16 bits of the millisecond clock. The age is (short)(now - tick), so
		// it survives wrap-around: now = 5 and tick = -100 gives an age of 105. Only ages up to
		// 32767 ms read as positive.
		short now = (short) (int) System.currentTimeMillis();
		short d;
		int counter = 0;
		for (int i = 0; i < stamps.length; i++) {
			short ref[];
			if ((ref = stamps[i]) != null && ref[0] != -1) {
				// Expiry compares a millisecond age with stampLifetime. Freeing a stamp only
				// requires id -1; the tick value 0 is never read until markStamp overwrites it.
				if ((d = (short) (now - ref[1])) >= stampLifetime) {
					out[counter++] = ref[0];
					ref[0] = -1;
					ref[1] = 0;
				}
				// A full output buffer stops the scan. Expired stamps not reached stay in place
				// and are picked up by a later call.
				if (counter == out.length) {
					break;
				}
			}
		}
		// Unused tail slots are set to -1 so callers can stop at the first -1 or use count[0].
		for (int i = counter; i < out.length; i++) {
			out[i] = -1;
		}
		count[0] = counter;
	}

	/**
	 * Imprints the current time for the given id in the given timestamp
	 * array.
	 * 
	 * @param id
	 *            the id to store in memory
	 * @param timestamps
	 *            the timestamp values to search
	 */
	private synchronized void markStamp(int id, short[][] timestamps) {
		int freeIndex = -1;
		int matchIndex = -1;

		for (int i = 0; i < timestamps.length; i++) {
			short[] ref;
			if ((ref = timestamps[i]) != null) {
				if (ref[0] == -1) {
					if (freeIndex == -1) {
						freeIndex = i;
					}
				} else if (ref[0] == id) {
					matchIndex = i;
				}
			}
			if (freeIndex != -1 && matchIndex != -1) {
				break;
			}
		}

		// The stamp is written only for a new id with a free row. An existing stamp keeps its
		// original tick, and a full table drops the id. The id is truncated to 16 bits.
		if (matchIndex == -1 && freeIndex != -1) {
			timestamps[freeIndex][0] = (short) id;
			timestamps[freeIndex][1] = (short) (int) System.currentTimeMillis();
		}
	}

	/**
	 * Returns the index of the given id.
	 * 
	 * @param id
	 *            the id to search
	 * @param keys
	 *            the id values to search
	 * @return an index of keys, or -1 if not found
	 */
	private static int indexOfId(int id, int[] keys) {
		int index = -1;
		// find stored item
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == id) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns true only when the id was newly added. It returns false when the id is already
	 * present or no -1 slot remains, and in both cases the table is left unchanged.
	 */
	private static boolean reserveSlot(int id, int[] keys) {
		boolean result = false;
		int freeIndex = -1;
		int matchIndex = -1;

		for (int i = 0; i < keys.length; i++) {
			int ref;
			if ((ref = keys[i]) == -1) {
				if (freeIndex == -1) {
					freeIndex = i;
				}
			} else if (ref == id) {
				matchIndex = i;
			}
			if (freeIndex != -1 && matchIndex != -1) {
				break;
			}
		}
		if (matchIndex == -1) {
			if (freeIndex != -1) {
				keys[freeIndex] = id;
				result = true;
			}
		}
		return result;
	}

	private static int[] newIdTable(int size) {
		int[] ref = new int[size];
		for (int i = 0; i < size; i++) {
			ref[i] = -1;
		}
		return ref;
	}

	private static short[][] newStampTable(int size) {
		short[][] ref = new short[size][2];
		for (int i = 0; i < size; i++) {
			// Both fields -1 mark a free row. Only ref[0] == -1 is tested for freedom.
			ref[i] = new short[] { -1, -1 };
		}
		return ref;
	}

	private static void clearStamps(short[][] timestamps) {
		for (int i = 0; i < timestamps.length; i++) {
			short ref[];
			if ((ref = timestamps[i]) != null) {
				ref[0] = -1;
				ref[1] = -1;
			}
		}
	}

	private static void fillUnused(int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			keys[i] = -1;
		}
	}
}
