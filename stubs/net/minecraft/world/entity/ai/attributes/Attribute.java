// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance and its example call.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
