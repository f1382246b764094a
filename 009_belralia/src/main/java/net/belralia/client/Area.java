/*
 * Holds one polygon as parallel x and y arrays, built from a start point plus axis-aligned steps,
 * with a cached bounding box and a point-in-polygon test. Calls must come in order: a new or reset
 * instance, then setup, then addPoint for each step, then computeBounds before contains relies on
 * the box.
 */
package net.belralia.client;

import net.belralia.shared.Region;

public class Area implements Region {

	public int layer;
	public byte colour;
	
	public boolean visible;
	public int[] xPoints;
	public int[] yPoints;
	public boolean initialised;
	private int pointCount;
	private Rectangle bounds;

	/**
	 * After reset, fills the Area in, from the first pair of coordinates.
	 */
	public final void setup(int aBlock, int aLayer, byte aColour, boolean aVisible, int anX, int anY, int anEntityCount)
	{
		// pointCount is not cleared here, so the instance must be new or reset; otherwise the
		// start point would land past index 0.
		layer = aLayer;
		colour = aColour;
		visible = aVisible;
		bounds = new Rectangle();
		// One slot for the start point plus one per step, so setup followed by anEntityCount
		// addPoint calls fills the arrays exactly; one more call throws
		// ArrayIndexOutOfBoundsException.
		xPoints = new int[anEntityCount + 1];
		yPoints = new int[anEntityCount + 1];

		xPoints[pointCount] = anX;
		yPoints[pointCount] = anY;
		pointCount++;
		
		initialised = true;
	}

	public final boolean isEmpty()
	{
		return (!initialised);
	}

	public final Rectangle getBounds()
	{
		return bounds;
	}
	
	public final void addPoint(boolean anAxis, int aDrift)
	{
		int aDriftX;
		int aDriftY;

		// Each point copies the previous one and shifts one coordinate, so every edge is
		// horizontal or vertical; e.g. from (5,5), a true axis with drift 3 gives (8,5).
		if(pointCount > 0)
		{
			aDriftX = xPoints[pointCount - 1];
			aDriftY = yPoints[pointCount - 1];
			
			if(anAxis) aDriftX += aDrift;
			else aDriftY += aDrift;
			
			xPoints[pointCount] = aDriftX;
			yPoints[pointCount] = aDriftY;
			pointCount++;
		}
	}

	public final void computeBounds()
	{
		int aLowX = Integer.MAX_VALUE;
		int aLowY = Integer.MAX_VALUE;
		int aHighX = Integer.MIN_VALUE;
		int aHighY = Integer.MIN_VALUE;

		for(int i = 0; i < pointCount; i++)
		{
			aLowX = Math.min(aLowX, xPoints[i]);
			aHighX = Math.max(aHighX, xPoints[i]);
			aLowY = Math.min(aLowY, yPoints[i]);
			aHighY = Math.max(aHighY, yPoints[i]);
		}

		bounds.x = aLowX;
		bounds.y = aLowY;
		bounds.width = (aHighX - aLowX);
		bounds.height = (aHighY - aLowY);
	}

	public final void reset()
	{
		layer = 0;
		colour = 0;
		visible = false;
		xPoints = null;
		yPoints = null;
		pointCount = 0;
		initialised = false;
	}

	public final boolean contains(int anX, int anY)
	{
		boolean aResult = false;
		int aX, aY;
		
		if(pointCount > 2)
		{
			// A four-point outline is tested as its box, with inclusive edges, so computeBounds
			// must have run first.
			if(pointCount == 4) // four points: test the bounding box
			{ 
				aResult = (bounds.width > 0 && bounds.height > 0
						&& anX >= bounds.x && anX <= bounds.x + bounds.width
						&& anY >= bounds.y && anY <= bounds.y + bounds.height); 
			}
			else
			{
				// Even-odd crossing test, starting with the closing edge from the last point: each
				// edge whose half-open y span holds anY and that lies to the right of the point
				// flips the result, and horizontal edges are skipped.
				aX = xPoints[pointCount - 1];
				aY = yPoints[pointCount - 1];
				
				for(int i = 0; i < pointCount; i++)
				{
					if(yPoints[i] != aY && anX < ((aX < xPoints[i]) ? xPoints[i] : aX)) {
						if(yPoints[i] < aY) { 
							if(anY >= yPoints[i] && anY < aY) {
								if(anX < ((aX < xPoints[i]) ? aX : xPoints[i])) aResult = !aResult; 
								else if(anX - xPoints[i] < (anY - yPoints[i]) / (aY - yPoints[i]) * (aX - xPoints[i])) aResult = !aResult;
							}
						}
						else if(anY >= aY && anY < yPoints[i]) {
							if(anX < ((aX < xPoints[i]) ? aX : xPoints[i])) aResult = !aResult; 
							else if(anX - aX < (anY - aY) / (aY - yPoints[i]) * (aX - xPoints[i])) aResult = !aResult;
						}
					}
					
					aX = xPoints[i];
					aY = yPoints[i];
				}
			}
		}
		
		return aResult;
	}
	
}
