/*
 * Wires the mod into the game's event buses: the constructor adds a load-complete hook on the mod
 * bus, then registers itself and two handlers on the global bus. The config file is read once when
 * loading completes and again on every data reload. On reload the file is read first and entity
 * attributes are reapplied second, so entities already in the world get the new rules.
 */
package com.g66.combatbalance;

import com.mojang.logging.LogUtils;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.slf4j.Logger;

@Mod(CombatBalanceMod.MOD_ID)
public class CombatBalanceMod {

    public static final String MOD_ID = "combatbalance";
    public static final Logger LOGGER = LogUtils.getLogger();

    public CombatBalanceMod(IEventBus modEventBus) {
        modEventBus.addListener(this::onLoadComplete);
        NeoForge.EVENT_BUS.register(this);
        NeoForge.EVENT_BUS.register(new ItemRuleHandler());
        NeoForge.EVENT_BUS.register(new EntityAttributeHandler());
    }

    private void onLoadComplete(FMLLoadCompleteEvent event) {
        ConfigLoader.load();
    }

    @SubscribeEvent
    public void onAddReloadListener(AddReloadListenerEvent event) {
        event.addListener(new SimplePreparableReloadListener<Void>() {
            @Override
            protected Void prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
                // Nothing is prepared ahead of time, so Void and null are enough; all the work
                // happens in apply.
                return null;
            }

            @Override
            protected void apply(Void unused, ResourceManager resourceManager, ProfilerFiller profiler) {
                ConfigLoader.load();
                EntityAttributeHandler.reapplyAllLoadedEntities();
                LOGGER.info("Reloaded combat_balance.toml via /reload.");
            }
        });
    }
}
