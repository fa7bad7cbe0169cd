package ru.lorrolia.app.feature.advanced

/** Default content type for grid items: every item gets `null`. */
object TopicIconDefaultKey : (Any?) -> Nothing? {
    /**
     * The input is ignored, so every grid item shares one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
