/*
 * Formats dates as second-precision ISO-style local timestamps with no zone suffix, in the
 * device's default time zone.
 */
package co.garlador.garlador;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

class TimestampFormat extends SimpleDateFormat {
  TimestampFormat() {
    super("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    setTimeZone(TimeZone.getDefault());
  }
}
