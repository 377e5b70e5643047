/*
 * Adjusts a living entity's attributes on the server using a rule for its entity type, both when
 * the entity joins a level and on demand across every loaded level. Each refresh first strips the
 * modifiers this handler owns for that entity type. It then either overwrites base values (replace
 * mode), saving the pre-replacement base in the entity's persistent data so it can be restored
 * later, or restores saved bases and attaches permanent modifiers (add mode). Saved bases sit
 * under a mod-named compound, are renamed to canonical attribute keys whenever they are read, and
 * the compound is pruned once empty. Health is reconciled last against the max health captured
 * before any change.
 */
package com.g66.combatbalance;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class EntityAttributeHandler {
    /**
     * Name of the compound in the entity's persistent data that holds this handler's state;
     * cleanupState removes it again once it holds nothing.
     */
    private static final String DATA_KEY = CombatBalanceMod.MOD_ID;
    /**
     * Sub-compound mapping attribute id strings to the base values recorded before a replace rule
     * overwrote them.
     */
    private static final String ORIGINAL_BASES_KEY = "OriginalBases";

    /**
     * LOWEST priority makes this run after higher-priority handlers of the same event. Only
     * server-side living entities are refreshed; client copies are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity entity) {
            refreshEntity(entity);
        }
    }

    /**
     * Re-runs refreshEntity on every living entity in every loaded level of the running server;
     * with no server running it does nothing.
     */
    public static void reapplyAllLoadedEntities() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living) {
                    refreshEntity(living);
                }
            }
        }
    }

    /**
     * Health and max health are captured before any attribute changes so
     * adjustHealthForMaxHealthChange can compare against them. Managed add modifiers are always
     * removed first, so switching from add to replace, or to no rule, leaves no stale modifiers
     * behind. Replace keeps saved bases for attributes it still sets, while add and no-rule
     * restore all of them.
     */
    public static void refreshEntity(LivingEntity living) {
        float oldMaxHealth = living.getMaxHealth();
        float oldHealth = living.getHealth();
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(living.getType());
        // Types with no registry key are left entirely alone, health included.
        if (entityId == null) {
            return;
        }
        removeManagedAddModifiers(living, entityId);
        ConfigLoader.AttributeRule rule = ConfigLoader.getEntityRule(living.getType());
        // No rule for this type: undo any earlier replace by restoring every saved base, then
        // reconcile health.
        if (rule == null) {
            restoreAllOriginalBases(living);
            adjustHealthForMaxHealthChange(living, oldHealth, oldMaxHealth);
            return;
        }
        if (rule.mode() == ConfigLoader.RuleMode.REPLACE) {
            applyReplaceRule(living, rule);
        } else {
            restoreAllOriginalBases(living);
            applyAddRule(living, entityId, rule);
        }
        adjustHealthForMaxHealthChange(living, oldHealth, oldMaxHealth);
    }

    /**
     * Overwrites the base value of each configured attribute the entity actually has, skipping ids
     * that are not registered attributes or that the entity lacks.
     */
    private static void applyReplaceRule(LivingEntity living, ConfigLoader.AttributeRule rule) {
        CompoundTag originalBases = getOriginalBases(living, true);
        Set<String> keep = new HashSet<>();
        for (Map.Entry<ResourceLocation, ConfigLoader.AttributeOverride> entry : rule.attributes().entrySet()) {
            ResourceLocation attributeId = entry.getKey();
            AttributeInstance instance = getAttributeInstance(living, attributeId);
            if (instance == null) {
                continue;
            }
            String key = attributeId.toString();
            // Remember the untouched base value only the first time it is replaced
            if (!originalBases.contains(key, Tag.TAG_DOUBLE)) {
                originalBases.putDouble(key, instance.getBaseValue());
            }
            instance.setBaseValue(entry.getValue().amount());
            keep.add(key);
        }
        // Anything saved earlier but not set in this pass goes back to its original base, so
        // dropping an attribute from a replace rule reverts it.
        restoreOriginalBasesExcept(living, keep);
    }

    /**
     * Attaches one permanent modifier per configured attribute, with an id built from entity type
     * and attribute, so a repeat call replaces the modifier instead of stacking another. Removing
     * by id first keeps the add valid even when the old modifier is still present.
     */
    private static void applyAddRule(LivingEntity living, ResourceLocation entityId, ConfigLoader.AttributeRule rule) {
        for (Map.Entry<ResourceLocation, ConfigLoader.AttributeOverride> entry : rule.attributes().entrySet()) {
            ResourceLocation attributeId = entry.getKey();
            AttributeInstance instance = getAttributeInstance(living, attributeId);
            if (instance == null) {
                continue;
            }
            ConfigLoader.AttributeOverride override = entry.getValue();
            ResourceLocation modifierId = getEntityModifierId(entityId, attributeId);
            instance.removeModifier(modifierId);
            instance.addPermanentModifier(new AttributeModifier(modifierId, override.amount(), override.operation()));
        }
    }

    /**
     * Returns null when the id is not a registered attribute or the entity has no instance of it;
     * callers skip such attributes.
     */
    private static AttributeInstance getAttributeInstance(LivingEntity living, ResourceLocation attributeId) {
        Holder<Attribute> attribute = getAttributeHolder(attributeId);
        return attribute == null ? null : living.getAttribute(attribute);
    }

    private static Holder<Attribute> getAttributeHolder(ResourceLocation attributeId) {
        return BuiltInRegistries.ATTRIBUTE.getHolder(ResourceKey.create(Registries.ATTRIBUTE, attributeId)).orElse(null);
    }

    /**
     * Walks every registered attribute, not just those in the current rule, so modifiers left by
     * an older rule that named other attributes are removed too.
     */
    private static void removeManagedAddModifiers(LivingEntity living, ResourceLocation entityId) {
        for (ResourceLocation attributeId : BuiltInRegistries.ATTRIBUTE.keySet()) {
            AttributeInstance instance = getAttributeInstance(living, attributeId);
            if (instance == null) {
                continue;
            }
            instance.removeModifier(getEntityModifierId(entityId, attributeId));
        }
    }

    /**
     * Example: entity minecraft:zombie and attribute minecraft:max_health give a path
     * entity/minecraft/zombie/minecraft/max_health under the mod id namespace. The id is
     * deterministic, which is what lets later refreshes find and remove it.
     */
    private static ResourceLocation getEntityModifierId(ResourceLocation entityId, ResourceLocation attributeId) {
        return ResourceLocation.fromNamespaceAndPath(
                CombatBalanceMod.MOD_ID,
                "entity/" + entityId.getNamespace() + "/" + entityId.getPath()
                        + "/" + attributeId.getNamespace() + "/" + attributeId.getPath());
    }

    private static void restoreAllOriginalBases(LivingEntity living) {
        restoreOriginalBasesExcept(living, Set.of());
    }

    /**
     * Restores and deletes every saved base whose key is not in keep, iterating a copy of the key
     * set because entries are removed inside the loop. Keys that don't parse are dropped without
     * restoring. Parsed keys are canonicalized before lookup, and the key is removed even when the
     * entity lacks the attribute. Reading with create false means entities that never had a
     * replace return at once without gaining any persistent data.
     */
    private static void restoreOriginalBasesExcept(LivingEntity living, Set<String> keep) {
        CompoundTag originalBases = getOriginalBases(living, false);
        if (originalBases == null) {
            return;
        }
        for (String key : Set.copyOf(originalBases.getAllKeys())) {
            if (keep.contains(key)) {
                continue;
            }
            ResourceLocation attributeId = ResourceLocation.tryParse(key);
            if (attributeId == null) {
                originalBases.remove(key);
                continue;
            }
            attributeId = ConfigLoader.canonicalizeAttributeId(attributeId);
            AttributeInstance instance = getAttributeInstance(living, attributeId);
            if (instance != null && originalBases.contains(key, Tag.TAG_DOUBLE)) {
                instance.setBaseValue(originalBases.getDouble(key));
            }
            originalBases.remove(key);
        }
        cleanupState(living);
    }

    /**
     * With create false, returns null if either compound level is missing instead of adding empty
     * ones; with create true it builds both levels. Keys of the returned compound have already
     * been canonicalized.
     */
    private static CompoundTag getOriginalBases(LivingEntity living, boolean create) {
        CompoundTag persistent = living.getPersistentData();
        if (!persistent.contains(DATA_KEY, Tag.TAG_COMPOUND)) {
            if (!create) {
                return null;
            }
            persistent.put(DATA_KEY, new CompoundTag());
        }
        CompoundTag state = persistent.getCompound(DATA_KEY);
        if (!state.contains(ORIGINAL_BASES_KEY, Tag.TAG_COMPOUND)) {
            if (!create) {
                return null;
            }
            state.put(ORIGINAL_BASES_KEY, new CompoundTag());
        }
        CompoundTag originalBases = state.getCompound(ORIGINAL_BASES_KEY);
        migrateOriginalBaseKeys(originalBases);
        return originalBases;
    }

    /**
     * Renames double-valued keys to the form ConfigLoader.canonicalizeAttributeId gives. If the
     * canonical key already exists, its value wins and the old key is simply removed, so an
     * already-recorded original is never overwritten. Non-double or unparseable keys stay as they
     * are.
     */
    private static void migrateOriginalBaseKeys(CompoundTag originalBases) {
        for (String key : Set.copyOf(originalBases.getAllKeys())) {
            if (!originalBases.contains(key, Tag.TAG_DOUBLE)) {
                continue;
            }
            ResourceLocation parsed = ResourceLocation.tryParse(key);
            if (parsed == null) {
                continue;
            }
            ResourceLocation canonical = ConfigLoader.canonicalizeAttributeId(parsed);
            String canonicalKey = canonical.toString();
            if (!canonicalKey.equals(key)) {
                if (!originalBases.contains(canonicalKey, Tag.TAG_DOUBLE)) {
                    originalBases.putDouble(canonicalKey, originalBases.getDouble(key));
                }
                originalBases.remove(key);
            }
        }
    }

    /**
     * Removes the saved-bases compound when it is empty, then the mod compound if that leaves it
     * empty, so entities carry no leftover empty tags.
     */
    private static void cleanupState(LivingEntity living) {
        CompoundTag persistent = living.getPersistentData();
        if (!persistent.contains(DATA_KEY, Tag.TAG_COMPOUND)) {
            return;
        }
        CompoundTag state = persistent.getCompound(DATA_KEY);
        if (state.contains(ORIGINAL_BASES_KEY, Tag.TAG_COMPOUND)
                && state.getCompound(ORIGINAL_BASES_KEY).getAllKeys().isEmpty()) {
            state.remove(ORIGINAL_BASES_KEY);
        }
        if (state.getAllKeys().isEmpty()) {
            persistent.remove(DATA_KEY);
        }
    }

    /**
     * Entities at 0 health or below, and those without a max health attribute, are skipped. A rise
     * in max health is added to current health; a drop only clamps. Example: 15/20 with max raised
     * to 30 becomes 25/30; 15/20 with max cut to 10 becomes 10/10; 8/20 with max cut to 10 stays
     * at 8.
     */
    private static void adjustHealthForMaxHealthChange(LivingEntity living, float oldHealth, float oldMaxHealth) {
        if (oldHealth <= 0.0F || living.getAttribute(Attributes.MAX_HEALTH) == null) {
            return;
        }
        float newMaxHealth = living.getMaxHealth();
        float newHealth = oldHealth;
        if (newMaxHealth > oldMaxHealth) {
            newHealth += newMaxHealth - oldMaxHealth;
        }
        if (newHealth > newMaxHealth) {
            newHealth = newMaxHealth;
        }
        if (newHealth < 0.0F) {
            newHealth = 0.0F;
        }
        // setHealth is only called when the value actually changes.
        if (newHealth != living.getHealth()) {
            living.setHealth(newHealth);
        }
    }
}
