// Stand-in for the Paper/Bukkit API, which no registry serves here (see README).
package org.bukkit.persistence;

import java.util.HashMap;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer implements Cloneable {
    private HashMap<NamespacedKey, Object> values = new HashMap<>();

    /**
     * The type is ignored and the value is stored as given, whereas Bukkit converts it through the
     * type and rejects null.
     */
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    @SuppressWarnings("unchecked")
    public PersistentDataContainer clone() {
        try {
            PersistentDataContainer copy = (PersistentDataContainer) super.clone();
            copy.values = (HashMap<NamespacedKey, Object>) values.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
