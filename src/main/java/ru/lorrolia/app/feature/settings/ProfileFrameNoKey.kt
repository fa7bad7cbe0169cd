/*
 * A function object that ignores its argument and always returns null.
 */
package ru.lorrolia.app.feature.settings

private object ProfileFrameNoKey : Function1<Any?, Nothing?> {
            override fun invoke(it: Any?): Nothing? = null
        }
