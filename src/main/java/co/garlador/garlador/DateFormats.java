package co.garlador.garlador;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The API's dates: ISO-8601 in UTC with milliseconds. Each <code>getFormat()</code> and each
 * instance makes a new format, since <code>SimpleDateFormat</code> is not thread safe.
 */
class DateFormats {
    private final DateFormat format = getFormat();

    static DateFormats getInstance() {
        return new DateFormats();
    }

    static DateFormat getFormat() {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    String format(Date date) {
        return format.format(date);
    }

    /**
     * Returns null when the text does not match the format.
     */
    Date parse(String text, ParsePosition position) {
        return format.parse(text, position);
    }
}
