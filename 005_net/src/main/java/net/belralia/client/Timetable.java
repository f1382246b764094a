/*
 * Formats and parses dates and times as text, in the forms year-month-day, hours:minutes:seconds
 * and both joined by one space. Bad input is reported as ProtocolException with code -32 for
 * date-time, -33 for date and -34 for time. Instances hold a name, two labels, a message and a
 * fixed-size array of ServerEntry values. fromPackets builds one from a NativeScreenSegment by
 * decoding each raw packet and adding an entry for each text-entry field. It chooses the
 * ServerEntry factory from that field's enabled and numeric flags.
 */
package net.belralia.client;

import java.util.Calendar;
import java.util.Date;

import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.TextEntryFieldPacket;
import net.belralia.shared.ProtocolException;

public class Timetable
{
	public static boolean isDateKind(int kind)
	{
		// True only for kinds 6, 7 and 8.
		return (kind == 6) || (kind == 7) || (kind == 8);
	}

	public static String formatDateTime(Date datetime)
			throws ProtocolException
	{
		if (datetime == null)
		{
			throw new ProtocolException(-32);
		}
		// Calendar.getInstance uses the default time zone, so the text shows local time.
		Calendar cal = Calendar.getInstance();
		cal.setTime(datetime);
		StringBuffer sb = new StringBuffer();
		sb.append(formatDatePart(cal));
		sb.append(' ');
		sb.append(formatTimeOfDay(cal));
		return sb.toString();
	}

