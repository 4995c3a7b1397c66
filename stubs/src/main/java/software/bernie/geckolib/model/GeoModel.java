// Stand-in for GeckoLib (not served here): only the members this mod calls.
package software.bernie.geckolib.model;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

/**
 * Names the model, texture and animation files of an animatable, and holds its bones. Bones are read
 * from the .geo.json file on the class path (assets/NAMESPACE/PATH) when it is there; otherwise the
 * model has no bones.
 */
public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new ConcurrentHashMap<>();

    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // Here a location with no file on the class path bakes to an empty model, whereas GeckoLib
        // throws because the model is not in its cache.
        BakedGeoModel model = BAKED.computeIfAbsent(location, GeoModel::load);
        if (model != currentModel) {
            processor.setActiveModel(model);
            currentModel = model;
        }
        return model;
    }

    public Optional<GeoBone> getBone(String name) {
        return Optional.ofNullable(processor.getBone(name));
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return processor;
    }

    /** Runs the animatable's controllers for this frame, then the model's own adjustments. */
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        // Controllers here only pick an animation and no keyframes reach the bones. Bones
        // therefore move only through setCustomAnimations or renderer code, unlike GeckoLib, which
        // applies the keyframes to the bones.
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (AnimationController<T> controller : manager.getAnimationControllers().values()) {
            controller.process(animationState);
        }
        setCustomAnimations(animatable, instanceId, animationState);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }

    private static BakedGeoModel load(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        try (InputStream in = GeoModel.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return new BakedGeoModel(List.of());
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray geometry = root.getAsJsonArray("minecraft:geometry");
            Map<String, GeoBone> byName = new LinkedHashMap<>();
            List<GeoBone> top = new ArrayList<>();
            if (geometry != null && !geometry.isEmpty()) {
                JsonArray bones = geometry.get(0).getAsJsonObject().getAsJsonArray("bones");
                if (bones != null) {
                    for (JsonElement element : bones) {
                        JsonObject json = element.getAsJsonObject();
                        String parentName = json.has("parent") ? json.get("parent").getAsString() : null;
                        GeoBone parent = parentName == null ? null : byName.get(parentName);
                        // Only the name, parent, pivot and rotation are read here; the cubes and
                        // the other bone fields that GeckoLib bakes are left out.
                        GeoBone bone = new GeoBone(parent, json.get("name").getAsString(), false, 0.0, false, false);
                        if (json.has("pivot")) {
                            JsonArray pivot = json.getAsJsonArray("pivot");
                            bone.updatePivot(-pivot.get(0).getAsFloat(), pivot.get(1).getAsFloat(), pivot.get(2).getAsFloat());
                        }
                        if (json.has("rotation")) {
                            JsonArray rotation = json.getAsJsonArray("rotation");
                            bone.updateRotation((float) Math.toRadians(-rotation.get(0).getAsFloat()),
                                    (float) Math.toRadians(-rotation.get(1).getAsFloat()),
                                    (float) Math.toRadians(rotation.get(2).getAsFloat()));
                        }
                        byName.put(bone.getName(), bone);
                        if (parent == null) {
                            top.add(bone);
                        } else {
                            parent.getChildBones().add(bone);
                        }
                    }
                }
            }
            return new BakedGeoModel(top);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read model " + location, e);
        }
    }
}
