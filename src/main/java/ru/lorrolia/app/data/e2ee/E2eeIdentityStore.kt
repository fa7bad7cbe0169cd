package ru.lorrolia.app.data.e2ee

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A separate file from the historical store, so clearing one leaves the other.
 */
private val Context.e2eeIdentityDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "e2ee_identity")
