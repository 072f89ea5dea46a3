/*
 * Reads the app's settings from manifest meta-data whose keys all start with "shortwave.", failing
 * at once when a required one is missing.
 */
package shortwave.android.base

import android.content.Context
import android.content.pm.PackageManager

import io.ktor.http.Url

/**
 * The app's settings, read from the application's meta-data in the manifest.
 */
data class Config(
    val frontendUrl: Url,
    val baseApiUrl: Url,
    val firebaseAuthEmulatorUrl: Url?,
    val firebaseApiKey: String,
    val serverGoogleClientId: String,
    val clientName: String,
    val buildProtocolVersion: Int,
) {
    companion object {
        private const val PREFIX = "shortwave."

        fun loadFromManifest(context: Context): Config {
            val metaData = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            // metaData is null when the manifest declares none; then every optional value is null
            // and every required one throws.
            fun optional(name: String): String? = metaData?.getString(PREFIX + name)
            // requireNotNull throws IllegalArgumentException naming the full key, e.g. "Missing
            // manifest meta-data shortwave.frontend_url".
            fun required(name: String): String =
                requireNotNull(optional(name)) { "Missing manifest meta-data $PREFIX$name" }

            // Each URL string is parsed into a Ktor Url; buildProtocolVersion comes from getInt,
            // which yields 0 when the key is absent.
            return Config(
                frontendUrl = Url(required("frontend_url")),
                baseApiUrl = Url(required("base_api_url")),
                firebaseAuthEmulatorUrl = optional("firebase_auth_emulator_url")?.let { Url(it) },
                firebaseApiKey = required("firebase_api_key"),
                serverGoogleClientId = required("server_google_client_id"),
                clientName = required("client_name"),
                buildProtocolVersion = metaData.getInt(PREFIX + "build_protocol_version"),
            )
        }
    }
}
