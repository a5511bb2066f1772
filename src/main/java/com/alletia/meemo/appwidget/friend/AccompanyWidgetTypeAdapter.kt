/*
 * A Gson TypeAdapter that writes AccompanyWidgetType as its int value and reads it back through
 * fromValue; a JSON null maps to null in both directions.
 */
package com.alletia.meemo.appwidget.friend

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Reads and writes AccompanyWidgetType as its int value.
 */
class AccompanyWidgetTypeAdapter : TypeAdapter<WidgetBean.AccompanyWidgetType>() {
    override fun write(out: JsonWriter, value: WidgetBean.AccompanyWidgetType?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value.value)
        }
    }

    override fun read(reader: JsonReader): WidgetBean.AccompanyWidgetType? {
        // The null token has to be consumed, otherwise the reader stays on it.
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // Whatever fromValue returns for an unknown number is passed on unchanged.
        return WidgetBean.AccompanyWidgetType.fromValue(reader.nextInt())
    }
}
