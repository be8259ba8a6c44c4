/*
 * Builds the fusion station's shape from seven boxes drawn in pixel units for a north-facing
 * block. It rotates them to each of the four horizontal facings and scales them to block units.
 * Both the per-facing box lists and their unions are computed once, when the object is first used,
 * so each lookup is a map read.
 */
package net.galvalor.cob_fusion.block

import net.minecraft.core.Direction
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape

internal object FusionStationShapeFactory {
    private const val PIXELS_PER_BLOCK = 16.0

    private val HORIZONTAL_FACINGS = listOf(
        Direction.NORTH,
        Direction.EAST,
        Direction.SOUTH,
        Direction.WEST
    )

    /**
     * Coordinates are in pixels, 0 to 16 per block edge; the top pieces reach y = 21, so the shape
     * rises above one block to 21/16 = 1.3125.
     */
    private val northComponents: List<ShapeBox> = listOf(
        // Base plate.
        ShapeBox(1.0, 0.0, 1.0, 15.0, 1.0, 15.0),
        // Main body, toward the back.
        ShapeBox(2.9, 1.0, 7.9, 13.1, 7.6, 14.1),
        // Front section.
        ShapeBox(3.4, 0.1, 2.2, 12.6, 8.7, 10.25),
        // Left upright back panel.
        ShapeBox(0.8, 8.8, 7.8, 7.2, 19.2, 14.2),
        // Top piece, centered on the left back panel.
        ShapeBox(2.0, 19.0, 9.0, 6.0, 21.0, 13.0),
        // Right upright back panel.
        ShapeBox(8.8, 8.8, 7.8, 15.2, 19.2, 14.2),
        // Top piece, centered on the right back panel.
        ShapeBox(10.0, 19.0, 9.0, 14.0, 21.0, 13.0)
    )

    private val componentsByFacing: Map<Direction, List<VoxelShape>> =
        HORIZONTAL_FACINGS.associateWith { facing ->
            northComponents.map { it.rotateTo(facing).toVoxelShape() }
        }

    /**
     * Unions the boxes in order, starting from the base plate; first() needs a non-empty list,
     * which holds because northComponents always has seven entries.
     */
    private val shapesByFacing: Map<Direction, VoxelShape> =
        componentsByFacing.mapValues { (_, components) ->
            components.drop(1).fold(components.first()) { shape, component ->
                Shapes.or(shape, component)
            }
        }

    /**
     * Facings other than the four horizontal ones, such as UP, fall back to the north shape.
     */
    fun shapeFor(facing: Direction): VoxelShape =
        shapesByFacing[facing] ?: checkNotNull(shapesByFacing[Direction.NORTH])

    fun componentsFor(facing: Direction): List<VoxelShape> =
        componentsByFacing[facing] ?: checkNotNull(componentsByFacing[Direction.NORTH])

    private data class ShapeBox(
        val minX: Double,
        val minY: Double,
        val minZ: Double,
        val maxX: Double,
        val maxY: Double,
        val maxZ: Double
    ) {
        // Mirrors or swaps x and z within the 16-pixel block and never changes y. For the left top
        // piece (2,19,9,6,21,13), SOUTH gives (10,19,3,14,21,7), EAST gives x 3..7 and z 2..6, and
        // WEST gives x 9..13 and z 10..14.
        fun rotateTo(facing: Direction): ShapeBox =
            when (facing) {
                Direction.NORTH -> this
                Direction.SOUTH -> ShapeBox(
                    PIXELS_PER_BLOCK - maxX,
                    minY,
                    PIXELS_PER_BLOCK - maxZ,
                    PIXELS_PER_BLOCK - minX,
                    maxY,
                    PIXELS_PER_BLOCK - minZ
                )
                Direction.WEST -> ShapeBox(
                    minZ,
                    minY,
                    PIXELS_PER_BLOCK - maxX,
                    maxZ,
                    maxY,
                    PIXELS_PER_BLOCK - minX
                )
                Direction.EAST -> ShapeBox(
                    PIXELS_PER_BLOCK - maxZ,
                    minY,
                    minX,
                    PIXELS_PER_BLOCK - minZ,
                    maxY,
                    maxX
                )
                else -> this
            }

        fun toVoxelShape(): VoxelShape =
            Shapes.box(
                minX / PIXELS_PER_BLOCK,
                minY / PIXELS_PER_BLOCK,
                minZ / PIXELS_PER_BLOCK,
                maxX / PIXELS_PER_BLOCK,
                maxY / PIXELS_PER_BLOCK,
                maxZ / PIXELS_PER_BLOCK
            )
    }
}
