// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance and its example call.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public record Holder<T>(ResourceKey<T> key, T value) {
    public Optional<ResourceKey<T>> unwrapKey() {
        return Optional.of(key);
    }
}
