// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance and its example call.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class EntityType<T extends Entity> {
    private final Function<EntityType<T>, T> factory;
    private final Map<Holder<Attribute>, Double> defaultAttributes;

    public EntityType(Function<EntityType<T>, T> factory, Map<Holder<Attribute>, Double> defaultAttributes) {
        this.factory = factory;
        this.defaultAttributes = defaultAttributes;
    }

    public T create() {
        return factory.apply(this);
    }

    public Map<Holder<Attribute>, Double> getDefaultAttributes() {
        return defaultAttributes;
    }
}
