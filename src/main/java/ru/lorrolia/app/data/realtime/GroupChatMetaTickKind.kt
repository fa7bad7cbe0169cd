/*
 * Lists the five kinds of group-chat metadata a meta tick can name.
 */
package ru.lorrolia.app.data.realtime

enum class GroupChatMetaTickKind {
    Settings,
    Permissions,
    Access,
    Members,
    Topics
}
