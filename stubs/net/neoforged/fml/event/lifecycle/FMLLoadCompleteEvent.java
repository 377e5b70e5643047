// Stand-in for FML, NeoForge's mod loader (the host, not served here): only what Combat Balance and its example call.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLLoadCompleteEvent extends Event {
}
