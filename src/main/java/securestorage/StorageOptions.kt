/*
 * Holds the shared-preferences name that a storage instance is bound to.
 */
package securestorage

class StorageOptions(private val sharedPreferencesName: String) {

    fun getSharedPreferencesName(): String = sharedPreferencesName
}
