package com.cyridor.app.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.use

/**
 * AES-256-CTR encryption with an HMAC-SHA256 integrity tag.
 *
 * Layout: [salt:16][cipherIV:16][ciphertext...][hmac:32]
 *
 * - 512-bit PBKDF2 output: first 256 bits = cipher key, last 256 bits = HMAC key
 * - AES/CTR/NoPadding: stream cipher mode, no block alignment needed → true streaming
 * - HMAC-SHA-256 computed over the IV || ciphertext, verified before decryption
 */
object CryptoHelper {

    private const val CIPHER_ALGORITHM = "AES/CTR/NoPadding"
    private const val KEY_ALGORITHM = "AES"
    private const val MAC_ALGORITHM = "HmacSHA256"
    private const val KEY_DERIVATION = "PBKDF2WithHmacSHA256"
    private const val KEY_LENGTH = 256
    private const val ITERATIONS = 100_000
    private const val SALT_LENGTH = 16
    private const val IV_LENGTH = 16
    private const val HMAC_LENGTH = 32
    private const val BUFFER_SIZE = 64 * 1024 // 64 KB read chunks

    data class CryptoResult(
        val success: Boolean,
        val file: File? = null,
        val error: String? = null
    )

    /**
     * Encrypts a file using the given secret hash.
     *
     * File layout:
     * [salt:16][cipherIV:16][ciphertext ...][hmac:32]
     *
     * salt — random bytes used only as the input for PBKDF2 key derivation.
     * cipherIV — random IV used for AES/CTR.
     *
     * @param inputFile The plain-text file to encrypt.
     * @param secretHash The user's secret used to derive the key.
     * @param outputDir The directory where the encrypted file will be saved.
     * @param onProgress Optional callback with progress 0–100.
     * @return CryptoResult with the encrypted file or error.
     */
    fun encryptFile(
        inputFile: File,
        secretHash: String,
        outputDir: File,
        onProgress: ((Int) -> Unit)? = null
    ): CryptoResult {
        return try {
            // The ".tp" suffix is what decryptFile strips to restore the name. An existing file of
            // that name is overwritten.
            val encryptedFile = File(outputDir, inputFile.name + ".tp")
            val fileSize = inputFile.length()
            val random = SecureRandom()

            // The salt goes to PBKDF2 only — it is NOT given to the cipher.
            val salt = ByteArray(SALT_LENGTH).also { random.nextBytes(it) }
            // cipherIV is the actual AES/CTR IV — 16 random bytes.
            val cipherIV = ByteArray(IV_LENGTH).also { random.nextBytes(it) }

            // The salt is new for every file, so the same secret gives different keys per file.
            val (keySpec, macKeySpec) = deriveKeys(secretHash, salt)

            val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(cipherIV))

            // Single HMAC instance over the cipher IV followed by the ciphertext.
            val mac = Mac.getInstance(MAC_ALGORITHM)
            mac.init(macKeySpec)
            // The IV goes into the MAC before any ciphertext. decryptFile feeds it in the same
            // order, otherwise the tags never match.
            mac.update(cipherIV)

            FileOutputStream(encryptedFile).use { fos ->
                // Write the salt and the cipher IV to disk.
                fos.write(salt)
                fos.write(cipherIV)

                val buffer = ByteArray(BUFFER_SIZE)
                var bytesRead: Int
                var totalBytesRead = 0L

                FileInputStream(inputFile).use { fis ->
                    while (fis.read(buffer).also { bytesRead = it } != -1) {
                        val encrypted = cipher.update(buffer, 0, bytesRead)
                        if (encrypted != null) {
                            fos.write(encrypted)
                            // The MAC takes the ciphertext exactly as written, so the tag covers
                            // the bytes on disk.
                            mac.update(encrypted)
                        }
                        totalBytesRead += bytesRead
                        // An empty input skips progress to avoid dividing by zero. It still yields
                        // a 64-byte file.
                        if (fileSize > 0) {
                            // The multiplication is done in Long, so it stays in range for large
                            // files, e.g. 32,768 of 65,536 bytes gives 50.
                            onProgress?.invoke(((totalBytesRead * 100) / fileSize).toInt())
                        }
                    }
                }

                // Finalise cipher — flushes any remaining bytes.
                val final = cipher.doFinal()
                if (final != null && final.isNotEmpty()) {
                    fos.write(final)
                    mac.update(final)
                }

                // Append HMAC-SHA256([cipherIV][ciphertext]).
                fos.write(mac.doFinal())
            }

            CryptoResult(success = true, file = encryptedFile)
        } catch (e: Exception) {
            // Any Exception becomes a failed result, so callers check success rather than catch.
            CryptoResult(
                success = false,
                error = "Encryption failed: ${e.message}"
            )
        }
    }

    /**
     * Decrypts a file that was encrypted by encryptFile().
     *
     * Layout: [salt:16][cipherIV:16][ciphertext ...][hmac:32]
     *
     * salt is the input for PBKDF2 key derivation.
     * cipherIV is the raw AES/CTR IV read from the next 16 bytes.
     *
     * HMAC is verified over [cipherIV][ciphertext] before any decryption begins.
     *
     * @param inputFile The encrypted file.
     * @param secretHash The user's secret hash used to derive the key.
     * @param outputDir The directory where the decrypted file will be saved.
     * @param onProgress Optional callback with progress 0–100.
     * @return CryptoResult with the decrypted file or error.
     */
    fun decryptFile(
        inputFile: File,
        secretHash: String,
        outputDir: File,
        onProgress: ((Int) -> Unit)? = null
    ): CryptoResult {
        return try {
            // "a.jpg.tp" becomes "a.jpg"; any other name gets ".dec" appended so it cannot collide
            // with the input.
            val baseName = if (inputFile.name.endsWith(".tp")) {
                inputFile.name.removeSuffix(".tp")
            } else {
                inputFile.name + ".dec"
            }
            val decryptedFile = File(outputDir, baseName)

            val fileSize = inputFile.length()
            // 16-byte salt, 16-byte IV and 32-byte tag make 64 bytes; exactly 64 means empty
            // ciphertext, which still verifies and decrypts to an empty file.
            if (fileSize < IV_LENGTH * 2 + HMAC_LENGTH) {
                return CryptoResult(success = false, error = "File too small to be valid")
            }

            // ciphertextEnd is the file offset where the HMAC tag begins.
            val ciphertextEnd = fileSize - HMAC_LENGTH

            FileInputStream(inputFile).use { fis ->
                val salt = ByteArray(SALT_LENGTH) // PBKDF2 salt only — not fed to cipher
                val cipherIV = ByteArray(IV_LENGTH) // actual AES/CTR IV
                fis.read(salt)
                fis.read(cipherIV)

                // Derive the HMAC key from the salt with PBKDF2.
                val (_, macKeySpec) = deriveKeys(secretHash, salt)

                // Verify integrity: HMAC-SHA256 over [cipherIV][ciphertext].
                val mac = Mac.getInstance(MAC_ALGORITHM)
                mac.init(macKeySpec)
                mac.update(cipherIV)

                // Salt and IV are 16 bytes each, so a 1,000-byte file holds 1,000 - 32 - 32 = 936
                // ciphertext bytes.
                val ciphertextLength = ciphertextEnd - IV_LENGTH * 2
                val buf = ByteArray(BUFFER_SIZE)
                var processed = 0L

                // Stream through ciphertext only, updating HMAC along the way.
                while (processed < ciphertextLength) {
                    // Capping each read at the remaining ciphertext keeps the trailing tag out of
                    // the MAC input.
                    val toRead = minOf(BUFFER_SIZE.toLong(), ciphertextLength - processed).toInt()
                    val n = fis.read(buf, 0, toRead)
                    if (n == -1) break
                    mac.update(buf, 0, n)
                    processed += n
                    if (ciphertextLength > 0) {
                        // The verification pass reports 0–50 and the decryption pass 50–100, so
                        // the caller sees one continuous range.
                        onProgress?.invoke(((processed * 50) / ciphertextLength).toInt())
                    }
                }

                // Read the stored HMAC tag and compare it with the computed one.
                val fileHmac = ByteArray(HMAC_LENGTH)
                // After the loop the stream sits at the tag, the last 32 bytes.
                fis.read(fileHmac)
                val computedHmac = mac.doFinal()

                // On mismatch this returns before the output file is opened, so nothing is
                // written. A wrong secret and altered data give the same message.
                if (!computedHmac.contentEquals(fileHmac)) {
                    return CryptoResult(
                        success = false,
                        error = "Decryption failed: incorrect password or corrupted file"
                    )
                }
            }

            // HMAC verified — proceed with actual decryption using a freshly opened stream.
            FileInputStream(inputFile).use { fis ->
                val salt = ByteArray(SALT_LENGTH)
                val cipherIV = ByteArray(IV_LENGTH)
                fis.read(salt)
                fis.read(cipherIV)

                // Keys are derived a second time here, so each decryption runs PBKDF2 twice at
                // 100,000 iterations each.
                val (keySpec, _) = deriveKeys(secretHash, salt)
                val cipher = Cipher.getInstance(CIPHER_ALGORITHM)
                cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(cipherIV))

                val ciphertextLength = ciphertextEnd - IV_LENGTH * 2

                FileOutputStream(decryptedFile).use { fos ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    var remaining = ciphertextLength
                    var totalProcessed = 0L

                    while (remaining > 0) {
                        val toRead = minOf(BUFFER_SIZE.toLong(), remaining).toInt()
                        val bytesRead = fis.read(buffer, 0, toRead)
                        if (bytesRead == -1) break

                        val decrypted = cipher.update(buffer, 0, bytesRead)
                        if (decrypted != null) fos.write(decrypted)

                        remaining -= bytesRead
                        totalProcessed += bytesRead
                        if (ciphertextLength > 0) {
                            onProgress?.invoke(50 + ((totalProcessed * 50) / ciphertextLength).toInt())
                        }
                    }

                    // Flush any remaining bytes from the cipher.
                    val final = cipher.doFinal()
                    if (final != null && final.isNotEmpty()) fos.write(final)
                }
            }

            // Reports completion explicitly, since an empty ciphertext never enters either
            // progress loop.
            onProgress?.invoke(100)
            CryptoResult(success = true, file = decryptedFile)
        } catch (e: Exception) {
            CryptoResult(
                success = false,
                error = "Decryption failed: ${e.message}"
            )
        }
    }

    /**
     * Derives a 512-bit key from the secret hash and salt using PBKDF2.
     *
     * The first 256 bits become the AES-256 cipher key (KEY_ALGORITHM "AES").
     * The last 256 bits become the HMAC-SHA256 key (MAC_ALGORITHM "HmacSHA256").
     */
    private fun deriveKeys(passphrase: String, salt: ByteArray): Pair<SecretKeySpec, SecretKeySpec> {
        val factory = SecretKeyFactory.getInstance(KEY_DERIVATION)
        // Derive 512 bits (64 bytes) so one PBKDF2 call yields both keys.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, ITERATIONS, KEY_LENGTH * 2)
        val key = factory.generateSecret(spec)
        val raw = key.encoded

        // First 256 bits as the AES cipher key.
        val cipherKey = SecretKeySpec(raw.copyOfRange(0, HMAC_LENGTH), KEY_ALGORITHM)
        // Last 256 bits as the HMAC-SHA256 key.
        val macKey = SecretKeySpec(raw.copyOfRange(HMAC_LENGTH, HMAC_LENGTH * 2), MAC_ALGORITHM)

        return Pair(cipherKey, macKey)
    }
}