	public static String formatDate(Date datetime)
			throws ProtocolException
	{
		if (datetime == null)
		{
			throw new ProtocolException(-33);
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(datetime);
		return formatDatePart(cal);
	}

	public static String formatTime(Date datetime)
			throws ProtocolException
	{
		if (datetime == null)
		{
			throw new ProtocolException(-34);
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(datetime);
		return formatTimeOfDay(cal);
	}

	public static Date parseDateTime(String datetime)
			throws ProtocolException
	{
		// Requires exactly 19 characters, which is a 10-character date, one space and an
		// 8-character time.
		if ((datetime == null) || (datetime.length() != DATE_TIME_LENGTH))
		{
			throw new ProtocolException(-32);
		}
		// The parts either side of the first space are then checked by parseDateParts and
		// parseTimeParts.
		int gap = datetime.indexOf(' ');
		String datePortion = datetime.substring(0, gap);
		String timePortion = datetime.substring(gap + 1);
		int[] dateParts = new int[3];
		parseDateParts(datePortion, dateParts);
		int[] timeParts = new int[3];
		parseTimeParts(timePortion, timeParts);
		// The calendar starts at the current moment, so milliseconds keep their current value.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, dateParts[0]);
		// Calendar months count from 0, so 12 becomes 11.
		cal.set(Calendar.MONTH, dateParts[1] - 1);
		cal.set(Calendar.DATE, dateParts[2]);
		cal.set(Calendar.HOUR_OF_DAY, timeParts[0]);
		cal.set(Calendar.MINUTE, timeParts[1]);
		cal.set(Calendar.SECOND, timeParts[2]);
		return cal.getTime();
	}

	public static Date parseDate(String datetime)
			throws ProtocolException
	{
		int[] dateParts = new int[3];
		parseDateParts(datetime, dateParts);
		// The time of day is left at the moment of the call.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, dateParts[0]);
		cal.set(Calendar.MONTH, dateParts[1] - 1);
		cal.set(Calendar.DATE, dateParts[2]);
		return cal.getTime();
	}

	public static Date parseTime(String datetime)
			throws ProtocolException
	{
		int[] timeParts = new int[3];
		parseTimeParts(datetime, timeParts);
		// The date stays at today's.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, timeParts[0]);
		cal.set(Calendar.MINUTE, timeParts[1]);
		cal.set(Calendar.SECOND, timeParts[2]);
		return cal.getTime();
	}

	private static void parseDateParts(String datetime, int[] parts)
			throws ProtocolException
	{
		// Requires 10 characters with two distinct dashes; the first and last dashes bound the
		// month.
		if ((datetime == null) || (datetime.length() != 10))
		{
			throw new ProtocolException(-33);
		}
		int firstDash = datetime.indexOf('-');
		int secondDash = datetime.lastIndexOf('-');
		if ((firstDash == -1) || (secondDash == -1) || (firstDash == secondDash))
		{
			throw new ProtocolException(-33);
		}
		// A non-numeric part makes Integer.parseInt throw NumberFormatException rather than
		// ProtocolException.
		int year = Integer.parseInt(datetime.substring(0, firstDash));
		if ((year < 0) || (year > 9999))
		{
			throw new ProtocolException(-33);
		}
		int month = Integer.parseInt(datetime.substring(firstDash + 1, secondDash));
		if ((month <= 0) || (month > 12))
		{
			throw new ProtocolException(-33);
		}
		int day = Integer.parseInt(datetime.substring(secondDash + 1));
		// Leap years are divisible by 4 but not by 100, or else divisible by 400.
		boolean leapYear = (year % 4 == 0) && (year % 100 != 0);
		if (!leapYear)
		{
			leapYear = (year % 400 == 0);
		}
		int maxDay = 31;
		switch (month)
		{
			case 2:
				maxDay = leapYear ? 29 : 28;
				break;
			case 4:
			case 6:
			case 9:
			case 11:
				maxDay = 30;
				break;
		}
		// Rejects days past the month's length, e.g. 31 in month 4.
		if ((day < 0) || (day > maxDay))
		{
			throw new ProtocolException(-33);
		}
		parts[0] = year;
		parts[1] = month;
		parts[2] = day;
	}

	private static void parseTimeParts(String datetime, int[] parts)
			throws ProtocolException
	{
		// Requires 8 characters with two distinct colons; each part is then range-checked.
		if ((datetime == null) || (datetime.length() != 8))
		{
			throw new ProtocolException(-34);
		}
		int firstColon = datetime.indexOf(':');
		int secondColon = datetime.lastIndexOf(':');
		if ((firstColon == -1) || (secondColon == -1) || (firstColon == secondColon))
		{
			throw new ProtocolException(-34);
		}
		int hour = Integer.parseInt(datetime.substring(0, firstColon));
		if ((hour < 0) || (hour > 23))
		{
			throw new ProtocolException(-34);
		}
		int minute = Integer.parseInt(datetime.substring(firstColon + 1, secondColon));
		if ((minute < 0) || (minute > 59))
		{
			throw new ProtocolException(-34);
		}
		int second = Integer.parseInt(datetime.substring(secondColon + 1));
		if ((second < 0) || (second > 59))
		{
			throw new ProtocolException(-34);
		}
		parts[0] = hour;
		parts[1] = minute;
		parts[2] = second;
	}

	/**
	 * Pads each field to two digits, so hour 7 becomes 07.
	 */
	private static String formatTimeOfDay(Calendar cal)
	{
		StringBuffer sb = new StringBuffer();
		int component = cal.get(Calendar.HOUR_OF_DAY);
		if (component < 10)
		{
			sb.append('0').append(component);
		}
		else
		{
			sb.append(component);
		}
		sb.append(':');
		component = cal.get(Calendar.MINUTE);
		if (component < 10)
		{
			sb.append('0').append(component);
		}
		else
		{
			sb.append(component);
		}
		sb.append(':');
		component = cal.get(Calendar.SECOND);
		if (component < 10)
		{
			sb.append('0').append(component);
		}
		else
		{
			sb.append(component);
		}
		return sb.toString();
	}

	private static String formatDatePart(Calendar cal)
	{
		StringBuffer sb = new StringBuffer();
		// The year is written unpadded; the month is shifted from Calendar's 0-based value and
		// padded like the day.
		sb.append(cal.get(Calendar.YEAR)).append('-');
		int month = cal.get(Calendar.MONTH) + 1;
		if (month < 10)
		{
			sb.append('0').append(month);
		}
		else
		{
			sb.append(month);
		}
		sb.append('-');
		int day = cal.get(Calendar.DATE);
		if (day < 10)
		{
			sb.append('0').append(day);
		}
		else
		{
			sb.append(day);
		}
		return sb.toString();
	}

	public static Timetable fromPackets(NativeScreenSegment input)
			throws ProtocolException
	{
		// The entries array is sized to the total packet count, so it fits even if every packet is
		// a field; slots after the last added entry stay null.
		Timetable timetable = new Timetable(input.title, input.extra, input.label, input.getPackets().length, input.text);
		PUPRawPacket[] packets = input.getPackets();
		for (int i = 0; i < packets.length; i++)
		{
			PUPPacket p = null;
			try
			{
				p = packets[i].decode();
				// Packets that decode to null or to another type are skipped.
				if ((p != null) && ((p instanceof TextEntryFieldPacket)))
				{
					TextEntryFieldPacket fl = (TextEntryFieldPacket) p;
					// Enabled fields also set flagged; numeric selects the password variant of
					// each factory.
					if (fl.enabled)
					{
						timetable.flagged = true;
						if (fl.numeric)
						{
							timetable.addEntry(ServerEntry.ofSingleFieldPassword(fl.text, fl.maxLength, fl.placeholder, fl.password, fl.inputType, fl.centred));
						}
						else
						{
							timetable.addEntry(ServerEntry.ofSingleField(fl.text, fl.maxLength, fl.placeholder, fl.password, fl.inputType, fl.centred));
						}
					}
					else if (fl.numeric)
					{
						timetable.addEntry(ServerEntry.ofPassword(fl.text, fl.maxLength, fl.placeholder, fl.password, fl.inputType, fl.centred));
					}
					else
					{
						timetable.addEntry(ServerEntry.of(fl.text, fl.maxLength, fl.placeholder, fl.password, fl.inputType, fl.centred));
					}
				}
			}
			catch (ProtocolException ex)
			{
				throw ex;
			}
		}
		return timetable;
	}

	public String name;
	public String cancelLabel;
	public String okLabel;
	public int entryCount;
	public ServerEntry[] entries;
	public String message;
	/**
	 * Index of the last filled entry; it starts at -1 so the first add goes to slot 0.
	 */
	private int added;
	public boolean flagged;
	private static final int DATE_TIME_LENGTH = 19;

	public Timetable(String name, String cancelLabel, String okLabel, int entryCount, String message)
	{
		this.added = -1;
		this.name = name;
		this.cancelLabel = cancelLabel;
		this.okLabel = okLabel;
		this.entryCount = entryCount;
		this.message = message;
		this.entries = new ServerEntry[entryCount];
		this.flagged = false;
	}

	public boolean hasMessage()
	{
		return this.message != null;
	}

	/**
	 * Returns false once entryCount entries are stored; added still grows, so every later call
	 * also fails.
	 */
	public boolean addEntry(ServerEntry entry)
	{
		boolean ok = false;
		this.added += 1;
		if (this.added < this.entryCount)
		{
			this.entries[this.added] = entry;
			ok = true;
		}
		return ok;
	}
}
