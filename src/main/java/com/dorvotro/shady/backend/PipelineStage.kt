/*
 * Numbers the pipeline stages from 0 to 14 as backend codes; NONE uses -1, outside that range.
 */
package com.dorvotro.shady.backend

enum class PipelineStage(val rawValue: Int) {
    TOP_OF_PIPE(0),
    DRAW_INDIRECT(1),
    VERTEX_INPUT(2),
    VERTEX_SHADER(3),
    GEOMETRY_SHADER(4),
    FRAGMENT_SHADER(5),
    EARLY_FRAGMENT_TEST(6),
    LATE_FRAGMENT_TEST(7),
    COLOR_ATTACHMENT_OUTPUT(8),
    COMPUTE_SHADER(9),
    TRANSFER(10),
    BOTTOM_OF_PIPE(11),
    HOST(12),
    ALL_GRAPHICS(13),
    ALL_COMMANDS(14),
    NONE(-1);
}
