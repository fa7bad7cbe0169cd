package ru.lorrolia.app.feature.dialogs

/** Категории списка чатов: все беседы, только группы или только каналы. */
enum class DialogsCategory {
    ALL,
    CHATS,
    CHANNELS;

    /**
     * CHATS matches only groups, so direct dialogs appear only under ALL.
     */
    fun matches(kind: DialogKind): Boolean = when (this) {
        ALL -> true
        CHATS -> kind == DialogKind.Group
        CHANNELS -> kind == DialogKind.Channel
    }
}
