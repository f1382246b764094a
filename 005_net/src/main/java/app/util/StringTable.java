package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class StringTable
{
	private Hashtable entries;
	
	
	public StringTable()
	{
		entries = new Hashtable();
	}
	
	
	/**
	 * Reads key=value lines; the key ends at the first '=', so values may contain '='. Lines
	 * without '=' are skipped, and a repeated key keeps the last value. Only '\n' ends a line, so
	 * a '\r' before it stays in the value. Text is decoded with the platform default encoding.
	 */
	public final boolean load(InputStream is) {
		boolean success = false;
		InputStreamReader reader = null;
		try {
			reader = new InputStreamReader(is);
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[100];
			int len;
			while ((len = reader.read(buf, 0, buf.length)) != -1) {
				int num = 0;
				int startIndex = 0;
				while (num == 0) {
					int endIndex = indexOfNewline(buf, startIndex, len, '\n');
					if (endIndex == -1) {
						// A line cut by the 100-char buffer is held in sb and completed by the
						// next read.
						sb.append(buf, startIndex, len - startIndex);
						num = 1;
					} else {
						sb.append(buf, startIndex, endIndex - startIndex);
						String entryString = sb.toString();
						int equalsIndex = entryString.indexOf('=');
						if (equalsIndex != -1) {
							String key = entryString.substring(0, equalsIndex);
							String value = entryString.substring(equalsIndex + 1);
							entries.put(key, value);
						}
						sb.setLength(0);
						startIndex = endIndex + 1;
					}
				}
			}
			// The last line needs no trailing newline.
			if (sb.length() > 0) {
				String entryString = sb.toString();
				int equalsIndex = entryString.indexOf('=');
				if (equalsIndex != -1) {
					entries.put(entryString.substring(0, equalsIndex), entryString.substring(equalsIndex + 1));
				}
			}
			// Any failure returns false, leaving entries read so far in the table.
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
			}
		}
		return success;
	}
	
	
	public final String getString(int id) {
		String key = null;
		switch (id)
		{
		case 0:
			key = "message_upload_oom";
			break;
		case 1:
			key = "message_upload_connecting";
			break;
		case 2:
			key = "message_upload_connected";
			break;
		case 3:
			key = "message_upload_uploading";
			break;
		case 4:
			key = "message_upload_security_violation";
			break;
		case 5:
			key = "message_upload_internal_error";
			break;
		case 6:
			key = "message_upload_succeeded";
			break;
		case 7:
			key = "message_upload_cancelled";
			break;
		case 8:
			key = "message_upload_too_big";
			break;
		case 9:
			key = "message_upload_too_big_allowable";
			break;
		case 10:
			key = "message_upload_camera_unavailable";
			break;
		case 50:
			key = "message_upload_failed_security_check";
			break;
		case 51:
			key = "message_upload_failed_max_size_exceeded";
			break;
		case 52:
			key = "message_upload_failed_file_type_not_allowed";
			break;
		case 53:
			key = "message_upload_failed_file_name_unspecified";
			break;
		case 54:
			key = "message_upload_failed_oom";
			break;
		case 55:
			key = "message_upload_failed_general";
			break;
		case 100:
			key = "ErrMsg600";
			break;
		case 101:
			key = "ErrMsg601";
			break;
		case 102:
			key = "ErrMsg602";
			break;
		case 103:
			key = "ErrMsg603";
			break;
		case 104:
			key = "ErrMsgTouch";
			break;
		case 105:
			key = "ErrMsgKey";
			break;
		case 200:
			key = "text_yes";
			break;
		case 201:
			key = "text_no";
			break;
		case 202:
			key = "text_up";
			break;
		case 203:
			key = "text_back";
			break;
		case 204:
			key = "text_action";
			break;
		case 205:
			key = "text_capture";
			break;
		case 206:
			key = "text_cancel";
			break;
		case 207:
			key = "text_contacts";
			break;
		case 300:
			key = "prompt_template_file_upload_confirm";
			break;
		case 301:
			key = "prompt_template_camera_capture_upload_confirm_bytes";
			break;
		case 302:
			key = "prompt_template_camera_capture_upload_confirm_kilobytes";
			break;
		case 303:
			key = "message_open_browser_queued";
			break;
		case 304:
			key = "message_send_sms_unavailable";
			break;
		case 305:
			key = "message_send_sms_sent";
			break;
		case 306:
			key = "message_send_sms_failed";
			break;
		case 400:
			key = "aud_no_cap";
			break;
		case 401:
			key = "aud_in_use";
			break;
		case 402:
			key = "aud_rec";
			break;
		case 403:
			key = "aud_dwnld";
			break;
		case 404:
			key = "aud_buf";
			break;
		case 405:
			key = "aud_upl_cfrm";
			break;
		case 406:
			key = "aud_upl_cfrmKb";
			break;
		case 407:
			key = "aud_upl";
			break;
		case 408:
			key = "aud_ply_tit";
			break;
		case 409:
			key = "aud_rec_tit";
			break;
		case 430:
			key = "cont_exp_none";
			break;
		case 431:
			key = "cont_exp_conf";
			break;
		case 432:
			key = "cont_exp_empty";
			break;
		case 433:
			key = "cont_exp_tit";
			break;
		default:
			break;
		}
		// An id with no case leaves key null, and Hashtable.get throws NullPointerException on
		// null; a known id whose key was never loaded returns null.
		return (String) entries.get(key);
	}
	
	
	private static int indexOfNewline(char[] data, int startIndex, int dataLength, char newline)
	{
		int index = -1;
		// Searches only up to dataLength, so chars left from an earlier, longer read are ignored.
		for (int n = startIndex; n < dataLength; n++) {
			if (data[n] == '\n') {
				index = n;
				break;
			}
		}
		return index;
	}
}
