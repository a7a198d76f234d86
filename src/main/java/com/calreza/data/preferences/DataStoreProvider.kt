package com.calreza.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.File

// Name of the preferences file under the app's files/datastore folder.
private const val DATA_STORE_NAME = "app_preferences"

private val dataStoreLock = Any()

@Volatile
private var dataStore: DataStore<Preferences>? = null

@Volatile
private var dataStoreFile: File? = null

/**
 * Returns the process-wide preferences [DataStore]. DataStore allows only one active instance
 * per file, so every caller shares this one. A new instance is made only when the app's files
 * folder itself changes (a fresh application in another sandbox, as under test hosts).
 */
fun getDataStore(context: Context): DataStore<Preferences> {
    val file = (context.applicationContext ?: context).preferencesDataStoreFile(DATA_STORE_NAME)
    dataStore?.takeIf { dataStoreFile == file }?.let { return it }
    return synchronized(dataStoreLock) {
        dataStore?.takeIf { dataStoreFile == file }
            ?: PreferenceDataStoreFactory.create(produceFile = { file }).also {
                dataStore = it
                dataStoreFile = file
            }
    }
}
