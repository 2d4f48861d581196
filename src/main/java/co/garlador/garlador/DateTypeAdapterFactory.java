/*
 * Gson factory that reads and writes Date values as strings in the shared DateFormats format,
 * leaving every other type to Gson's other adapters.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // Returning null tells Gson this factory does not handle the type, so the lookup moves on.
        if (typeToken.getRawType() != Date.class) {
            return null;
        }
        return (TypeAdapter<T>) new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date date) throws IOException {
                if (date != null) {
                    out.value(DateFormats.getFormat().format(date));
                } else {
                    out.nullValue();
                }
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                // Parsing starts at the first character of the JSON string and uses the same
                // DateFormats format that write uses.
                return DateFormats.getFormat().parse(in.nextString(), new ParsePosition(0));
            }
        }.nullSafe(); // a JSON null, as write gives for a null date, reads back as null
    }
}
