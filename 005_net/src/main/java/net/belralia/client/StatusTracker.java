/*
 * Holds a state value, an area id with an idle, enter or exit mode, and a last x/y/z position.
 * reset sets these to 99 (NO_STATE), -1, idle and -1. applyArea and setTarget both reset
 * everything, including the position, before storing the new target, so the position must be set
 * again afterwards.
 */
package net.belralia.client;

public final class StatusTracker
{
	public boolean isSet()
	{
		return this.state != NO_STATE;
	}

	public void setPosition(int x, int y, int z)
	{
		this.lastX = x;
		this.lastY = y;
		this.lastZ = z;
	}

	public boolean hasPosition()
	{
		// Only x and y are checked; z may still be -1.
		return (this.lastX != -1) && (this.lastY != -1);
	}

	public boolean isIdle()
	{
		return this.mode == MODE_IDLE;
	}

	public boolean matchesEnter(int areaId)
	{
		return (this.mode == MODE_ENTER) && (this.areaId == areaId);
	}

	public boolean matchesExit(int areaId)
	{
		return (this.mode == MODE_EXIT) && (this.areaId == areaId);
	}

	public void applyArea(Area area)
	{
		reset();
		this.areaId = area.type;
		this.mode = area.filled ? MODE_ENTER : MODE_EXIT;
		this.state = area.layer;
	}

	public void setTarget(int state, int areaId, boolean active)
	{
		reset();
		// An areaId of -1 means no area: the mode becomes idle and the active flag is ignored.
		if (areaId == -1)
		{
			this.mode = MODE_IDLE;
		}
		else
		{
			this.areaId = areaId;
			this.mode = active ? MODE_ENTER : MODE_EXIT;
		}
		this.state = state;
	}

	public int getLastX()
	{
		return this.lastX;
	}

	public int getLastY()
	{
		return this.lastY;
	}

	public int getLastZ()
	{
		return this.lastZ;
	}

	public StatusTracker()
	{
		reset();
	}

	public void reset()
	{
		this.areaId = -1;
		this.mode = MODE_IDLE;
		this.state = NO_STATE;
		this.lastX = -1;
		this.lastY = -1;
		this.lastZ = -1;
	}

	/**
	 * Package-level access to state, which has no public getter.
	 */
	static int getState(StatusTracker tracker)
	{
		return tracker.state;
	}

	private int state;
	private int mode;
	private int areaId;
	private int lastX;
	private int lastY;
	private int lastZ;
	private final static int MODE_IDLE = 3;
	private final static int MODE_ENTER = 4;
	private final static int MODE_EXIT = 5;
	private final static int NO_STATE = 99;
}
