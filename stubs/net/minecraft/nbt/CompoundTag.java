// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance, its example and its tests call.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key, int type) {
        Object value = values.get(key);
        return value instanceof Double ? type == TAG_DOUBLE : value instanceof CompoundTag && type == TAG_COMPOUND;
    }

    public void put(String key, Tag tag) {
        values.put(key, tag);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public double getDouble(String key) {
        return values.get(key) instanceof Double value ? value : 0.0D;
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public void remove(String key) {
        values.remove(key);
    }

    public CompoundTag merge(CompoundTag other) {
        // Nested compounds are copied over whole, replacing any compound under the same key.
        // Minecraft's merge instead folds them into the existing compound.
        other.values.forEach((key, value) -> values.put(key, value instanceof CompoundTag tag ? new CompoundTag().merge(tag) : value));
        return this;
    }
}
