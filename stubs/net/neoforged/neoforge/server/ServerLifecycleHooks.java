// Stand-in for NeoForge 21.1 (the host, not served here): only what Combat Balance and its example call.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /**
     * Unlike NeoForge, which sets this on server start, nothing here sets it automatically.
     */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
