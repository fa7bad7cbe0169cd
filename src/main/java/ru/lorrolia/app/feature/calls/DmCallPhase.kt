/*
 * Names the six phases a call can be in, Idle through Ended.
 */
package ru.lorrolia.app.feature.calls

enum class DmCallPhase { Idle, Outgoing, Incoming, Connecting, Connected, Ended }
