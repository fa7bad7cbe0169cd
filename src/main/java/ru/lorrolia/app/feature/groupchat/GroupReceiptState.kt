/*
 * Three receipt states for a group message, declared in the order Sent, Delivered, ReadAll.
 */
package ru.lorrolia.app.feature.groupchat

enum class GroupReceiptState {
    Sent,
    Delivered,
    ReadAll,
}
