// Stand-in for NeoForge 21.1 (the host, not served here): only what Combat Balance and its example call.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.Event;

public class ItemAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final List<ItemAttributeModifiers.Entry> modifiers;

    public ItemAttributeModifierEvent(ItemStack stack) {
        this.stack = stack;
        // The list starts from the item's defaults only, so modifiers set on the stack itself are
        // not seen, unlike NeoForge, which starts from the stack's own modifiers.
        this.modifiers = new ArrayList<>(stack.getItem().getDefaultAttributeModifiers().modifiers());
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public List<ItemAttributeModifiers.Entry> getModifiers() {
        return Collections.unmodifiableList(modifiers);
    }

    public void addModifier(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        modifiers.add(new ItemAttributeModifiers.Entry(attribute, modifier, slot));
    }

    public void removeModifier(Holder<Attribute> attribute, ResourceLocation id) {
        modifiers.removeIf(entry -> entry.attribute().equals(attribute) && entry.modifier().id().equals(id));
    }
}
