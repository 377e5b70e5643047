// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance and its example call.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    static Equipable get(ItemStack stack) {
        // Equipable blocks of block items are ignored here, whereas Minecraft returns them.
        return stack.getItem() instanceof Equipable equipable ? equipable : null;
    }
}
