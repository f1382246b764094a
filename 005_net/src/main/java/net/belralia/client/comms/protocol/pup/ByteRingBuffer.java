/*
 * Fixed-size circular byte buffer. write appends at writePos and wraps to the start, read copies
 * from readPos without consuming anything, and skip advances readPos. A caller can therefore look
 * at data first and drop only what it used.
 */
package net.belralia.client.comms.protocol.pup;

import net.belralia.shared.ProtocolException;

final class ByteRingBuffer
{
	private byte[] rb;
	private int writePos;
	private int readPos;

	public ByteRingBuffer(int size)
	{
		rb = new byte[size];
		reset();
	}

	public void reset()
	{
		readPos = 0;
		writePos = 0;
	}
	
	private int available()
	{
		// Adds rb.length when the write position has wrapped behind the read position. For
		// example, with length 8, readPos 6 and writePos 2, 4 bytes are held.
		return ((writePos - readPos) < 0) ? (writePos - readPos) + rb.length : (writePos - readPos);
	}

	public void write(byte[] data, int length) throws ProtocolException
	{
		if(data == null)
			return;
			
		// Keeps at least one byte free, because a completely full buffer would have writePos equal
		// to readPos and available would then report 0.
		if(length >= rb.length - available())
			throw new ProtocolException(-5);

		try
		{
			if(writePos + length <= rb.length)
			{
				System.arraycopy(data, 0, rb, writePos, length);
			}
			else
			{
				// The first l0 bytes fill the array to its end, and the rest continue from index
				// 0.
				int l0 = rb.length - writePos;
				System.arraycopy(data, 0, rb, writePos, l0);
				System.arraycopy(data, l0, rb, 0, length - l0);
			}
			
			writePos = (writePos + length) % rb.length;
		}
		catch(OutOfMemoryError e)
		{
			throw e;
		}
	}
	
	// copies buffered bytes to the start of output without consuming them.
	public int read(byte[] output, int size) throws ProtocolException
	{
		int count = available();
		if(count <= 0)
			return 0;
			
		// The copy limit is output.length minus size, and -6 is thrown when size is at least
		// output.length.
		int space = output.length - size;
		if(space <= 0)
			throw new ProtocolException(-6);
			
		int amount = count < space ? count : space;
		try
		{
			if(readPos + amount <= rb.length)
			{
				System.arraycopy(rb, readPos, output, 0, amount);
			}
			else
			{
				int l0 = rb.length - readPos;
				System.arraycopy(rb, readPos, output, 0, l0);
				System.arraycopy(rb, 0, output, l0, amount - l0);
			}
		}
		catch(OutOfMemoryError e)
		{
			throw e;
		}
		
		return amount;
	}
	
	public void skip(int amount)
	{
		// The modulo wraps readPos past the end of the array, the same way write wraps writePos.
		readPos = (readPos + amount) % rb.length;
	}
};
