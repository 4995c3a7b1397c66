// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A part of a vanilla model: its place and rotation, and its named children. Nothing is drawn. */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private PartPose initialPose = PartPose.ZERO;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    /** Moves the pose to this part's pivot (pixels to blocks), turns it Z, Y, X and scales it. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
        render(poseStack, buffer, packedLight, packedOverlay, -1);
    }

    /** Sends this part's boxes and its children's to the buffer at their place; hidden parts send nothing. */
    public void render(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) {
            return;
        }
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) {
                cube.compile(poseStack.last(), buffer, packedLight, packedOverlay, color);
            }
        }
        for (ModelPart child : children.values()) {
            child.render(poseStack, buffer, packedLight, packedOverlay, color);
        }
        poseStack.popPose();
    }

    public static class Cube {
        public final float minX, minY, minZ, maxX, maxY, maxZ;
        private final float[][] uvs;

        /** A box from its origin and size grown by the deformation; each face gets its texture rectangle. */
        public Cube(int texU, int texV, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            float x0 = x - growX, x1 = x + sizeX + growX;
            // This stub only swaps the X bounds of a mirrored cube. Minecraft's Cube also reverses
            // each face's corner order and flips the normal's X, which the fixed FACES and NORMALS
            // here do not do.
            if (mirror) {
                float t = x0;
                x0 = x1;
                x1 = t;
            }
            minX = x0;
            maxX = x1;
            minY = y - growY;
            maxY = y + sizeY + growY;
            minZ = z - growZ;
            maxZ = z + sizeZ + growZ;
            float dx = (float) Math.floor(sizeX), dy = (float) Math.floor(sizeY), dz = (float) Math.floor(sizeZ);
            // Faces in order down, up, west, north, east, south, laid out around (texU, texV).
            float[][] rects = {
                    {texU + dz, texV, texU + dz + dx, texV + dz},
                    {texU + dz + dx, texV, texU + dz + dx + dx, texV + dz},
                    {texU, texV + dz, texU + dz, texV + dz + dy},
                    {texU + dz, texV + dz, texU + dz + dx, texV + dz + dy},
                    {texU + dz + dx, texV + dz, texU + dz + dx + dz, texV + dz + dy},
                    {texU + dz + dx + dz, texV + dz, texU + dz + dx + dz + dx, texV + dz + dy}};
            uvs = new float[6][];
            for (int i = 0; i < 6; i++) {
                uvs[i] = new float[] {rects[i][0] / texWidth, rects[i][1] / texHeight, rects[i][2] / texWidth, rects[i][3] / texHeight};
            }
        }

        private static final int[][] FACES = {
                {0, 1, 5, 4}, {3, 2, 6, 7}, {0, 4, 7, 3}, {0, 3, 2, 1}, {1, 2, 6, 5}, {4, 5, 6, 7}};
        private static final float[][] NORMALS = {{0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};

        /** Sends the six faces (corners in block units, 1/16 of a pixel unit) to the consumer. */
        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            // All six faces are always sent. Minecraft's Cube is built from a set of visible faces
            // and emits only those.
            float[][] corners = {
                    {minX, minY, minZ}, {maxX, minY, minZ}, {maxX, maxY, minZ}, {minX, maxY, minZ},
                    {minX, minY, maxZ}, {maxX, minY, maxZ}, {maxX, maxY, maxZ}, {minX, maxY, maxZ}};
            Matrix4f matrix = pose.pose();
            for (int f = 0; f < 6; f++) {
                float[] uv = uvs[f];
                float[][] faceUv = {{uv[0], uv[1]}, {uv[2], uv[1]}, {uv[2], uv[3]}, {uv[0], uv[3]}};
                for (int v = 0; v < 4; v++) {
                    float[] c = corners[FACES[f][v]];
                    consumer.addVertex(matrix, c[0] / 16.0F, c[1] / 16.0F, c[2] / 16.0F)
                            .setColor(color)
                            .setUv(faceUv[v][0], faceUv[v][1])
                            .setOverlay(overlay)
                            .setLight(light)
                            .setNormal(pose, NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
                }
            }
        }
    }
}
