// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance and its example call.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class Item {
    public static final ResourceLocation BASE_ATTACK_DAMAGE_ID = ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final ResourceLocation BASE_ATTACK_SPEED_ID = ResourceLocation.withDefaultNamespace("base_attack_speed");

    private final ItemAttributeModifiers defaultModifiers;

    public Item(ItemAttributeModifiers defaultModifiers) {
        this.defaultModifiers = defaultModifiers;
    }

    public ItemAttributeModifiers getDefaultAttributeModifiers() {
        return defaultModifiers;
    }
}
