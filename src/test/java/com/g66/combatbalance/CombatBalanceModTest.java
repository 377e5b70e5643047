/*
 * Tests drive the mod end to end on one game shared by the whole class: a single mod bus, one
 * server made current, and reload listeners gathered once before any test runs. Each test writes
 * TOML into the config file under a temporary game directory and posts FMLLoadCompleteEvent so the
 * mod loads it. Items are then checked through the item attribute modifier event, and entities by
 * adding them to the overworld. State carries across tests, since rules stay loaded until the next
 * load and summoned entities stay in the shared level.
 */
package com.g66.combatbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CombatBalanceModTest {
    /**
     * The mod is constructed on this shared bus only in startGame, so every later
     * FMLLoadCompleteEvent reaches whatever that one mod instance registered.
     */
    private static final IEventBus MOD_EVENT_BUS = BusBuilder.builder().build();
    /**
     * Vanilla diamond sword output in give's format, expected whenever no valid rule changes the
     * sword.
     */
    private static final List<String> DIAMOND_SWORD_DEFAULTS = List.of(
            "mainhand minecraft:generic.attack_damage ADD_VALUE 6.0 minecraft:base_attack_damage",
            "mainhand minecraft:generic.attack_speed ADD_VALUE -2.4 minecraft:base_attack_speed");

    /**
     * A static TempDir is created once for the class before startGame runs, so every test shares
     * one game directory and one config file.
     */
    @TempDir
    static Path gameDir;
    private static MinecraftServer server;
    private static List<SimplePreparableReloadListener<?>> reloadListeners;

    @BeforeAll
    static void startGame() {
        // Set before the mod is built, so the config the mod writes and reads is the file that
        // configFile() resolves in the temporary directory.
        FMLPaths.setGameDir(gameDir);
        new CombatBalanceMod(MOD_EVENT_BUS);
        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        // Gathered once; the reload test reruns these instead of posting the event again.
        reloadListeners = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners();
    }

    @Test
    void loadCompleteWritesCommentedDefaultThenLoadsWrittenRules() throws IOException {
        // Deleting the file first makes load completion write its default. The checks then expect
        // that default to start with the shorthand comment and to leave the sword and a zombie at
        // vanilla values.
        Files.deleteIfExists(configFile());
        MOD_EVENT_BUS.post(new FMLLoadCompleteEvent());
        assertTrue(Files.readString(configFile()).startsWith("# Vanilla shorthand is supported:"));
        assertEquals(DIAMOND_SWORD_DEFAULTS, give("diamond_sword"));
        assertEquals(20.0F, summon("zombie").getMaxHealth());

        // The exact section and the tag section both match the diamond sword: the exact one
        // replaces damage and the tag one adds to speed.
        load("""
                ["minecraft:diamond_sword"]
                attack_damage = 9.0
                ["#minecraft:swords"]
                rule = "add"
                attack_speed = 0.4
                ["minecraft:zombie"]
                max_health = 40.0
                """);
        // Damage 9.0 is a total, which the expected modifier shows as 8.0. Speed is the vanilla
        // -2.4 plus the tag's 0.4, giving -2.0, still on the base modifier ids.
        assertEquals(List.of(
                "mainhand minecraft:generic.attack_damage ADD_VALUE 8.0 minecraft:base_attack_damage",
                "mainhand minecraft:generic.attack_speed ADD_VALUE -2.0 minecraft:base_attack_speed"), give("diamond_sword"));
        assertEquals(40.0F, summon("zombie").getMaxHealth());
    }

    @Test
    void exactItemRuleReplacesWithTotalsOnBaseIdsAndArmorStaysInChestGroup() throws IOException {
        load("""
                ["minecraft:diamond_sword"]
                attack_damage = 9.0
                attack_speed = 1.6
                ["minecraft:netherite_chestplate"]
                armor = 10.0
                """);
        // Configured values are totals, so each expected amount is 1.0 less for damage and 4.0
        // less for speed: 9.0 gives 8.0, and 1.6 gives -2.4, the vanilla amount.
        assertEquals(List.of(
                "mainhand minecraft:generic.attack_damage ADD_VALUE 8.0 minecraft:base_attack_damage",
                "mainhand minecraft:generic.attack_speed ADD_VALUE -2.4 minecraft:base_attack_speed"), give("diamond_sword"));
        // The replaced armor gets a new modifier id built from item/replace, the item id, the
        // slot, the attribute id and the operation. The toughness and knockback modifiers the rule
        // does not name keep their vanilla ids, and all three stay in the chest group.
        assertEquals(List.of(
                "chest minecraft:generic.armor ADD_VALUE 10.0 combatbalance:item/replace/minecraft/netherite_chestplate/chest/minecraft/generic.armor/add_value",
                "chest minecraft:generic.armor_toughness ADD_VALUE 3.0 minecraft:armor.chestplate",
                "chest minecraft:generic.knockback_resistance ADD_VALUE 0.1 minecraft:armor.chestplate"), give("netherite_chestplate"));
    }

    @Test
    void tagAddRuleMergesIntoExistingAddValueModifier() throws IOException {
        load("""
                ["#minecraft:swords"]
                rule = "add"
                attack_damage = 2.0
                """);
        // The tag rule adds into the existing base damage modifier rather than adding a second
        // one. So 7.0 less 2.0 puts the iron sword's vanilla amount at 5.0.
        assertEquals(List.of(
                "mainhand minecraft:generic.attack_damage ADD_VALUE 7.0 minecraft:base_attack_damage",
                "mainhand minecraft:generic.attack_speed ADD_VALUE -2.4 minecraft:base_attack_speed"), give("iron_sword"));
        // A stick lies outside the tag and has no modifiers, so nothing is listed.
        assertEquals(List.of(), give("stick"));
    }

    @Test
    void entityRulesApplyOnJoin() throws IOException {
        load("""
                ["minecraft:zombie"]
                max_health = 40.0
                armor = 6.0
                ["minecraft:skeleton"]
                rule = "add"
                armor = 4.0
                max_health = 20.0
                """);
        LivingEntity zombie = summon("zombie");
        // A replace rule for an entity sets the base value itself, and health follows the new
        // maximum of 40.
        assertEquals(40.0D, zombie.getAttribute(Attributes.MAX_HEALTH).getBaseValue());
        assertEquals(40.0F, zombie.getHealth());
        assertEquals(6.0D, zombie.getAttribute(Attributes.ARMOR).getBaseValue());
        LivingEntity skeleton = summon("skeleton");
        // An add rule leaves the base at 0.0 and reaches 4.0 through a modifier.
        assertEquals(0.0D, skeleton.getAttribute(Attributes.ARMOR).getBaseValue());
        assertEquals(4.0D, value(skeleton, Attributes.ARMOR));

        // Round trip through NBT: health 25 fits under the raised maximum, and the loaded copy
        // joins the level again. Even so, its maximum stays at 40 rather than rising by the rule's
        // 20 a second time.
        skeleton.setHealth(25.0F);
        LivingEntity reloaded = (LivingEntity) skeleton.getType().create();
        reloaded.load(skeleton.saveWithoutId(new CompoundTag()));
        server.overworld().addFreshEntity(reloaded);
        assertEquals(25.0F, reloaded.getHealth());
        assertEquals(40.0F, reloaded.getMaxHealth());
    }

    @Test
    void reloadReappliesToLoadedEntitiesAndRestoresBasesNoLongerReplaced() throws IOException {
        load("""
                ["minecraft:zombie"]
                max_health = 40.0
                armor = 6.0
                """);
        LivingEntity zombie = summon("zombie");
        Files.writeString(configFile(), """
                ["minecraft:zombie"]
                max_health = 30.0
                """);
        // Rereading through the gathered listeners changes the zombie already in the level. Its
        // maximum and its health drop to 30, and armor, no longer replaced, returns to 2.0.
        reloadListeners.forEach(listener -> listener.reload(new ResourceManager() {
        }, new ProfilerFiller() {
        }));
        assertEquals(30.0F, zombie.getMaxHealth());
        assertEquals(30.0F, zombie.getHealth());
        assertEquals(2.0D, value(zombie, Attributes.ARMOR));
    }

    @Test
    void valueFormsAndOperations() throws IOException {
        // Worked values: speed gains 0.07 to reach 0.30, and add_multiplied_base 0.5 turns max
        // health 20 into 30. Operation 2 picks add_multiplied_total, doubling armor 2.0 to 4.0.
        // Damage with the operation sideways is expected at 3.0. The quoted namespaced key works
        // like the shorthand ones.
        load("""
                ["minecraft:zombie"]
                rule = "add"
                movement_speed = 0.07
                max_health = { amount = 0.5, operation = "add_multiplied_base" }
                armor = { amount = 1.0, operation = 2 }
                attack_damage = { amount = 1.0, operation = "sideways" }
                "minecraft:armor_toughness" = 1.5
                """);
        LivingEntity zombie = summon("zombie");
        // A tolerance is needed because the base plus 0.07 is not exact in doubles.
        assertEquals(0.30D, value(zombie, Attributes.MOVEMENT_SPEED), 1e-9);
        assertEquals(30.0D, value(zombie, Attributes.MAX_HEALTH));
        assertEquals(4.0D, value(zombie, Attributes.ARMOR));
        assertEquals(3.0D, value(zombie, Attributes.ATTACK_DAMAGE));
        assertEquals(1.5D, value(zombie, Attributes.ARMOR_TOUGHNESS));
    }

    @Test
    void invalidSelectorsAttributesAndSectionsAreSkippedWhileTheRestLoads() throws IOException {
        // Sections here use text that is no valid id, an unknown id, an unknown rule name and
        // unknown attributes. Only the zombie's armor 7.0 should take effect, while the skeleton
        // stays at 0.0 and the sword stays vanilla.
        load("""
                ["Not A Selector"]
                armor = 1.0
                ["minecraft:no_such_thing"]
                armor = 1.0
                ["minecraft:skeleton"]
                rule = "multiply"
                armor = 5.0
                ["minecraft:diamond_sword"]
                "minecraft:no_such_attribute" = 3.0
                ["minecraft:zombie"]
                "minecraft:no_such_attribute" = 3.0
                armor = 7.0
                """);
        assertEquals(7.0D, value(summon("zombie"), Attributes.ARMOR));
        assertEquals(0.0D, value(summon("skeleton"), Attributes.ARMOR));
        assertEquals(DIAMOND_SWORD_DEFAULTS, give("diamond_sword"));
    }

    private static Path configFile() {
        return gameDir.resolve("config/combat_balance.toml");
    }

    private static void load(String toml) throws IOException {
        // Creates the config folder first, since a fresh temporary directory lacks it. Posting
        // load completion again makes the mod reread the file.
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), toml);
        MOD_EVENT_BUS.post(new FMLLoadCompleteEvent());
    }

    private static List<String> give(String item) {
        // The bare name is placed under the minecraft namespace. The listed modifiers are those
        // left after every handler of the posted event.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(item)));
        return NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(stack)).getModifiers().stream()
                .map(entry -> entry.slot().name().toLowerCase() + " " + entry.attribute().unwrapKey().orElseThrow().location()
                        + " " + entry.modifier().operation() + " " + entry.modifier().amount() + " " + entry.modifier().id())
                .toList();
    }

    private static LivingEntity summon(String entity) {
        // The cast assumes a living type. Adding the entity to the overworld fires the join
        // handling that applies entity rules, and the entity then stays in the shared level for
        // later tests and reloads.
        LivingEntity living = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.withDefaultNamespace(entity)).create();
        server.overworld().addFreshEntity(living);
        return living;
    }

    private static double value(LivingEntity living, Holder<Attribute> attribute) {
        // getValue includes modifiers, unlike getBaseValue. getAttribute gives null for an
        // attribute the entity lacks, so such a call fails.
        return living.getAttribute(attribute).getValue();
    }
}
