package lu.ixnotra.screenads.device

import kotlinx.serialization.json.Json

/**
 * JSON of the player's API: unknown keys are ignored, defaults are sent (version, type…), and
 * null fields are left out.
 */
internal val protocolJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}
