/*
 * Lets XStream store any enum value as the bare name of its constant and rebuild it with
 * Enum.valueOf for the field's declared type.
 */
package com.lormerix.attachit.confluence.util;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Writes an enum as the name of its constant, and reads it back.
 */
public class EnumConverter implements Converter {

    public boolean canConvert(Class type) {
        return type != null && type.isEnum();
    }

    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.setValue(((Enum<?>) source).name());
    }

    @SuppressWarnings("unchecked")
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Names are matched exactly, case included; a stored name with no matching constant makes
        // valueOf throw IllegalArgumentException.
        return Enum.valueOf(context.getRequiredType(), reader.getValue());
    }

}
