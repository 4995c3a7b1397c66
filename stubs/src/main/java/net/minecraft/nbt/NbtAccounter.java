// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.nbt;

/** Limits how many bytes a read may account for. */
public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, Tag.MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
}
