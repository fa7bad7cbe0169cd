/*
 * Wraps single platform calls in static methods: constructors, builder creation, a property read,
 * a property write and a cast. The methods share no state, so they can be called in any order, and
 * each returns exactly what its one call yields.
 */
package androidx.activity

import android.content.Context
import android.graphics.RenderNode
import android.media.ApplicationMediaCapabilities
import android.media.session.MediaSession
import android.os.Bundle
import android.view.WindowInsetsAnimationControlListener
import android.view.WindowManager
import android.view.inputmethod.EditorBoundsInfo
import android.window.OnBackInvokedDispatcher

// Framework API calls kept out of their callers so older platforms can load those classes.
object ComponentDialogExternalSyntheticApiModelOutline0 {

    @JvmStatic
    fun createRenderNode(name: String?): RenderNode {
        return RenderNode(name)
    }

    @JvmStatic
    fun createApplicationMediaCapabilitiesBuilder(): ApplicationMediaCapabilities.Builder {
        return ApplicationMediaCapabilities.Builder()
    }

    @JvmStatic
    fun createMediaSession(
        context: Context,
        tag: String,
        sessionExtras: Bundle?,
    ): MediaSession {
        return MediaSession(context, tag, sessionExtras)
    }

    @JvmStatic
    fun asWindowInsetsAnimationControlListener(value: Any?): WindowInsetsAnimationControlListener? {
        // A null value passes through as null, while a non-null value of any other type throws
        // ClassCastException.
        return value as WindowInsetsAnimationControlListener?
    }

    @JvmStatic
    fun createEditorBoundsInfoBuilder(): EditorBoundsInfo.Builder {
        return EditorBoundsInfo.Builder()
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(componentDialog: ComponentDialog): OnBackInvokedDispatcher {
        return componentDialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun setLayoutInDisplayCutoutMode(
        layoutParams: WindowManager.LayoutParams,
        mode: Int,
    ) {
        // The mode is stored unchecked, and only the passed LayoutParams object changes.
        layoutParams.layoutInDisplayCutoutMode = mode
    }
}
