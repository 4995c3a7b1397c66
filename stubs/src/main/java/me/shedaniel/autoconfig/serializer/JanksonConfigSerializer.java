// Stand-in for Cloth Config (not served here): only the members this mod calls.
package me.shedaniel.autoconfig.serializer;

import blue.endless.jankson.Jankson;
import blue.endless.jankson.JsonElement;
import blue.endless.jankson.JsonObject;
import blue.endless.jankson.api.SyntaxError;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.cloth.clothconfig.shadowed.blue.endless.jankson.Comment;
import net.neoforged.fml.loading.FMLPaths;

/** Reads and writes config/<name>.json5 with the Jankson library; @Comment lines go above the fields. */
public class JanksonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private final Config definition;
    private final Class<T> configClass;
    private final Jankson jankson;

    public JanksonConfigSerializer(Config definition, Class<T> configClass, Jankson jankson) {
        this.definition = definition;
        this.configClass = configClass;
        this.jankson = jankson;
    }

    public JanksonConfigSerializer(Config definition, Class<T> configClass) {
        this(definition, configClass, Jankson.builder().build());
    }

    private Path getConfigPath() {
        return FMLPaths.CONFIGDIR.get().resolve(definition.name() + ".json5");
    }

    @Override
    public void serialize(T config) throws SerializationException {
        Path path = getConfigPath();
        try {
            Files.createDirectories(path.getParent());
            JsonElement json = jankson.toJson(config);
            if (json instanceof JsonObject object) {
                addComments(object, config.getClass());
            }
            Files.writeString(path, json.toJson(true, true), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SerializationException(e);
        }
    }

    @Override
    public T deserialize() throws SerializationException {
        Path path = getConfigPath();
        if (!Files.exists(path)) {
            return createDefault();
        }
        try {
            JsonObject object = jankson.load(path.toFile());
            // This stub reads with fromJsonCarefully, turns a null result into defaults, and also
            // wraps DeserializationException and any RuntimeException as SerializationException.
            // Cloth Config's own serializer reads with fromJson and wraps only IOException and
            // SyntaxError.
            T config = jankson.fromJsonCarefully(object, configClass);
            return config == null ? createDefault() : config;
        } catch (IOException | SyntaxError | blue.endless.jankson.api.DeserializationException | RuntimeException e) {
            throw new SerializationException(e);
        }
    }

    @Override
    public T createDefault() {
        try {
            Constructor<T> constructor = configClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Puts each field's @Comment onto its key, also in nested objects. */
    private static void addComments(JsonObject object, Class<?> type) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mods = field.getModifiers();
                if (Modifier.isStatic(mods) || Modifier.isTransient(mods)) continue;
                JsonElement child = object.get(field.getName());
                if (child == null) continue;
                Comment comment = field.getAnnotation(Comment.class);
                if (comment != null) {
                    object.setComment(field.getName(), comment.value());
                }
                if (child instanceof JsonObject nested && !java.util.Map.class.isAssignableFrom(field.getType())) {
                    addComments(nested, field.getType());
                }
            }
        }
    }
}
