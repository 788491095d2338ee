/*
 * Signs and checks update manifests with Ed25519. sign turns a VersionManifest into JSON and signs
 * those exact bytes. read checks the signature over the stored string before it parses it and
 * validates its fields. sha256 hashes a downloaded file so it can be compared with the manifest's
 * digest.
 */
package alvivik.shared.update

import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object UpdateSigning {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Accepts only a single file name under descargas/ ending in .zip, so "descargas/app-1.2.zip"
     * passes while "descargas/../x.zip" fails because '/' is excluded.
     */
    private val validUrl = Regex("^descargas/[A-Za-z0-9._-]{1,120}\\.zip$")

    fun generateKeys(): Pair<String, String> {
        val kp = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val enc = Base64.getEncoder()
        // Returns the public key first, then the private key, as Base64 of their X.509 and PKCS#8
        // encodings, which read and sign decode.
        return enc.encodeToString(kp.public.encoded) to enc.encodeToString(kp.private.encoded)
    }

    fun sign(manifest: VersionManifest, privateKey: String): SignedVersion {
        val payload = json.encodeToString(VersionManifest.serializer(), manifest)
        val privateEncoded = Base64.getDecoder().decode(privateKey.trim())
        val key = KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(privateEncoded))
        val signer = Signature.getInstance("Ed25519").apply { initSign(key); update(payload.toByteArray()) }
        // The signed JSON is kept word for word as the manifest, so the checker hashes the same
        // bytes without serializing again.
        return SignedVersion(payload, Base64.getEncoder().encodeToString(signer.sign()))
    }

    /** Devuelve el manifiesto sólo si la firma corresponde a la clave pública y sus campos son válidos. */
    fun read(body: String, publicKey: String): VersionManifest? = runCatching {
        // Bad JSON, Base64, keys or signatures throw here, and runCatching turns them into null.
        val signed = json.decodeFromString<SignedVersion>(body)
        val encoded = Base64.getDecoder().decode(publicKey.trim())
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(encoded))
        val valid = Signature.getInstance("Ed25519").run {
            initVerify(key); update(signed.manifest.toByteArray()); verify(Base64.getDecoder().decode(signed.signature))
        }
        if (!valid) return null
        json.decodeFromString<VersionManifest>(signed.manifest).takeIf {
            it.build > 0 && it.size > 0 && it.sha256.matches(Regex("^[0-9a-f]{64}$")) && it.url.matches(validUrl)
        }
    }.getOrNull()

    /**
     * Returns false for a null manifest or a non-positive installed build: installed 5 with
     * manifest 6 gives true, installed 0 gives false.
     */
    fun isNewer(installedBuild: Int, m: VersionManifest?): Boolean = m != null && installedBuild > 0 && m.build > installedBuild

    fun sha256(file: File): String {
        val hash = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = input.read(buf); if (n < 0) break; hash.update(buf, 0, n) }
        }
        // Gives lowercase hex, two digits per byte, 64 characters that match the digest pattern
        // read accepts.
        return hash.digest().joinToString("") { "%02x".format(it) }
    }
}
