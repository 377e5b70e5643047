// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance, its example and its tests call.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private float health;

    public LivingEntity(EntityType<?> type) {
        super(type);
        type.getDefaultAttributes().forEach((attribute, base) -> attributes.put(attribute, new AttributeInstance(base)));
        health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) attributes.get(Attributes.MAX_HEALTH).getValue();
    }

    /**
     * Health is written here as a double, and attributes as a compound keyed by attribute id.
     * Minecraft writes a float and a list of attribute entries.
     */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("NeoForgeData", new CompoundTag().merge(getPersistentData()));
        CompoundTag saved = new CompoundTag();
        attributes.forEach((attribute, instance) -> saved.put(attribute.key().location().toString(), instance.save()));
        tag.put("attributes", saved);
        tag.putDouble("Health", health);
        return tag;
    }

    public void load(CompoundTag tag) {
        getPersistentData().merge(tag.getCompound("NeoForgeData"));
        attributes.forEach((attribute, instance) -> instance.load(tag.getCompound("attributes").getCompound(attribute.key().location().toString())));
        setHealth((float) tag.getDouble("Health"));
    }
}
