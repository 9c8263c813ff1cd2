package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named properties of a molecule, in the order they were first set. A
 * property may be set to null: its name stays.
 */
public class MPropertyContainer {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public String[] getKeys() {
        return values.keySet().toArray(new String[0]);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public void setString(String key, String value) {
        set(key, value);
    }

    public String getString(String key) {
        return (String) values.get(key);
    }
}
