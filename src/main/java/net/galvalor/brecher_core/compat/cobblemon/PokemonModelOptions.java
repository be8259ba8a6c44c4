package net.galvalor.brecher_core.compat.cobblemon;

/**
 * How an animated Pokémon model is posed in its node.
 *
 * @param yawDegrees      rotation about the vertical axis
 * @param pitchDegrees    tilt about the horizontal axis, applied after the yaw
 * @param scale           model scale passed to Cobblemon's profile renderer
 * @param mirrored        flips the model horizontally
 * @param followCursor    turns the model towards the mouse pointer, up to 30 degrees either way
 * @param background      fills the node with a translucent backdrop behind the model
 * @param animationSpeed  factor applied to the frame's partial tick before it reaches the model
 * @param verticalOffset  offset of the model's origin (its feet) from the node's bottom edge
 */
public record PokemonModelOptions(float yawDegrees, float pitchDegrees, float scale, boolean mirrored,
                                  boolean followCursor, boolean background, float animationSpeed,
                                  float verticalOffset) {}
