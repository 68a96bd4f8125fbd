/*
 * Stand-in for the Elnero desktop host, which is not part of this project: the property types, by name and by class, with their [] forms.
 */
package com.paterva.elnero.typing;

import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.typing.types.DateTime;
import com.paterva.elnero.typing.types.DisplayInformationCollection;
import com.paterva.elnero.typing.types.Overlays;
import com.paterva.elnero.util.FastURL;
import java.awt.Color;
import java.lang.reflect.Array;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills both lookup maps once, giving each base type a "name[]" entry for its array class, such as
 * "int[]" for int[].class; lookup by class turns a boxed class like Integer into its primitive
 * first, so it finds "int".
 */
public class TypeRegistry {

    private static final TypeRegistry DEFAULT = new TypeRegistry();

    private final Map<String, TypeDescriptor> byName = new HashMap<>();
    private final Map<Class, TypeDescriptor> byClass = new HashMap<>();

    private TypeRegistry() {
        Object[][] arrayable = {{"string", String.class}, {"int", int.class}, {"long", long.class},
            {"float", float.class}, {"double", double.class}, {"boolean", boolean.class}, {"date", Date.class},
            {"datetime", DateTime.class}, {"timespan", Duration.class}, {"url", FastURL.class}, {"color", Color.class}};
        for (Object[] type : arrayable) {
            register((String) type[0], (Class) type[1]);
            register(type[0] + "[]", Array.newInstance((Class) type[1], 0).getClass());
        }
        register("attachments", Attachments.class);
        register("displayinfo", DisplayInformationCollection.class);
        register("overlays", Overlays.class);
    }

    private void register(String name, Class type) {
        TypeDescriptor descriptor = new TypeDescriptor(name, type);
        byName.put(name, descriptor);
        byClass.put(type, descriptor);
    }

    public static TypeRegistry getDefault() {
        return DEFAULT;
    }

    public TypeDescriptor getType(String typeName) {
        return typeName == null ? null : byName.get(typeName);
    }

    /**
     * A boxed class gives the type of its primitive.
     */
    public TypeDescriptor getType(Class type) {
        Class primitive = Converter.getPrimitiveType(type);
        return byClass.get(primitive != null ? primitive : type);
    }
}
