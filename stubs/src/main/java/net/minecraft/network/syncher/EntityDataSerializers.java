// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.ItemStack;

public class EntityDataSerializers {
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();

    public static final EntityDataSerializer<Byte> BYTE = register(EntityDataSerializer.forValueType(ByteBufCodecs.BYTE));
    public static final EntityDataSerializer<Integer> INT = register(EntityDataSerializer.forValueType(ByteBufCodecs.VAR_INT));
    public static final EntityDataSerializer<Float> FLOAT = register(EntityDataSerializer.forValueType(ByteBufCodecs.FLOAT));
    public static final EntityDataSerializer<String> STRING = register(EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8));
    public static final EntityDataSerializer<Boolean> BOOLEAN = register(EntityDataSerializer.forValueType(ByteBufCodecs.BOOL));
    /**
     * ITEM_STACK, like every serializer here, holds no stream codec, whereas Minecraft's
     * serializers carry one to send their values to clients.
     */
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = register(new EntityDataSerializer<>() {
    });
    private EntityDataSerializers() {
    }

    private static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        SERIALIZERS.add(serializer);
        return serializer;
    }
}
