// Stand-in for the host (game): not the real game.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Ids to values both ways; an unknown id gives the default value through getValue. */
public class Registry<T> {
    private final Identifier defaultKey;
    private final Map<Identifier, T> byKey = new HashMap<>();
    private final Map<T, Identifier> keys = new HashMap<>();

    public Registry(Identifier defaultKey) {
        this.defaultKey = defaultKey;
    }

    public T register(Identifier key, T value) {
        if (byKey.putIfAbsent(key, value) != null) {
            throw new IllegalStateException("Duplicate id " + key);
        }
        keys.put(value, key);
        return value;
    }

    public Identifier getKey(T value) {
        return keys.getOrDefault(value, defaultKey);
    }

    public Optional<T> getOptional(Identifier key) {
        return Optional.ofNullable(byKey.get(key));
    }

    public T getValue(Identifier key) {
        return byKey.getOrDefault(key, byKey.get(defaultKey));
    }
}
