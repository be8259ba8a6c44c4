package net.galvalor.brecher_core.compat.cobblemon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.GuiUtilsKt;
import com.cobblemon.mod.common.client.render.models.blockbench.FloatingState;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;
import net.galvalor.brecher_core.ui.Ui;
import net.galvalor.brecher_core.ui.UiKey;
import net.galvalor.brecher_core.ui.UiNode;
import org.joml.Quaternionf;

/**
 * Nodes that draw Cobblemon content.
 */
public final class CobblemonNodes {
    private static final int MAXIMUM_STATES = 32;
    private static final float CURSOR_YAW_LIMIT = 30f;
    private static final int BACKDROP = 0x30000000;

    /**
     * Animation state per node key and Pokémon, so a model keeps animating across rebuilds while a
     * different Pokémon under the same key starts fresh. The least recently used entries are dropped.
     */
    private static final Map<StateKey, FloatingState> STATES = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<StateKey, FloatingState> eldest) {
            return size() > MAXIMUM_STATES;
        }
    };

    private record StateKey(UiKey key, UUID pokemon) {}

    private CobblemonNodes() {}

    /**
     * The Pokémon's model, drawn through Cobblemon's profile renderer with its feet at
     * {@code options.verticalOffset()} from the node's bottom edge. Nothing is drawn for an unknown
     * species. The node has no preferred size of its own; give it one with a size modifier.
     */
    public static UiNode animatedPokemon(UiKey key, PokemonPresentation presentation, PokemonModelOptions options) {
        Species species = PokemonSpecies.getByIdentifier(presentation.modelData().species());
        RenderablePokemon renderable = species == null ? null : new RenderablePokemon(species, presentation.modelData().aspects());
        StateKey stateKey = new StateKey(key, presentation.uuid());
        return Ui.custom(key, 0, 0, (graphics, x, y, width, height, mouseX, mouseY, partialTick) -> {
            if (options.background()) graphics.fill(x, y, x + width, y + height, BACKDROP);
            if (renderable == null) return;
            float yaw = options.yawDegrees();
            if (options.followCursor() && width > 0) {
                float toward = (mouseX - (x + width / 2f)) / (width / 2f) * CURSOR_YAW_LIMIT;
                yaw += Math.max(-CURSOR_YAW_LIMIT, Math.min(CURSOR_YAW_LIMIT, toward));
            }
            Quaternionf rotation = new Quaternionf()
                    .rotationY((float) Math.toRadians(yaw))
                    .rotateX((float) Math.toRadians(options.pitchDegrees()));
            FloatingState state = STATES.computeIfAbsent(stateKey, k -> new FloatingState());
            graphics.pose().pushPose();
            graphics.pose().translate(x + width / 2.0, y + height + (double) options.verticalOffset(), 0.0);
            if (options.mirrored()) graphics.pose().scale(-1f, 1f, 1f);
            GuiUtilsKt.drawProfilePokemon(renderable, graphics.pose(), rotation, state,
                    partialTick * options.animationSpeed(), options.scale());
            graphics.pose().popPose();
        });
    }
}
