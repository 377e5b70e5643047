// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance and its example call.
package net.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder<T>> holders = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new HashMap<>();
    private final Map<TagKey<T>, List<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * A repeated id silently replaces the earlier holder here, and the old value keeps its id
     * mapping, whereas Minecraft's registry throws on a duplicate key.
     */
    public Holder<T> register(ResourceLocation id, T value) {
        Holder<T> holder = new Holder<>(ResourceKey.create(key, id), value);
        holders.put(id, holder);
        ids.put(value, id);
        return holder;
    }

    public void bindTag(TagKey<T> tag, List<T> values) {
        tags.put(tag, values);
    }

    public boolean isInTag(TagKey<T> tag, T value) {
        return tags.getOrDefault(tag, List.of()).contains(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return holders.containsKey(id);
    }

    public T get(ResourceLocation id) {
        Holder<T> holder = holders.get(id);
        return holder == null ? null : holder.value();
    }

    public ResourceLocation getKey(T value) {
        return ids.get(value);
    }

    public Optional<Holder<T>> getHolder(ResourceKey<T> entryKey) {
        return Optional.ofNullable(holders.get(entryKey.location()));
    }

    public Set<ResourceLocation> keySet() {
        return holders.keySet();
    }
}
