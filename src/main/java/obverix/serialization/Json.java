/*
 * Serialises and parses JSON through one shared Jackson ObjectMapper. Its introspector takes each
 * property's key from a JsonField annotation when one is present, otherwise from Jackson's own
 * naming; detection is limited to public fields, so getters and setters are ignored. Every entry
 * point turns Jackson's IOException into an unchecked IllegalArgumentException.
 */
package obverix.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * The project's JSON codec: public fields (and any field with a {@link JsonAnnotations.JsonField})
 * under their JsonField keys, nulls left out, unknown keys ignored, byte[] as base64. Map entries
 * are written in key order so that equal objects give equal text.
 */
public class Json {
    /**
     * Built once and used by every method below. Alphabetical property order together with
     * key-ordered map entries fixes the field order of the output; FAIL_ON_EMPTY_BEANS off lets an
     * object with no visible fields serialise as {} instead of throwing.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .annotationIntrospector(new JacksonAnnotationIntrospector() {
                @Override
                public PropertyName findNameForSerialization(Annotated a) {
                    PropertyName name = keyOf(a);
                    return name != null ? name : super.findNameForSerialization(a);
                }

                @Override
                public PropertyName findNameForDeserialization(Annotated a) {
                    PropertyName name = keyOf(a);
                    return name != null ? name : super.findNameForDeserialization(a);
                }
            })
            .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)
            .configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true)
            .build();

    private static PropertyName keyOf(Annotated a) {
        JsonAnnotations.JsonField field = a.getAnnotation(JsonAnnotations.JsonField.class);
        if (field == null)
            return null;
        // name is used when it is non-empty, otherwise value; e.g. @JsonField(value = "a", name =
        // "b") gives the key b.
        return PropertyName.construct(field.name().isEmpty() ? field.value() : field.name());
    }

    public static String toJson(Object o) {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (IOException e) {
            // Wraps the checked IOException so callers need no throws clause; the cause is kept.
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] toBytes(Object o) {
        // Encodes the text as UTF-8, which Jackson's byte readers accept.
        return toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    public static <T> T fromJson(String json, Class<T> c) {
        try {
            return MAPPER.readValue(json, c);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Type type) {
        try {
            // constructType turns a reflective Type, such as a ParameterizedType for List<Foo>,
            // into a Jackson JavaType so generic element types survive parsing; the cast to T is
            // unchecked.
            return (T) MAPPER.readValue(json, MAPPER.constructType(type));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJson(byte[] json, Class<T> c) {
        // Only forwards to fromBytes.
        return fromBytes(json, c);
    }

    public static <T> T fromBytes(byte[] json, Class<T> c) {
        try {
            return MAPPER.readValue(json, c);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromBytes(byte[] json, Type type) {
        try {
            return (T) MAPPER.readValue(json, MAPPER.constructType(type));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
