/*
 * Map from string keys to pairs of an integer and any value. Setting an existing key replaces its
 * pair, and looking up a missing key returns null.
 */
package HelpLine.pdf.infrastructure.models;

import HelpLine.pdf.generic.KeyValuePair;

import java.util.HashMap;
import java.util.Iterator;

public class PrefillCollectionModel extends ModelBase {

    private HashMap<String, KeyValuePair<Integer, Object>> values = new HashMap<>();

    public KeyValuePair<Integer, Object> getValueByKey(String key) {
        return values.get(key);
    }

    public Iterator<String> getKeyIterator() {
        return values.keySet().iterator();
    }

    public void setValue(String key, KeyValuePair<Integer, Object> prefillPair) {
        values.put(key, prefillPair);
    }
}
