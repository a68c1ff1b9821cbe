/*
 * Converts between HTTP date header text and XMLGregorianCalendar. parseDateTimeHeader tries four
 * groups of formats in order: RFC 1123, RFC 850, ANSI C asctime, then the extra entries of
 * dateTimePatterns. The first successful parse becomes a calendar with whole seconds, no
 * milliseconds and a timezone in minutes. Null or empty text returns null, and text no format
 * accepts raises a TechnicalException. formatDateTimeHeader does the reverse, shifting to GMT and
 * emitting RFC 1123 text.
 */
package emds.epi.impl.rest;

import emds.epi.decl.exceptions.TechnicalException;
import emds.util.type.SimpleTypes;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class HttpDateTimeParser {
	


	/**
	 * Both formatters use Locale.US so English day and month names parse whatever the JVM locale
	 * is.
	 */
	private static DateTimeFormatter rfc850Fmt;

	private static DateTimeFormatter ansicFmt;
	private static final String[] dateTimePatterns = { "dd MMM yyyy HH:mm:ss" };
	/**
	 * Filled lazily by parse, with one formatter per pattern at the same index.
	 */
	private static final DateTimeFormatter[] moreDateTimeFormats = new DateTimeFormatter[dateTimePatterns.length];

	static {
		rfc850Fmt = DateTimeFormatter.ofPattern("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US);
		ansicFmt = DateTimeFormatter.ofPattern("EEE MMM d HH:mm:ss yyyy", Locale.US);
	}

	/**
	 * Returns the result of the first pattern that parses, or null if none does; each failed
	 * attempt is skipped silently.
	 */
	private static TemporalAccessor parse(String dateText) {
		for (int i = 0; i < moreDateTimeFormats.length; i++) {
			DateTimeFormatter format = moreDateTimeFormats[i];
			if (format == null) {
				format = DateTimeFormatter.ofPattern(dateTimePatterns[i], Locale.US);
				moreDateTimeFormats[i] = format;
			}
			try {
				return format.parse(dateText);

			} catch (DateTimeParseException e) {
				// ignore
			}
		}
		return null;
	}

	public static XMLGregorianCalendar parseDateTimeHeader(String dateText) throws TechnicalException {
		if ((dateText == null) || (dateText.isEmpty()) )
			return null;
		
		try {
			// RFC 1123 keeps the parsed offset, so text ending in "+0200" yields a timezone of 120
			// minutes. The later branches convert to GMT and yield 0.
			ZonedDateTime dateTime = ZonedDateTime.parse(dateText, DateTimeFormatter.RFC_1123_DATE_TIME);
			return buildOrchestraDateTime(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(),
					dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), getZoneOffsetInMinutes(dateTime));
		} catch (DateTimeParseException e) {
			// try next pattern
		}
		try {
			ZonedDateTime dateTime = ZonedDateTime.parse(dateText, rfc850Fmt);
			dateTime = dateTime.withZoneSameInstant(ZoneId.of("GMT"));
			return buildOrchestraDateTime(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(),
					dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), getZoneOffsetInMinutes(dateTime));
		} catch (DateTimeParseException e) {
			// try next pattern
		}
		try {
			// asctime text carries no zone, so it is read as GMT, and the following shift to GMT
			// leaves it unchanged.
			LocalDateTime localDateTime = LocalDateTime.parse(dateText, ansicFmt);
			ZonedDateTime dateTime = ZonedDateTime.of(localDateTime, ZoneId.of("GMT"));
			dateTime = dateTime.withZoneSameInstant(ZoneId.of("GMT"));
			return buildOrchestraDateTime(dateTime.getYear(), dateTime.getMonthValue(), dateTime.getDayOfMonth(),
					dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), getZoneOffsetInMinutes(dateTime));
		} catch (DateTimeParseException e) {
			// try next pattern
		}
		TemporalAccessor temporal = parse(dateText);
		if (temporal == null)
			throw new TechnicalException("invalid date value " + dateText, false);

		ZonedDateTime dateTime;
		// Text without an offset is read in the JVM default zone before the shift to GMT, so the
		// same text can give different results on hosts in different zones.
		if (temporal.isSupported(ChronoField.OFFSET_SECONDS)) {
			dateTime = ZonedDateTime.from(temporal);
		} else {
			LocalDateTime localDateTime = LocalDateTime.from(temporal);
			dateTime = ZonedDateTime.of(localDateTime, ZoneId.systemDefault());

		}
		dateTime = dateTime.withZoneSameInstant(ZoneId.of("GMT"));
		return buildOrchestraDateTime(dateTime.get(ChronoField.YEAR),
				dateTime.get(ChronoField.MONTH_OF_YEAR),
				dateTime.get(ChronoField.DAY_OF_MONTH),
				dateTime.get(ChronoField.HOUR_OF_DAY),
				dateTime.get(ChronoField.MINUTE_OF_HOUR),
				dateTime.get(ChronoField.SECOND_OF_MINUTE), 
				getZoneOffsetInMinutes(dateTime));

	}

	/**
	 * Converts the offset from seconds to minutes; +05:30 is 19800 seconds, which gives 330.
	 */
	private static int getZoneOffsetInMinutes(ZonedDateTime dateTime) {
		ZoneOffset zoneOffset = dateTime.getOffset();
		return zoneOffset.getTotalSeconds() / 60;
	}

	private static XMLGregorianCalendar buildOrchestraDateTime(int year, int month, int day, int hour, int minute, int second, int tz) {
		DatatypeFactory factory = SimpleTypes.getFactory();
		// Milliseconds are left undefined, so the calendar carries no fractional seconds.
		int millisecond = DatatypeConstants.FIELD_UNDEFINED;
		return factory.newXMLGregorianCalendar(year, month, day, hour, minute, second, millisecond, tz);
	}

	public static String formatDateTimeHeader(XMLGregorianCalendar dateTime) {
		int tz =  dateTime.getTimezone();
		ZoneId zoneId;
		// A calendar without a timezone is read in the JVM default zone. Otherwise its minute
		// offset becomes a fixed GMT offset, so 120 becomes GMT+02:00.
		if (tz == DatatypeConstants.FIELD_UNDEFINED)
			zoneId = ZoneId.systemDefault();
		else {
			zoneId = ZoneId.ofOffset("GMT", ZoneOffset.ofTotalSeconds(tz * 60)); 
		}
		ZonedDateTime dt = ZonedDateTime.of(
				dateTime.getYear(),
				dateTime.getMonth(),
				dateTime.getDay(),
				dateTime.getHour(),
				dateTime.getMinute(),
				dateTime.getSecond(),
				0,
				zoneId);
		// Shifts the instant to GMT before RFC 1123 formatting; the nanosecond field is fixed at
		// zero, so sub-second values are dropped.
		dt= dt.withZoneSameInstant(ZoneId.of("GMT"));
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(dt);
	}
	
	private static final void testParsing(String text) throws TechnicalException {
		System.out.print("parse " + text + "\t => ");
		XMLGregorianCalendar dateTime = parseDateTimeHeader(text);
		System.out.println(dateTime);
	}

	/**
	 * Sample run printed to standard output. It formats a calendar with a 120-minute timezone and
	 * parses the result back, then parses one sample each of the RFC 850, asctime and extra
	 * pattern formats.
	 */
	public static final void main(String[] args) throws Exception {

		DatatypeFactory factory = SimpleTypes.getFactory();
		XMLGregorianCalendar dateTime =  factory.newXMLGregorianCalendar("2018-04-06T22:17:04+02:00");
		dateTime.setTimezone(120);
		String text = formatDateTimeHeader(dateTime);
		testParsing(text);

		text = "Wednesday, 04-Apr-18 08:49:37 GMT";
		testParsing(text);
		text = "Fri Apr 6 08:49:30 2018";
		testParsing(text);

		text = "06 Apr 2018 08:49:30";
		testParsing(text);
		
	}





}
