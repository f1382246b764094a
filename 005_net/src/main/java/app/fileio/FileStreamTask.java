package app.fileio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import app.util.SessionController;
import net.belralia.client.AlertManager;

public final class FileStreamTask extends StreamTask
{
	private FileConnection connection;
	private String url;


	public FileStreamTask(String url, long size, String name, String body, SessionController ac, AlertManager h)
	{
		// Size is passed as -1 here; openStream sets the real totalSize before computeChunkCount
		// uses it.
		super(9, -1L, name, body, ac, h);
		this.url = url;
		this.mode = 0;
	}

	
	public FileStreamTask(byte[] data2, long totalSize, String fileName, String label, String body, SessionController ac, AlertManager h)
	{
		super(9, -1L, label, body, ac, h);
		data = data2;
		this.fileName = fileName;
		mode = 1;
	}
	
	
	/**
	 * toByteArray in openStream takes a copy, so bytes written to bos after the stream opens are
	 * not sent.
	 */
	public FileStreamTask(ByteArrayOutputStream bos, long l, String fileName, String label, String body, SessionController ac, AlertManager h)
	{
		super(9, -1L, label, body, ac, h);
		buffer = bos;
		this.fileName = fileName;
		mode = 2;
	}
	
	
	protected final void openStream() throws IOException
	{
		switch (mode) {
		case 0:
			connection = (FileConnection) Connector.open(url, Connector.READ);
			fileName = connection.getName();
			totalSize = connection.fileSize();
			computeChunkCount();
			source = connection.openInputStream();
			break;
		case 1:
			totalSize = data.length;
			computeChunkCount();
			source = new ByteArrayInputStream(data);
			break;
		case 2:
			totalSize = buffer.size();
			computeChunkCount();
			source = new ByteArrayInputStream(buffer.toByteArray());
		}
	}
	
	
	/**
	 * The field is nulled even if close fails, so a second call skips it; base streams are cleaned
	 * after.
	 */
	protected final void cleanupStreams()
	{
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			} finally {
				connection = null;
			}
		}
		super.cleanupStreams();
	}
	
}
