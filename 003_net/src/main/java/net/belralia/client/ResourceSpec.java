/*
 * The four factories differ only in the flags passed to the private constructor: plain sets
 * neither, cached sets preload, transient sets isTransient, and cached transient sets both.
 */
package net.belralia.client;

/**
 * Describes a resource by name, priority and description, with a lock
 * flag and a preload flag. Instances are created via static factory methods.
 */
public final class ResourceSpec {
	public String name;
	public int priority;
	public String description;
	public boolean locked;
	public boolean preload;
	public boolean isTransient;

	/**
	 * Leaves every field at its default, so description stays null here unlike the factory path.
	 */
	public ResourceSpec() {}

	public static ResourceSpec createSpec(String name, int priority, String description, boolean locked)
	{
		return new ResourceSpec(name, priority, description, locked, false, false);
	}
	public static ResourceSpec createCachedSpec(String name, int priority, String description, boolean locked)
	{
		return new ResourceSpec(name, priority, description, locked, true, false);
	}
	public static ResourceSpec createTransientSpec(String name, int priority, String description, boolean locked)
	{
		return new ResourceSpec(name, priority, description, locked, false, true);
	}
	public static ResourceSpec createCachedTransientSpec(String name, int priority, String description, boolean locked)
	{
		return new ResourceSpec(name, priority, description, locked, true, true);
	}
	private ResourceSpec(String name, int priority, String description, boolean locked, boolean isPreloaded, boolean isTransient)
	{
		this.name = name;
		this.priority = priority;
		// A null description becomes an empty string, so factory-built specs never hold null
		// there.
		this.description = description != null ? description : "";
		this.locked = locked;
		this.preload = isPreloaded;
		this.isTransient = isTransient;
	}
}
