/*
 * Fetches media over HTTP and exposes the response body as a stream, along with static helpers for
 * media codes, size limits and file-extension checks. open must be called first. It sends a GET
 * with the accepted types in a custom request header, rejects any status but 200, then opens the
 * stream and records the content type and the duration header. The getters return what open
 * stored, and close releases the stream before the connection. The static methods share no state
 * with the instance.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class MediaDownloader
{
	private HttpConnection	connection;
	private InputStream	stream;
	/**
	 * Parsed from the binu-audio-duration response header; this code does not fix its unit.
	 */
	private long		duration;
	private String		contentType;
	private String		url;
  
	public MediaDownloader(String url)
	{
		this.url = url;
	}

	private MediaDownloader()
	{
	}

	/**
	* Set up a streamed connection
	*/
	public final void open(String acceptedTypes) throws Exception
	{
		try 
		{
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("binu-audio-types", acceptedTypes);
			
			int responseCode = connection.getResponseCode();
			// A non-200 status throws before the stream is opened, but the connection stays open,
			// so callers still need close.
			if (responseCode != HttpConnection.HTTP_OK) 
			{
					throw new IOException("HTTP response code: " + responseCode);
			}
		
			stream = connection.openInputStream();
			
			contentType = connection.getType();
			
			connection.getLength();
			
			// custom per message fields
			String durationString = connection.getHeaderField("binu-audio-duration");
			// Long.parseLong throws NumberFormatException when the header is absent or not a
			// number, and the stream is already open at that point.
			duration = Long.parseLong(durationString);
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Null until open has reached openInputStream, and null again after close.
	 */
	public final InputStream getStream()
	{
		return stream;
	}
 
	public final String getContentType()
	{
		return contentType;
	}
 
	public final long getDuration() 
	{
		return duration;
	}

 	public final void close()
 	{
		// Each resource is closed only when non-null and is then nulled in finally, with close
		// errors swallowed, so close can run after a failed open or more than once.
		if (stream != null) 
	    {
			try
	    	{
				stream.close();
			}
			catch (IOException ignore) 
			{

 			}
			finally
			{
				stream = null;
			}
 		}
 
		if (connection != null)
	    {
			try
	    	{
	        	connection.close();
	      }
	    	catch (IOException ignore) 
	    	{

 			}
			finally 
			{
	        connection = null;
	      }
		}
	}

  /**
   * map the media type to its code
   * 
   * @param mediaType
   *            the media type
   * @return int the matching code
   */
   public static int toMediaCode(int mediaType) 
    {
        // Example: mediaType 4 gives 52, while 1, which has no case, gives 55 like any other
        // unlisted value.
        int result;
        
        switch (mediaType) 
        {
            case 0 : 
            
            	result = 6;
            	break;
            	
            case 2 : 
            
            	result = 50;
            	break;
            	
            case 3 : 
            
            	result = 51;
            	break;
            	
            case 4 : 
            
            	result = 52;
            	break;
            	
            case 5 : 
            
            	result = 53;
            	break;
            	
            case 6 : 
            
            	result = 7;
            	break;
            	
            case 7 : 
            
            	result = 54;
            	break;
            	
            default: 

            	result = 55;
        }
        
        return result;
    }


	/**
	 * is the data small enough? (under 10 KB)
	 */
	public static boolean isSmallEnough(long dataSize) 
	{
		// 10 * 1024 is 10240 bytes: 10239 passes and 10240 does not.
		boolean result = (dataSize < 10 * 1024);

		return result;
	}

	/**
	 * Checks whether the file extension is one that is accepted for the given kind of media.
	 * 
	 * @param bfmt
	 *            the kind of media: 0 is always accepted, 1 images, 2 video, 3 audio
	 * @param fileLocation
	 */
	public static boolean isSupportedType(int bfmt, String fileLocation) 
	{
		boolean result = false;
		
		// Any kind other than 0 to 3 stays false.
		switch (bfmt) 
		{
			case 0 : 
				
				result = true;
				break;
				
			case 1 : 
				
				// A name without a dot gives a null extension, which leaves the result false.
				String imageType = getFileExtension(fileLocation);
				
				if (imageType != null) 
				{
					imageType = imageType.toLowerCase();
					
					if (imageType.equalsIgnoreCase("jpg") || imageType.equalsIgnoreCase("jpeg")) 
					{
						result = true;
					} 
					else if (imageType.equalsIgnoreCase("bmp")) 
					{
						result = true;
					} 
					else if (imageType.equalsIgnoreCase("gif")) 
					{
						result = true;
					} 
					else if (imageType.equalsIgnoreCase("png")) 
					{
						result = true;
					}
				}
				break;
				
			case 2 : 
				
				String type = getFileExtension(fileLocation);
				
				if (type != null) 
				{
					type = type.toLowerCase();
					
					if (type.equalsIgnoreCase("mpg") || type.equalsIgnoreCase("mpeg") || type.equalsIgnoreCase("mp4")) 
					{
						result = true;
					} 
					else if (type.equalsIgnoreCase("avi")) 
					{
						result = true;
					} 
					else if (type.equalsIgnoreCase("3gpp") || type.equalsIgnoreCase("3gp")) 
					{
						result = true;
					} 
					else if (type.equalsIgnoreCase("wmv")) 
					{
						result = true;
					} else 
					{
						result = false;
					}
				}
				break;

			case 3 : 
				
				String audioType = getFileExtension(fileLocation);
				
				if (audioType != null) 
				{
					audioType = audioType.toLowerCase();
					
					// Audio accepts 3gpp but not 3gp, so clip.3gp passes only for kind 2.
					if (audioType.equalsIgnoreCase("3gpp")) 
					{
						result = true;
					} 
					else if (audioType.equalsIgnoreCase("mp3") || audioType.equalsIgnoreCase("mp4")) 
					{
						result = true;
					} 
					else if (audioType.equalsIgnoreCase("wav")) 
					{
						result = true;
					} 
					else if (audioType.equalsIgnoreCase("mid") || audioType.equalsIgnoreCase("midi")) 
					{
						result = true;
					} 
					else if (audioType.equalsIgnoreCase("amr")) 
					{
						result = true;
					}
				}
				break;
			
			default: 

				break;
		}

		return result;
	}

	private static String getFileExtension(String fileName) 
	{
		String result = null;

		// Takes the text after the last dot, so photo.v2.JPG gives JPG, which the caller matches
		// case-insensitively; a null name throws NullPointerException.
		int dotIndex = fileName.lastIndexOf('.');
		
		if (dotIndex != -1) 
		{
			result = fileName.substring(dotIndex + 1);
		}

		return result;
	}
}
