// Stand-in for Cloth Config (not served here): only the members this mod calls.
package me.shedaniel.autoconfig;

import java.util.HashMap;
import java.util.Map;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AutoConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("AutoConfig");
    private static final Map<Class<? extends ConfigData>, ConfigHolder<?>> HOLDERS = new HashMap<>();

    private AutoConfig() {
    }

    /** Reads the config file (or the defaults), writes it back so new fields appear, and keeps it. */
    public static <T extends ConfigData> ConfigHolder<T> register(Class<T> configClass, ConfigSerializer.Factory<T> serializerFactory) {
        if (HOLDERS.containsKey(configClass)) {
            throw new RuntimeException(String.format("Config '%s' already registered", configClass));
        }
        Config definition = configClass.getAnnotation(Config.class);
        if (definition == null) {
            throw new RuntimeException(String.format("No @Config annotation on %s!", configClass));
        }
        Manager<T> manager = new Manager<>(configClass, serializerFactory.create(definition, configClass));
        HOLDERS.put(configClass, manager);
        return manager;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        ConfigHolder<?> holder = HOLDERS.get(configClass);
        if (holder == null) {
            throw new RuntimeException(String.format("Config '%s' has not been registered", configClass));
        }
        return (ConfigHolder<T>) holder;
    }

    /**
     * Unlike Cloth Config's config manager, this holder keeps no save or load listeners, so
     * loading, saving and resetting notify nothing.
     */
    private static final class Manager<T extends ConfigData> implements ConfigHolder<T> {
        private final Class<T> configClass;
        private final ConfigSerializer<T> serializer;
        private T config;

        Manager(Class<T> configClass, ConfigSerializer<T> serializer) {
            this.configClass = configClass;
            this.serializer = serializer;
            if (load()) {
                save();
            }
        }

        @Override
        public void save() {
            try {
                serializer.serialize(config);
            } catch (ConfigSerializer.SerializationException e) {
                LOGGER.error("Failed to save config '{}'", configClass, e);
            }
        }

        @Override
        public boolean load() {
            try {
                T loaded = serializer.deserialize();
                loaded.validatePostLoad();
                config = loaded;
                return true;
            } catch (ConfigSerializer.SerializationException | ConfigData.ValidationException e) {
                LOGGER.error("Failed to load config '{}', using default!", configClass, e);
                resetToDefault();
                return false;
            }
        }

        @Override
        public T getConfig() {
            return config;
        }

        @Override
        public void resetToDefault() {
            config = serializer.createDefault();
        }
    }
}
