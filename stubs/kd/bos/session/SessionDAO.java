package kd.bos.session;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's session store: the attributes of one session, in memory. */
public class SessionDAO {

    private final Map<String, String> attributes = new ConcurrentHashMap<String, String>();

    SessionDAO() {
    }

    /** The named attributes that the session has (missing ones are left out). */
    public Map<String, String> getAttributesAsMap(String... names) {
        Map<String, String> result = new HashMap<String, String>();
        if (names != null) {
            for (String name : names) {
                if (name != null && attributes.containsKey(name)) {
                    result.put(name, attributes.get(name));
                }
            }
        }
        return result;
    }

    /** Host setup: sets an attribute of the session; null removes it. */
    public void setAttribute(String name, String value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }
}
