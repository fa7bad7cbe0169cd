package ru.lorrolia.app.feature.dm

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.lorrolia.app.data.e2ee.media.E2eeMediaLoadState

// This file holds the image viewer actions of DmChatViewModel
// (closing, info, saving to gallery, sharing) and the resolution of the export source.
// Declared elsewhere in this class:
//   private fun formatBytes(bytes: Long): String
class DmChatViewModel(
    private val imageExportHelper: DmImageExportHelper? = null,
) : ViewModel() {

    private val _state = MutableStateFlow(DmChatUiState())
    val state: StateFlow<DmChatUiState> = _state.asStateFlow()

    fun isViewerActionsEnabled(): Boolean {
        val viewer = _state.value.imageViewer ?: return false
        // Plaintext images always resolve to a source. E2EE images resolve only after their
        // decrypted bytes or file have been loaded, so the viewer actions stay disabled until
        // then.
        return resolveExportSource(viewer) != null
    }

    private fun resolveExportSource(viewer: DmImageViewerState): DmImageExportHelper.Source? {
        return when (val src = viewer.source) {
            is DmImageViewerSource.Plaintext ->
                DmImageExportHelper.Source.AuthenticatedUrl(
                    viewerPath = src.storageKey,
                    displayName = viewer.displayName,
                )
            is DmImageViewerSource.E2ee -> {
                // A missing entry, or any state other than ReadyBytes or ReadyFile, gives a null
                // source. Callers treat that as "not ready yet".
                val mediaState = _state.value.e2eeMediaStates[src.mediaId]
                when (mediaState) {
                    is E2eeMediaLoadState.ReadyBytes ->
                        DmImageExportHelper.Source.Bytes(
                            bytes = mediaState.bytes,
                            mime = mediaState.mime,
                            displayName = viewer.displayName,
                        )
                    is E2eeMediaLoadState.ReadyFile ->
                        DmImageExportHelper.Source.LocalFile(
                            file = File(mediaState.absolutePath),
                            mime = mediaState.mime,
                            displayName = mediaState.displayName ?: viewer.displayName,
                        )
                    else -> null
                }
            }
        }
    }

    fun closeImageViewer() {
        // Closing also clears the info panel and the busy flag, so a reopened viewer never shows
        // stale info or a blocked export.
        if (_state.value.imageViewer != null || _state.value.imageInfo != null || _state.value.imageExportBusy) {
            _state.update {
                it.copy(
                    imageViewer = null,
                    imageInfo = null,
                    imageExportBusy = false,
                )
            }
        }
    }

    fun consumeImageActionMessage() {
        if (_state.value.imageActionMessage != null) {
            _state.update { it.copy(imageActionMessage = null) }
        }
    }

    fun dismissImageInfo() {
        if (_state.value.imageInfo != null) {
            _state.update { it.copy(imageInfo = null) }
        }
    }

    fun showImageInfo() {
        val viewer = _state.value.imageViewer ?: return
        val message = _state.value.messages.find { it.id == viewer.messageId }
        val items = mutableListOf<Pair<String, String>>()
        when (viewer.source) {
            is DmImageViewerSource.Plaintext -> {
                items += "Тип" to "Обычное изображение"
                // With no display name, the file name falls back to the last segment of the
                // storage key, e.g. "a/b/c.jpg" gives "c.jpg".
                items += "Файл" to (viewer.displayName ?: (viewer.source as DmImageViewerSource.Plaintext).storageKey.substringAfterLast('/'))
            }
            is DmImageViewerSource.E2ee -> {
                items += "Тип" to "Зашифрованное изображение (E2EE)"
                val mediaState = _state.value.e2eeMediaStates[(viewer.source as DmImageViewerSource.E2ee).mediaId]
                val displayName = when (mediaState) {
                    is E2eeMediaLoadState.ReadyFile -> mediaState.displayName
                    else -> viewer.displayName
                }
                // For E2EE images the file row is left out when no name is known.
                if (!displayName.isNullOrBlank()) items += "Файл" to displayName
                val mime = when (mediaState) {
                    is E2eeMediaLoadState.ReadyFile -> mediaState.mime
                    is E2eeMediaLoadState.ReadyBytes -> mediaState.mime
                    else -> null
                }
                if (!mime.isNullOrBlank()) items += "MIME" to mime
                if (mediaState is E2eeMediaLoadState.ReadyBytes) {
                    items += "Размер" to "${mediaState.bytes.size} байт"
                } else if (mediaState is E2eeMediaLoadState.ReadyFile) {
                    // File.length() returns 0 for a missing file, so the size row is skipped in
                    // that case.
                    val size = File(mediaState.absolutePath).length()
                    if (size > 0) items += "Размер" to formatBytes(size)
                }
            }
        }
        // The time row is added only if the message is still in the list and has non-blank time
        // text.
        if (message?.timeText?.isNotBlank() == true) {
            items += "Время" to message.timeText
        }
        _state.update { it.copy(imageInfo = DmImageInfoUi(items)) }
    }

    fun saveViewerImageToGallery() {
        val helper = imageExportHelper ?: return
        val viewer = _state.value.imageViewer ?: return
        // Save and share use the same busy flag, so only one export runs at a time and repeated
        // taps are ignored.
        if (_state.value.imageExportBusy) return
        val source = resolveExportSource(viewer)
        if (source == null) {
            // The not-ready case is reported right away, without starting a coroutine.
            _state.update { it.copy(imageActionMessage = "Изображение ещё не готово") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(imageExportBusy = true) }
            val result = helper.saveToGallery(source)
            val msg = when (result) {
                DmImageExportHelper.SaveResult.Ok -> "Сохранено в галерею"
                DmImageExportHelper.SaveResult.Failed -> "Не удалось сохранить изображение"
                DmImageExportHelper.SaveResult.NotReady -> "Изображение ещё не готово"
            }
            // The busy flag and the result message change in one update, so the UI never shows the
            // message while it still looks busy.
            _state.update { it.copy(imageExportBusy = false, imageActionMessage = msg) }
        }
    }

    fun shareViewerImage() {
        val helper = imageExportHelper ?: return
        val viewer = _state.value.imageViewer ?: return
        if (_state.value.imageExportBusy) return
        val source = resolveExportSource(viewer)
        if (source == null) {
            _state.update { it.copy(imageActionMessage = "Изображение ещё не готово") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(imageExportBusy = true) }
            when (val res = helper.prepareShare(source)) {
                is DmImageExportHelper.ShareResult.Ok -> {
                    // On success any old message is cleared. The intent stays in state until
                    // consumePendingShareIntent takes it.
                    _state.update { it.copy(imageExportBusy = false, imageActionMessage = null, pendingShareIntent = res.intent) }
                }
                is DmImageExportHelper.ShareResult.Failed -> {
                    _state.update { it.copy(imageExportBusy = false, imageActionMessage = "Не удалось подготовить изображение") }
                }
                is DmImageExportHelper.ShareResult.NotReady -> {
                    _state.update { it.copy(imageExportBusy = false, imageActionMessage = "Изображение ещё не готово") }
                }
            }
        }
    }

    /**
     * This is a one-shot read: the intent is returned once and then cleared, so it is launched
     * only once. It returns null when there is nothing pending.
     */
    fun consumePendingShareIntent(): Intent? {
        val intent = _state.value.pendingShareIntent
        if (intent != null) _state.update { it.copy(pendingShareIntent = null) }
        return intent
    }

}
