// Stand-in for Minecraft 1.21.1 (the host, not served here): only what Combat Balance and its example call.
package net.minecraft.nbt;

public interface Tag {
    int TAG_DOUBLE = 6;
    int TAG_COMPOUND = 10;
}
