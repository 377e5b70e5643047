/*
 * Rewrites an item stack's attribute modifiers while they are being gathered, using every
 * configured item rule that matches the stack. It finds the slot the item naturally goes into (its
 * equippable slot, otherwise main hand) and the slot group its existing entries use. For each rule
 * attribute it then does one of two things. Replace mode removes all modifiers on that attribute
 * for the slot and adds one in their place. Add mode adds one, folding in existing same-operation
 * modifiers for additive operations. Managed modifiers get deterministic ids, except main-hand
 * flat attack damage and speed, which reuse the item base ids. Finally entries are sorted by group
 * order and a fixed attribute priority.
 */
package com.g66.combatbalance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;

public class ItemRuleHandler {
    /**
     * These values are subtracted from configured main-hand attack damage and speed totals when
     * building replace modifiers; see getReplaceAmount.
     */
    private static final double BASE_PLAYER_ATTACK_DAMAGE = 1.0D;
    private static final double BASE_PLAYER_ATTACK_SPEED = 4.0D;
    /**
     * Registry ids of the two attributes, resolved once at class load.
     */
    private static final ResourceLocation ATTACK_DAMAGE_ID = attributeId(Attributes.ATTACK_DAMAGE);
    private static final ResourceLocation ATTACK_SPEED_ID = attributeId(Attributes.ATTACK_SPEED);

