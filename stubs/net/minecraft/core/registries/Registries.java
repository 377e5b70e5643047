// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance and its example call.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;

public final class Registries {
    private static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");
    public static final ResourceKey<Registry<Item>> ITEM = new ResourceKey<>(ROOT, ResourceLocation.withDefaultNamespace("item"));
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = new ResourceKey<>(ROOT, ResourceLocation.withDefaultNamespace("entity_type"));
    public static final ResourceKey<Registry<Attribute>> ATTRIBUTE = new ResourceKey<>(ROOT, ResourceLocation.withDefaultNamespace("attribute"));

    private Registries() {
    }
}
