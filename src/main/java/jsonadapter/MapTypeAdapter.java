/*
 * Gson adapter that turns any JSON value into plain Java values by recursing on peek: objects
 * become HashMap, arrays become ArrayList, and numbers become Long or Double. write walks Maps,
 * Iterables, Numbers and Booleans recursively and writes anything else as a string.
 */
package jsonadapter;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads a JSON object into a HashMap keeping whole numbers as Long; writes values as they are. */
public class MapTypeAdapter extends TypeAdapter<Object> {

    @Override
    public Object read(JsonReader in) throws IOException {
        switch (in.peek()) {
            case BEGIN_OBJECT:
                Map<String, Object> map = new HashMap<>();
                in.beginObject();
                while (in.hasNext()) {
                    // A duplicate key keeps its last value, since HashMap.put replaces the earlier
                    // one.
                    map.put(in.nextName(), read(in));
                }
                in.endObject();
                return map;
            case BEGIN_ARRAY:
                List<Object> list = new ArrayList<>();
                in.beginArray();
                while (in.hasNext()) {
                    list.add(read(in));
                }
                in.endArray();
                return list;
            case NUMBER:
                // The number is taken as its literal text. "42" becomes 42L; "4.2" and "1e3" fail
                // Long and become 4.2 and 1000.0; a whole number beyond the Long range, such as
                // 9223372036854775808, also becomes a Double.
                String num = in.nextString();
                try {
                    return Long.parseLong(num);
                } catch (NumberFormatException e) {
                    return Double.parseDouble(num);
                }
            case BOOLEAN:
                return in.nextBoolean();
            case NULL:
                in.nextNull();
                return null;
            default:
                // Reached for STRING values.
                return in.nextString();
        }
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else if (value instanceof Map) {
            out.beginObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so the Integer key 1 becomes "1" and a null key
                // becomes "null".
                out.name(String.valueOf(e.getKey()));
                write(out, e.getValue());
            }
            out.endObject();
        } else if (value instanceof Iterable) {
            out.beginArray();
            for (Object o : (Iterable<?>) value) {
                write(out, o);
            }
            out.endArray();
        } else if (value instanceof Number) {
            // JsonWriter rejects NaN and infinite values unless it is lenient.
            out.value((Number) value);
        } else if (value instanceof Boolean) {
            out.value((Boolean) value);
        } else {
            // Any other type, such as a Character or an enum, is written as its String.valueOf
            // text.
            out.value(String.valueOf(value));
        }
    }
}