    /**
     * LOWEST priority, so it sees modifiers added by higher-priority handlers of this event.
     * Stacks matching no rule, or whose natural slot maps to no slot group, are left untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onItemAttributes(ItemAttributeModifierEvent event) {
        ItemStack stack = event.getItemStack();
        List<ConfigLoader.MatchedItemRule> matches = ConfigLoader.getMatchingItemRules(stack);
        if (matches.isEmpty()) {
            return;
        }

        EquipmentSlot naturalSlot = getNaturalEquipmentSlot(stack);
        EquipmentSlotGroup naturalGroup = resolveNaturalSlotGroup(event, naturalSlot);
        if (naturalGroup == null) {
            return;
        }

        // Matches apply in list order, and each acts on the modifiers the earlier ones left; an
        // add rule after a replace rule merges into the replaced value.
        for (ConfigLoader.MatchedItemRule match : matches) {
            ConfigLoader.AttributeRule rule = match.rule();
            for (Map.Entry<ResourceLocation, ConfigLoader.AttributeOverride> entry : rule.attributes().entrySet()) {
                ResourceLocation attributeId = entry.getKey();
                ConfigLoader.AttributeOverride override = entry.getValue();
                Holder<Attribute> attribute = getAttributeHolder(attributeId);
                if (attribute == null) {
                    continue;
                }
                if (rule.mode() == ConfigLoader.RuleMode.REPLACE) {
                    replaceAttribute(event, naturalSlot, naturalGroup, match.selector(), attributeId, attribute, override);
                } else {
                    addOrMergeAttribute(event, naturalSlot, naturalGroup, match.selector(), attributeId, attribute, override);
                }
            }
        }

        // Sorting runs once, after all edits.
        reorderModifierEntries(event);
    }

    /**
     * Items with an equippable slot use it; everything else, weapons included, is treated as
     * main-hand.
     */
    private static EquipmentSlot getNaturalEquipmentSlot(ItemStack stack) {
        Equipable equipable = Equipable.get(stack);
        return equipable != null ? equipable.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    /**
     * Chooses the slot group that new modifiers attach to, so they share a group with the item's
     * existing entries. With no existing entries it uses the direct mapping of the slot. For
     * armor-like slots, the group of an existing toughness entry wins, then knockback resistance,
     * then armor.
     */
    private static EquipmentSlotGroup resolveNaturalSlotGroup(ItemAttributeModifierEvent event, EquipmentSlot slot) {
        EquipmentSlotGroup fallback = toSlotGroup(slot);
        if (fallback == null) {
            return null;
        }

        List<ItemAttributeModifiers.Entry> modifiers = event.getModifiers();
        if (modifiers.isEmpty()) {
            return fallback;
        }

        if (isArmorLikeSlot(slot)) {
            EquipmentSlotGroup group = findGroupForAttribute(modifiers, slot, Attributes.ARMOR_TOUGHNESS);
            if (group != null) {
                return group;
            }
            group = findGroupForAttribute(modifiers, slot, Attributes.KNOCKBACK_RESISTANCE);
            if (group != null) {
                return group;
            }
            group = findGroupForAttribute(modifiers, slot, Attributes.ARMOR);
            if (group != null) {
                return group;
            }
        }

        // Pick the slot group used by most existing entries, preferring the fallback on ties
        EquipmentSlotGroup bestGroup = null;
        // Starting at -1 means the first entry whose group covers the slot is always taken; groups
        // that don't cover the slot are ignored. Example: for a main-hand item with three entries
        // in ANY and one in MAINHAND, ANY wins 3 to 1; at 2 to 2, MAINHAND wins as the fallback.
        int bestCount = -1;
        for (ItemAttributeModifiers.Entry entry : modifiers) {
            EquipmentSlotGroup group = entry.slot();
            if (!group.test(slot)) {
                continue;
            }
            int count = countGroupEntries(modifiers, slot, group);
            if (count > bestCount || (count == bestCount && group.equals(fallback))) {
                bestGroup = group;
                bestCount = count;
            }
        }
        return bestGroup != null ? bestGroup : fallback;
    }

    /**
     * Returns the group of the first entry for the attribute whose group covers the slot, or null
     * if none does.
     */
    private static EquipmentSlotGroup findGroupForAttribute(List<ItemAttributeModifiers.Entry> modifiers,
            EquipmentSlot slot, Holder<Attribute> targetAttribute) {
        for (ItemAttributeModifiers.Entry entry : modifiers) {
            if (entry.attribute().equals(targetAttribute) && entry.slot().test(slot)) {
                return entry.slot();
            }
        }
        return null;
    }

    private static int countGroupEntries(List<ItemAttributeModifiers.Entry> modifiers, EquipmentSlot slot, EquipmentSlotGroup group) {
        int count = 0;
        for (ItemAttributeModifiers.Entry entry : modifiers) {
            if (entry.slot().equals(group) && entry.slot().test(slot)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Every modifier on the attribute that applies to the slot is removed, whatever added it,
     * before the single managed one is added.
     */
    private static void replaceAttribute(ItemAttributeModifierEvent event, EquipmentSlot slot,
            EquipmentSlotGroup slotGroup, String selector, ResourceLocation attributeId, Holder<Attribute> attribute,
            ConfigLoader.AttributeOverride override) {
        removeAllModifiers(event, slot, attribute);
        addManagedModifier(event, slot, slotGroup, selector, attributeId, attribute,
                getReplaceAmount(slot, attributeId, override), override.operation(), "replace");
    }

    /**
     * For ADD_VALUE and ADD_MULTIPLIED_BASE, existing same-operation modifiers covering the slot
     * are removed and their amounts added to the configured one, giving one modifier with the
     * total. Example: a configured +2 attack damage on an item already carrying +5 yields a single
     * +7. ADD_MULTIPLIED_TOTAL is not merged, since each such modifier multiplies the running
     * total and summing them would change the result; it is added alongside.
     */
    private static void addOrMergeAttribute(ItemAttributeModifierEvent event, EquipmentSlot slot,
            EquipmentSlotGroup slotGroup, String selector, ResourceLocation attributeId, Holder<Attribute> attribute,
            ConfigLoader.AttributeOverride override) {
        AttributeModifier.Operation operation = override.operation();
        double amount = override.amount();
        if (canMerge(operation)) {
            amount += removeAndSumModifiers(event, slot, attribute, operation);
        }
        addManagedModifier(event, slot, slotGroup, selector, attributeId, attribute, amount, operation, "add");
    }

    private static void addManagedModifier(ItemAttributeModifierEvent event, EquipmentSlot slot,
            EquipmentSlotGroup slotGroup, String selector, ResourceLocation attributeId, Holder<Attribute> attribute,
            double amount, AttributeModifier.Operation operation, String mode) {
        event.addModifier(attribute, new AttributeModifier(
                getModifierId(slot, selector, attributeId, operation, mode), amount, operation), slotGroup);
    }

    private static boolean canMerge(AttributeModifier.Operation operation) {
        return operation == AttributeModifier.Operation.ADD_VALUE
                || operation == AttributeModifier.Operation.ADD_MULTIPLIED_BASE;
    }

    /**
     * Example: a main-hand replace of attack damage to 7 becomes a +6 modifier, and attack speed
     * 1.6 becomes -2.4, so with bases 1 and 4 the totals come out to 7 and 1.6. Other slots and
     * operations return the configured amount unchanged.
     */
    private static double getReplaceAmount(EquipmentSlot slot, ResourceLocation attributeId,
            ConfigLoader.AttributeOverride override) {
        double configuredValue = override.amount();
        // Configured main-hand damage/speed are totals; the player's base value is added on top of the modifier
        if (slot == EquipmentSlot.MAINHAND && override.operation() == AttributeModifier.Operation.ADD_VALUE) {
            if (ATTACK_DAMAGE_ID.equals(attributeId)) {
                return configuredValue - BASE_PLAYER_ATTACK_DAMAGE;
            }
            if (ATTACK_SPEED_ID.equals(attributeId)) {
                return configuredValue - BASE_PLAYER_ATTACK_SPEED;
            }
        }
        return configuredValue;
    }

    /**
     * Main-hand flat damage and speed take the item base modifier ids, so they sit under the same
     * id as the item's base damage and speed. Any other modifier's path joins mode, encoded
     * selector, slot, attribute and lower-cased operation, e.g.
     * item/add/minecraft/diamond_sword/mainhand/minecraft/attack_damage/add_multiplied_base.
     * Different modes, selectors or operations therefore get different ids and don't overwrite
     * each other.
     */
    private static ResourceLocation getModifierId(EquipmentSlot slot, String selector, ResourceLocation attributeId,
            AttributeModifier.Operation operation, String mode) {
        ResourceLocation vanillaId = getVanillaAdditionModifierId(slot, attributeId, operation);
        if (vanillaId != null) {
            return vanillaId;
        }
        return ResourceLocation.fromNamespaceAndPath(CombatBalanceMod.MOD_ID,
                "item/" + mode + "/" + encodeSelector(selector)
                        + "/" + slot.getName()
                        + "/" + attributeId.getNamespace()
                        + "/" + attributeId.getPath()
                        + "/" + operation.name().toLowerCase(Locale.ROOT));
    }

    private static ResourceLocation getVanillaAdditionModifierId(EquipmentSlot slot, ResourceLocation attributeId,
            AttributeModifier.Operation operation) {
        if (operation != AttributeModifier.Operation.ADD_VALUE) {
            return null;
        }
        if (slot == EquipmentSlot.MAINHAND) {
            if (ATTACK_DAMAGE_ID.equals(attributeId)) {
                return Item.BASE_ATTACK_DAMAGE_ID;
            }
            if (ATTACK_SPEED_ID.equals(attributeId)) {
                return Item.BASE_ATTACK_SPEED_ID;
            }
        }
        return null;
    }

    private static boolean isArmorLikeSlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.FEET
                || slot == EquipmentSlot.LEGS
                || slot == EquipmentSlot.CHEST
                || slot == EquipmentSlot.HEAD
                || slot == EquipmentSlot.BODY;
    }

    /**
     * "#ns:path" becomes tag/ns/path and "ns:path" becomes ns/path. Anything else is lower-cased,
     * with ':' turned into '/', '#' into '_' and other characters outside a-z, 0-9, '/', '.', '_'
     * and '-' into '_'. A leading '#' whose rest doesn't parse is dropped first. Example: "#Bad
     * Tag" fails both parses and ends as "bad_tag".
     */
    private static String encodeSelector(String selector) {
        if (selector.startsWith("#")) {
            ResourceLocation tagId = ResourceLocation.tryParse(selector.substring(1));
            if (tagId != null) {
                return "tag/" + tagId.getNamespace() + "/" + tagId.getPath();
            }
            selector = selector.substring(1);
        }
        ResourceLocation exactId = ResourceLocation.tryParse(selector);
        if (exactId != null) {
            return exactId.getNamespace() + "/" + exactId.getPath();
        }
        return selector.toLowerCase(Locale.ROOT)
                .replace(':', '/')
                .replace('#', '_')
                .replaceAll("[^a-z0-9/._-]", "_");
    }

    /**
     * Any slot not listed maps to null, which makes onItemAttributes leave the stack alone.
     */
    private static EquipmentSlotGroup toSlotGroup(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> EquipmentSlotGroup.MAINHAND;
            case OFFHAND -> EquipmentSlotGroup.OFFHAND;
            case HEAD -> EquipmentSlotGroup.HEAD;
            case CHEST -> EquipmentSlotGroup.CHEST;
            case LEGS -> EquipmentSlotGroup.LEGS;
            case FEET -> EquipmentSlotGroup.FEET;
            case BODY -> EquipmentSlotGroup.BODY;
            default -> null;
        };
    }

    private static Holder<Attribute> getAttributeHolder(ResourceLocation attributeId) {
        return BuiltInRegistries.ATTRIBUTE.getHolder(ResourceKey.create(Registries.ATTRIBUTE, attributeId)).orElse(null);
    }

    /**
     * Iterates a snapshot because removeModifier changes the event's list. Returns 0 when nothing
     * matches; removal is by attribute and modifier id.
     */
    private static double removeAndSumModifiers(ItemAttributeModifierEvent event, EquipmentSlot slot,
            Holder<Attribute> attribute, AttributeModifier.Operation operation) {
        double total = 0.0D;
        List<ItemAttributeModifiers.Entry> existing = List.copyOf(event.getModifiers());
        if (existing.isEmpty()) {
            return total;
        }
        for (ItemAttributeModifiers.Entry entry : existing) {
            if (entry.attribute().equals(attribute)
                    && entry.slot().test(slot)
                    && entry.modifier().operation() == operation) {
                total += entry.modifier().amount();
                event.removeModifier(attribute, entry.modifier().id());
            }
        }
        return total;
    }

    /**
     * Also iterates a snapshot, since entries are removed from the live list during the loop.
     */
    private static void removeAllModifiers(ItemAttributeModifierEvent event, EquipmentSlot slot, Holder<Attribute> attribute) {
        List<ItemAttributeModifiers.Entry> existing = List.copyOf(event.getModifiers());
        if (existing.isEmpty()) {
            return;
        }
        for (ItemAttributeModifiers.Entry entry : existing) {
            if (entry.attribute().equals(attribute) && entry.slot().test(slot)) {
                event.removeModifier(attribute, entry.modifier().id());
            }
        }
    }

    /**
     * Sorts entries by first appearance of their slot group, then by getModifierPriority within a
     * group. List.sort is stable, so ties keep their order. Example: [HEAD toughness, HEAD armor]
     * becomes [HEAD armor, HEAD toughness]. Nothing happens with fewer than two entries or when
     * the order is already right.
     */
    private static void reorderModifierEntries(ItemAttributeModifierEvent event) {
        List<ItemAttributeModifiers.Entry> current = event.getModifiers();
        if (current.size() < 2) {
            return;
        }

        Map<EquipmentSlotGroup, Integer> groupOrder = new LinkedHashMap<>();
        for (ItemAttributeModifiers.Entry entry : current) {
            groupOrder.putIfAbsent(entry.slot(), groupOrder.size());
        }

        Comparator<ItemAttributeModifiers.Entry> comparator = Comparator
                .comparingInt((ItemAttributeModifiers.Entry entry) -> groupOrder.getOrDefault(entry.slot(), Integer.MAX_VALUE))
                .thenComparingInt(ItemRuleHandler::getModifierPriority);

        List<ItemAttributeModifiers.Entry> sorted = new ArrayList<>(current);
        sorted.sort(comparator);
        if (sorted.equals(current)) {
            return;
        }

        try {
            current.sort(comparator);
            return;
        } catch (UnsupportedOperationException ignored) {
            // The list is read-only; rebuild it through the event instead
        }

        // Fallback when sorting in place is refused: remove every entry, then re-add them one by
        // one in sorted order.
        for (ItemAttributeModifiers.Entry entry : List.copyOf(current)) {
            event.removeModifier(entry.attribute(), entry.modifier().id());
        }
        for (ItemAttributeModifiers.Entry entry : sorted) {
            event.addModifier(entry.attribute(), entry.modifier(), entry.slot());
        }
    }

    /**
     * Lower numbers sort first. Hand groups put attack damage before attack speed. Armor-like
     * groups order armor, toughness, knockback resistance, then movement speed. Everything else
     * gets 100 and keeps its relative order.
     */
    private static int getModifierPriority(ItemAttributeModifiers.Entry entry) {
        EquipmentSlotGroup group = entry.slot();
        Holder<Attribute> attribute = entry.attribute();

        if (group.equals(EquipmentSlotGroup.MAINHAND) || group.equals(EquipmentSlotGroup.OFFHAND)) {
            if (attribute.equals(Attributes.ATTACK_DAMAGE)) {
                return 0;
            }
            if (attribute.equals(Attributes.ATTACK_SPEED)) {
                return 1;
            }
        }
        if (isArmorLikeGroup(group)) {
            if (attribute.equals(Attributes.ARMOR)) {
                return 0;
            }
            if (attribute.equals(Attributes.ARMOR_TOUGHNESS)) {
                return 1;
            }
            if (attribute.equals(Attributes.KNOCKBACK_RESISTANCE)) {
                return 2;
            }
            if (attribute.equals(Attributes.MOVEMENT_SPEED)) {
                return 3;
            }
        }
        return 100;
    }

    /**
     * True for any non-hand group covering at least one armor or body slot, including broad groups
     * such as ANY.
     */
    private static boolean isArmorLikeGroup(EquipmentSlotGroup group) {
        if (group.equals(EquipmentSlotGroup.MAINHAND) || group.equals(EquipmentSlotGroup.OFFHAND)) {
            return false;
        }
        return group.test(EquipmentSlot.HEAD)
                || group.test(EquipmentSlot.CHEST)
                || group.test(EquipmentSlot.LEGS)
                || group.test(EquipmentSlot.FEET)
                || group.test(EquipmentSlot.BODY);
    }

    /**
     * Throws if the holder has no registry key.
     */
    private static ResourceLocation attributeId(Holder<Attribute> attribute) {
        return attribute.unwrapKey().orElseThrow().location();
    }
}
