// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance and its example call.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    public static final Holder<Attribute> ARMOR = get("generic.armor");
    public static final Holder<Attribute> ARMOR_TOUGHNESS = get("generic.armor_toughness");
    public static final Holder<Attribute> ATTACK_DAMAGE = get("generic.attack_damage");
    public static final Holder<Attribute> ATTACK_SPEED = get("generic.attack_speed");
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = get("generic.knockback_resistance");
    public static final Holder<Attribute> MAX_HEALTH = get("generic.max_health");
    public static final Holder<Attribute> MOVEMENT_SPEED = get("generic.movement_speed");

    private Attributes() {
    }

    private static Holder<Attribute> get(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return BuiltInRegistries.ATTRIBUTE.getHolder(ResourceKey.create(Registries.ATTRIBUTE, id)).orElseThrow();
    }
}
