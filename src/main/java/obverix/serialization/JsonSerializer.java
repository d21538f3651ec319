package obverix.serialization;

/**
 * The instance face of {@link Json}: the same object always gives the same text.
 */
public class JsonSerializer {
    public static final JsonSerializer INSTANCE = new JsonSerializer();

    public String toJson(Object o) {
        return Json.toJson(o);
    }
}
