// Plays the game's part for Combat Balance through the stand-in in stubs/: loads the mod as FML does, starts a
// server with one level and reads console commands from standard input (give, summon, list, reload, stop).
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import com.g66.combatbalance.CombatBalanceMod;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class CombatBalanceExample {
    /**
     * Runs one console session against a single server: the mod is built and told loading is
     * complete, then each input line is handled until input ends or a stop line arrives.
     */
    public static void main(String[] args) throws IOException {
        // The game directory is the first argument, or else a run directory relative to the
        // working directory. It is set before the mod is constructed.
        FMLPaths.setGameDir(Path.of(args.length > 0 ? args[0] : "run"));
        IEventBus modEventBus = BusBuilder.builder().build();
        // The mod is constructed on this bus before FMLLoadCompleteEvent is posted to it, so
        // anything it registers on the bus while it is built receives that event.
        new CombatBalanceMod(modEventBus);
        modEventBus.post(new FMLLoadCompleteEvent());

        MinecraftServer server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
        // AddReloadListenerEvent is posted once on the game bus. The listeners it collects are
        // kept, and each reload command runs them again.
        List<SimplePreparableReloadListener<?>> reloadListeners = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners();
        // This empty instance and the profiler below are the same two objects handed to every
        // reload.
        ResourceManager resourceManager = new ResourceManager() {
        };
        ProfilerFiller profiler = new ProfilerFiller() {
        };

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        // Surrounding spaces are ignored, so a line such as "  stop " also ends the loop, as does
        // end of input, where readLine gives null.
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            // A line splits into at most two parts, so "give minecraft:diamond_sword" yields the
            // command give and the id. A blank line yields one empty word, which falls through to
            // the unknown-command branch.
            String[] words = line.trim().split("\\s+", 2);
            // With no second word, or one that does not parse, id is null. Whatever the command,
            // the id is looked up both as an item and as an entity type, and each branch checks
            // only its own result.
            ResourceLocation id = words.length > 1 ? ResourceLocation.tryParse(words[1]) : null;
            Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
            EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.get(id);
            switch (words[0]) {
                case "give" -> {
                    if (item == null) {
                        System.out.println("Unknown item: " + line);
                        // continue goes straight on to read the next line.
                        continue;
                    }
                    // The returned event holds the modifiers as every handler left them. Each one
                    // prints as slot, attribute id, operation, amount and modifier id, with the
                    // enum names in lower case.
                    ItemAttributeModifierEvent event = NeoForge.EVENT_BUS.post(new ItemAttributeModifierEvent(new ItemStack(item)));
                    for (ItemAttributeModifiers.Entry entry : event.getModifiers()) {
                        System.out.printf("%s %s %s %s %s%n", entry.slot().name().toLowerCase(Locale.ROOT),
                                entry.attribute().unwrapKey().orElseThrow().location(),
                                entry.modifier().operation().name().toLowerCase(Locale.ROOT), entry.modifier().amount(), entry.modifier().id());
                    }
                }
                case "summon" -> {
                    if (type == null) {
                        System.out.println("Unknown entity: " + line);
                        continue;
                    }
                    // Types whose create() gives null or a non-living entity are refused.
                    // Otherwise the pattern binds the new entity.
                    if (!(type.create() instanceof LivingEntity entity)) {
                        System.out.println("Not a living entity: " + line);
                        continue;
                    }
                    // The entity is printed only after it joins the level, because the join event
                    // is what lets handlers change its attributes.
                    server.overworld().addFreshEntity(entity);
                    print(entity);
                }
                case "list" -> {
                    for (Entity entity : server.overworld().getAllEntities()) {
                        // The cast holds because summon is the only command that adds entities,
                        // and it adds only living ones.
                        print((LivingEntity) entity);
                    }
                }
                // Runs every gathered listener in turn and prints nothing. Use list to see the
                // effect on entities already in the level.
                case "reload" -> reloadListeners.forEach(listener -> listener.reload(resourceManager, profiler));
                default -> System.out.println("Unknown command: " + line);
            }
        }
    }

    /**
     * Prints the type id and current over maximum health. It then prints each registered attribute
     * the entity has, with its value after modifiers. getAttribute gives null for attributes the
     * entity lacks, and those are skipped.
     */
    private static void print(LivingEntity entity) {
        System.out.printf("%s %s / %s health%n", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), entity.getHealth(), entity.getMaxHealth());
        for (ResourceLocation attributeId : BuiltInRegistries.ATTRIBUTE.keySet()) {
            AttributeInstance instance = entity.getAttribute(BuiltInRegistries.ATTRIBUTE.getHolder(ResourceKey.create(Registries.ATTRIBUTE, attributeId)).orElseThrow());
            if (instance != null) {
                System.out.printf("  %s %s%n", attributeId, instance.getValue());
            }
        }
    }
}
