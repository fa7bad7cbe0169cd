package ru.lorrolia.app.data.e2ee

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level, because two DataStores on one file name would fail.
 */
private val Context.e2eeHistoricalIdentityDataStore: DataStore<Preferences> by
    preferencesDataStore(name = "e2ee_historical_identity")
