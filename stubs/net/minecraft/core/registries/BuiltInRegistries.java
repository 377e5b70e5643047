// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance and its example call.
package net.minecraft.core.registries;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemAttributeModifiers.Entry;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE);
    public static final Registry<Attribute> ATTRIBUTE = new Registry<>(Registries.ATTRIBUTE);

    // The vanilla content the mod's rules act on, with the game's values
    static {
        // Each attribute here is a blank object with no default, minimum or maximum, unlike the
        // game's ranged attributes.
        Holder<Attribute> armor = ATTRIBUTE.register(id("generic.armor"), new Attribute());
        Holder<Attribute> toughness = ATTRIBUTE.register(id("generic.armor_toughness"), new Attribute());
        Holder<Attribute> attackDamage = ATTRIBUTE.register(id("generic.attack_damage"), new Attribute());
        Holder<Attribute> attackSpeed = ATTRIBUTE.register(id("generic.attack_speed"), new Attribute());
        Holder<Attribute> knockbackResistance = ATTRIBUTE.register(id("generic.knockback_resistance"), new Attribute());
        Holder<Attribute> maxHealth = ATTRIBUTE.register(id("generic.max_health"), new Attribute());
        Holder<Attribute> movementSpeed = ATTRIBUTE.register(id("generic.movement_speed"), new Attribute());

        ITEM.register(id("diamond_sword"), new Item(sword(attackDamage, 6.0D, attackSpeed)));
        ITEM.register(id("iron_sword"), new Item(sword(attackDamage, 5.0D, attackSpeed)));
        ResourceLocation chestplate = id("armor.chestplate");
        ITEM.register(id("netherite_chestplate"), new ArmorItem(EquipmentSlot.CHEST, new ItemAttributeModifiers(List.of(
                entry(armor, chestplate, 8.0D, EquipmentSlotGroup.CHEST),
                entry(toughness, chestplate, 3.0D, EquipmentSlotGroup.CHEST),
                entry(knockbackResistance, chestplate, 0.1D, EquipmentSlotGroup.CHEST)))));
        ITEM.register(id("stick"), new Item(new ItemAttributeModifiers(List.of())));
        // This tag is bound once, statically, to only the diamond and iron swords; in Minecraft
        // item tags are bound from data packs on reload, and the swords tag holds the other swords
        // too.
        ITEM.bindTag(TagKey.create(Registries.ITEM, id("swords")), List.of(ITEM.get(id("diamond_sword")), ITEM.get(id("iron_sword"))));

        ENTITY_TYPE.register(id("zombie"), new EntityType<>(LivingEntity::new, Map.of(maxHealth, 20.0D, armor, 2.0D,
                toughness, 0.0D, attackDamage, 3.0D, knockbackResistance, 0.0D, movementSpeed, 0.23D)));
        ENTITY_TYPE.register(id("skeleton"), new EntityType<>(LivingEntity::new, Map.of(maxHealth, 20.0D, armor, 0.0D,
                toughness, 0.0D, attackDamage, 2.0D, knockbackResistance, 0.0D, movementSpeed, 0.25D)));
    }

    private BuiltInRegistries() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    private static ItemAttributeModifiers sword(Holder<Attribute> attackDamage, double damage, Holder<Attribute> attackSpeed) {
        return new ItemAttributeModifiers(List.of(
                entry(attackDamage, Item.BASE_ATTACK_DAMAGE_ID, damage, EquipmentSlotGroup.MAINHAND),
                entry(attackSpeed, Item.BASE_ATTACK_SPEED_ID, -2.4D, EquipmentSlotGroup.MAINHAND)));
    }

    private static Entry entry(Holder<Attribute> attribute, ResourceLocation id, double amount, EquipmentSlotGroup slot) {
        return new Entry(attribute, new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_VALUE), slot);
    }
}
