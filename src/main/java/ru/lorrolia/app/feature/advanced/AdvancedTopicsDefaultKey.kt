package ru.lorrolia.app.feature.advanced

/** Default content type for list items: every item gets `null`. */
object AdvancedTopicsDefaultKey : (Any?) -> Nothing? {
    /**
     * The input is ignored, so every list item shares one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
