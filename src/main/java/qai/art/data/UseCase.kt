package qai.art.data

/**
 * type is "generation" (sent with model) or "reface" (src is the target picture); samples are
 * picture URLs, the first one shown on the tile.
 */
data class UseCase(
    val name: String,
    val model: String?,
    val tags: List<String>,
    val type: String,
    val src: String?,
    val samples: List<String>
)
