// Stand-in for Minecraft's StateDefinition: the properties a block declares and its base state; the
// real game can't be had here.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final S any;

    private StateDefinition(S any) { this.any = any; }

    /** Every property at its first possible value. */
    public S any() { return any; }

    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) properties.add(p);
            return this;
        }

        /**
         * Only the base state is built; Minecraft builds every combination.
         */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
            for (Property<?> p : properties) values.put(p, p.getPossibleValues().iterator().next());
            return new StateDefinition<>(factory.apply(owner, values));
        }
    }
}
