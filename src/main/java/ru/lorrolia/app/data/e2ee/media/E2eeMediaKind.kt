/*
 * Enumerates the categories of encrypted media, including an UNKNOWN value.
 */
package ru.lorrolia.app.data.e2ee.media

enum class E2eeMediaKind {
    PHOTO,
    VIDEO,
    VOICE,
    MUSIC,
    DOCUMENT,
    UNKNOWN,
}
