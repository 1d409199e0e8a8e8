/*
 * Keeps the session flag, the password hash, the phone number and user details in an encrypted
 * shared preferences file. Each accessor builds the master key and the encrypted preferences anew
 * through getEncryptedPrefs, then reads or writes one or two keys. Writes use apply, so they
 * finish asynchronously. saveSecretPassword keeps only the SHA-512 hex digest of the password, and
 * getSecretPasswordShort exposes its tail. clearSession drops just the login flag, while clearAll
 * empties the whole file.
 */
package com.cyridor.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.security.MessageDigest

object SecurePreferences {

    private const val FILE_NAME = "cyridor_secure_prefs"

    /**
     * Preference names are encrypted with deterministic AES256_SIV, so the same name always maps
     * to the same stored key, and values are encrypted with AES256_GCM.
     */
    private fun getEncryptedPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // Session
    fun isLoggedIn(context: Context): Boolean =
        getEncryptedPrefs(context).getBoolean("is_logged_in", false)

    fun setLoggedIn(context: Context, loggedIn: Boolean) {
        getEncryptedPrefs(context).edit().putBoolean("is_logged_in", loggedIn).apply()
    }

    // Secret Password
    fun saveSecretPassword(context: Context, password: String) {
        val hash = hashSHA512(password)
        getEncryptedPrefs(context).edit().putString("secret_password_hash", hash).apply()
    }

    fun getSecretPasswordHash(context: Context): String? =
        getEncryptedPrefs(context).getString("secret_password_hash", null)

    /**
     * Returns null when no hash is stored; otherwise it returns the last 8 of the digest's 128 hex
     * characters.
     */
    fun getSecretPasswordShort(context: Context): String? {
        val hash = getSecretPasswordHash(context) ?: return null
        return hash.takeLast(8)
    }

    /**
     * Hashes the string's UTF-8 bytes and prints each byte as two lowercase hex digits, so 64
     * digest bytes give 128 characters; a byte of 0x0a becomes "0a".
     */
    private fun hashSHA512(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-512").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // Phone
    fun savePhone(context: Context, phone: String) {
        getEncryptedPrefs(context).edit().putString("saved_phone", phone).apply()
    }

    fun getSavedPhone(context: Context): String? =
        getEncryptedPrefs(context).getString("saved_phone", null)

    // User info
    fun saveUserInfo(context: Context, firstName: String, username: String) {
        getEncryptedPrefs(context).edit()
            .putString("user_first_name", firstName)
            .putString("user_username", username)
            .apply()
    }

    fun getUserFirstName(context: Context): String? =
        getEncryptedPrefs(context).getString("user_first_name", null)

    fun getUserUsername(context: Context): String? =
        getEncryptedPrefs(context).getString("user_username", null)

    // Clear
    fun clearSession(context: Context) {
        // The password hash, phone and user info stay in place, unlike with clearAll.
        getEncryptedPrefs(context).edit().remove("is_logged_in").apply()
    }

    fun clearAll(context: Context) {
        getEncryptedPrefs(context).edit().clear().apply()
    }

    fun clearSecretPassword(context: Context) {
        getEncryptedPrefs(context).edit().remove("secret_password_hash").apply()
    }
}
