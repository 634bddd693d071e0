package com.dorvotro.shady.backend

/**
 * Values skip 2 and 7 to 9, so rawValue never equals the ordinal past LINE_LIST.
 */
enum class PrimitiveTopology(val rawValue: Int) {
    POINT_LIST(0),
    LINE_LIST(1),
    LINE_STRIP(3),
    TRIANGLE_LIST(4),
    TRIANGLE_STRIP(5),
    TRIANGLE_FAN(6),
    LINE_LIST_WITH_ADJACENCY(10),
    LINE_STRIP_WITH_ADJACENCY(11),
    TRIANGLE_LIST_WITH_ADJACENCY(12),
    TRIANGLE_STRIP_WITH_ADJACENCY(13),
    PATCH_LIST(14),
    MAX_ENUM(-1);
}
