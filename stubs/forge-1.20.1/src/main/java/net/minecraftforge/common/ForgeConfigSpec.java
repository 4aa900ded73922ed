// Stand-in for Forge 47's ForgeConfigSpec, written from the callers (the mod and the gun mod stand-in):
// a tree of named values with defaults; values are set in code (set) or from a parsed file (load).
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) { this.values = values; }

    /** Dotted path -> value. */
    public Map<String, ConfigValue<?>> getValues() { return values; }

    /** Sets each value whose dotted path is present in {@code data} (e.g. a parsed TOML file, flattened). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(Map<String, Object> data) {
        values.forEach((path, value) -> {
            if (data.containsKey(path)) ((ConfigValue) value).set(data.get(path));
        });
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        private volatile T value;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() { return value; }
        public T getDefault() { return defaultValue; }
        public void set(T value) { this.value = value; }
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder() {}

        public Builder push(String path) {
            current.add(path);
            return this;
        }

        public Builder pop() {
            current.remove(current.size() - 1);
            return this;
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            List<String> full = new ArrayList<>(current);
            full.add(path);
            ConfigValue<List<? extends T>> value = new ConfigValue<>(defaultValue);
            values.put(String.join(".", full), value);
            return value;
        }

        public ForgeConfigSpec build() { return new ForgeConfigSpec(new LinkedHashMap<>(values)); }
    }
}
