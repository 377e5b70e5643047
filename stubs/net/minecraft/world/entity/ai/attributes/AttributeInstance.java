// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance, its example and its tests call.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.DoubleStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(double baseValue) {
        this.baseValue = baseValue;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    public void removeModifier(ResourceLocation id) {
        modifiers.remove(id);
    }

    /**
     * A second modifier with the same id silently replaces the first here. Minecraft throws
     * IllegalArgumentException for an id already applied.
     */
    public void addPermanentModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("base", baseValue);
        CompoundTag saved = new CompoundTag();
        modifiers.values().forEach(modifier -> {
            CompoundTag entry = new CompoundTag();
            entry.putDouble("amount", modifier.amount());
            entry.putDouble("operation", modifier.operation().ordinal());
            saved.put(modifier.id().toString(), entry);
        });
        tag.put("modifiers", saved);
        return tag;
    }

    public void load(CompoundTag tag) {
        baseValue = tag.getDouble("base");
        CompoundTag saved = tag.getCompound("modifiers");
        for (String id : saved.getAllKeys()) {
            CompoundTag entry = saved.getCompound(id);
            addPermanentModifier(new AttributeModifier(ResourceLocation.tryParse(id), entry.getDouble("amount"),
                    AttributeModifier.Operation.values()[(int) entry.getDouble("operation")]));
        }
    }

    /**
     * No clamp to the attribute's range follows here, whereas Minecraft sanitizes the result, so
     * out-of-range totals show unchanged.
     */
    public double getValue() {
        double base = baseValue + amounts(AttributeModifier.Operation.ADD_VALUE).sum();
        double value = base + base * amounts(AttributeModifier.Operation.ADD_MULTIPLIED_BASE).sum();
        return amounts(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL).reduce(value, (total, amount) -> total * (1.0D + amount));
    }

    private DoubleStream amounts(AttributeModifier.Operation operation) {
        return modifiers.values().stream().filter(modifier -> modifier.operation() == operation).mapToDouble(AttributeModifier::amount);
    }
}
