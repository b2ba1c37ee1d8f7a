/*
 * Keeps an AES-256 GCM key in the Android Keystore and uses it for two jobs. It wraps a random
 * 32-byte download key stored in atom_vault.key, and it encrypts and decrypts session blobs. Both
 * kinds of envelope are a 4-byte magic, a 12-byte IV, then ciphertext with a 16-byte tag. The
 * Keystore key may be created only while no protected file exists, so a lost key shows up as an
 * error rather than being silently replaced. The public methods are synchronized on this object.
 */
package app.download

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object KeyVault {
    private const val keyAlias = "relaxation.atom.vault.v1"
    /**
     * Each envelope type uses its own associated data, so a blob made by one path fails GCM
     * authentication on the other.
     */
    private val sessionAad = "relaxation.telegram.session.v1".toByteArray(Charsets.UTF_8)
    private val deviceAad = "relaxation.atom.device.v1".toByteArray(Charsets.UTF_8)

    /**
     * Returns (creating if needed) the non-exportable device vault key.
     * A new key is created only when no protected files exist yet and an
     * existing key is not required; otherwise a missing key is an error.
     */
    fun obtainVaultKey(context: Context, requireExisting: Boolean): SecretKey {
        // An AndroidKeyStore instance must be loaded before it can be queried.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val dir = context.noBackupFilesDir
        // For each file, the base name and its .bak and .new variants all count, covering
        // AtomicFile backup and pending copies.
        val hasProtectedMaterial = listOf("atom_vault.key", "telegram_session.enc").any { name ->
            val file = File(dir, name)
            file.exists() || File(file.path + ".bak").exists() || File(file.path + ".new").exists()
        }
        // When data already exists, a missing alias throws IllegalStateException instead of
        // creating a new key that could not decrypt that data.
        if (hasProtectedMaterial || requireExisting) {
            check(keyStore.containsAlias(keyAlias)) {
                "This device's protected storage key is unavailable."
            }
        }
        if (keyStore.containsAlias(keyAlias)) {
            return (keyStore.getKey(keyAlias, null) as SecretKey)
        }

        // The key is generated inside the Keystore and is never exported. Keystore requires
        // randomized encryption by default, so encrypting callers take the IV from cipher.iv.
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        )
        keyGenerator.init(KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build())
        return keyGenerator.generateKey()
    }

    /**
     * Returns this install's download key, unwrapping it from atom_vault.key
     * or, if that file does not exist yet, generating and storing a new one.
     */
    @Synchronized fun getVaultKeyString(context: Context): String {
        val keyFile = AtomicFile(File(context.noBackupFilesDir, "atom_vault.key"))
        // A leftover .bak file from an interrupted write also counts as an existing key file.
        val hasExistingKeyFile = keyFile.baseFile.exists() ||
            File(keyFile.baseFile.path + ".bak").exists()
        val key = obtainVaultKey(context, hasExistingKeyFile)

        if (hasExistingKeyFile) {
            val envelope = keyFile.readFully()
            // The expected size of 64 bytes is 4 magic + 12 IV + 32 key bytes + 16 tag.
            check(envelope.size == 64 &&
                envelope.copyOfRange(0, 4).contentEquals("AK01".toByteArray(Charsets.UTF_8))) {
                "This device's download key is damaged."
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, envelope.copyOfRange(4, 16)))
                updateAAD(deviceAad)
            }
            // doFinal checks the tag and the associated data, so tampering makes it throw.
            val keyBytes = cipher.doFinal(envelope.copyOfRange(16, envelope.size))
            // The finally block zeroes the decrypted bytes even when the length check fails. The
            // returned Base64 string is a separate copy.
            return try {
                check(keyBytes.size == 32)
                Base64.encodeToString(keyBytes, Base64.NO_WRAP)
            } finally {
                keyBytes.fill(0)
            }
        }

        // This is the first-run path: draw 32 random bytes, wrap them, and store the result
        // atomically.
        val generated = ByteArray(32)
        val secureRandom = SecureRandom()
        try {
            secureRandom.nextBytes(generated)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(deviceAad)
            // This produces the same layout the read path expects: 4 + 12 + 48 = 64 bytes.
            val envelope = "AK01".toByteArray(Charsets.UTF_8) + cipher.iv +
                cipher.doFinal(generated)
            val output = keyFile.startWrite()
            try {
                output.write(envelope)
                keyFile.finishWrite(output)
            } catch (t: Throwable) {
                // failWrite discards the partial file, so the next call still sees no key file and
                // can retry.
                keyFile.failWrite(output)
                throw t
            }
            return Base64.encodeToString(generated, Base64.NO_WRAP)
        } finally {
            generated.fill(0)
        }
    }

    @Synchronized fun decryptSessionBlob(context: Context, blob: ByteArray): ByteArray {
        // The smallest blob is 16 header + 16 tag + 1 payload byte = 33. The largest is 65,568 -
        // 32 = 65,536 payload bytes.
        check(blob.size in 33..65_568)
        check(blob.copyOfRange(0, 4).contentEquals("AS01".toByteArray(Charsets.US_ASCII)))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            obtainVaultKey(context, requireExisting = true),
            GCMParameterSpec(128, blob.copyOfRange(4, 16)),
        )
        cipher.updateAAD(sessionAad)
        return cipher.doFinal(blob.copyOfRange(16, blob.size))
    }

    @Synchronized fun encryptSessionBlob(context: Context, plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Even without requireExisting, obtainVaultKey still refuses to create a key once
        // protected files exist.
        cipher.init(Cipher.ENCRYPT_MODE, obtainVaultKey(context, requireExisting = false))
        cipher.updateAAD(sessionAad)
        return "AS01".toByteArray(Charsets.US_ASCII) + cipher.iv + cipher.doFinal(plain)
    }
}
