// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.entity;

import java.util.List;
import java.util.Map;
import net.minecraft.world.phys.Vec3;

/** Attachment points (passenger seat, vehicle contact, name tag) of an entity, relative to its feet. */
public class EntityAttachments {
    private final Map<EntityAttachment, List<Vec3>> attachments;

    EntityAttachments(Map<EntityAttachment, List<Vec3>> attachments) {
        this.attachments = attachments;
    }

    public static EntityAttachments createDefault(float width, float height) {
        // The name-tag point sits half a block above the height in this stub, whereas Minecraft's
        // default places it at the height itself.
        return new EntityAttachments(Map.of(
                EntityAttachment.PASSENGER, List.of(new Vec3(0.0, height, 0.0)),
                EntityAttachment.VEHICLE, List.of(Vec3.ZERO),
                EntityAttachment.NAME_TAG, List.of(new Vec3(0.0, height + 0.5, 0.0)),
                EntityAttachment.WARDEN_CHEST, List.of(new Vec3(0.0, height / 2.0, 0.0))));
    }

    public Vec3 get(EntityAttachment attachment, int index, float yRot) {
        List<Vec3> points = attachments.get(attachment);
        if (index < 0 || index >= points.size()) throw new IllegalStateException("Had no attachment point of type " + attachment + " for index " + index);
        return points.get(index).yRot(-yRot * ((float) Math.PI / 180F));
    }

    public Vec3 getClamped(EntityAttachment attachment, int index, float yRot) {
        List<Vec3> points = attachments.get(attachment);
        return points.get(Math.max(0, Math.min(index, points.size() - 1))).yRot(-yRot * ((float) Math.PI / 180F));
    }

    public EntityAttachments scale(float x, float y, float z) {
        java.util.EnumMap<EntityAttachment, List<Vec3>> scaled = new java.util.EnumMap<>(EntityAttachment.class);
        attachments.forEach((k, v) -> scaled.put(k, v.stream().map(p -> p.multiply(x, y, z)).toList()));
        return new EntityAttachments(scaled);
    }
}
