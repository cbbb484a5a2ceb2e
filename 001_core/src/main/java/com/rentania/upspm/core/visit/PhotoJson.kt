package com.rentania.upspm.core.visit

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Kinds in NEW_KINDS are written as OTHER plus "kindExact", so a decoder without that kind falls
 * back to OTHER.
 */
object PhotoJson : JsonTransformingSerializer<Photo>(Photo.generatedSerializer()) {

    /** Kinds written as OTHER, with the real kind carried in "kindExact". */
    private val NEW_KINDS = setOf("UPS_UNIT")

    /**
     * Names from this build's PhotoKind; deserializing accepts only these as the kind.
     */
    private val KNOWN: Set<String> = PhotoKind.entries.map { it.name }.toSet()

    /** Serializing: write OTHER as the kind and keep the exact kind alongside it. */
    override fun transformSerialize(element: JsonElement): JsonElement {
        val obj = element as? JsonObject ?: return element
        val kind = (obj["kind"] as? JsonPrimitive)?.content ?: return element
        if (kind !in NEW_KINDS) return element
        return JsonObject(obj.toMutableMap().apply {
            put("kind", JsonPrimitive("OTHER"))
            put("kindExact", JsonPrimitive(kind))
        })
    }

    /** Deserializing: prefer the exact kind; else the label if known here; else OTHER. */
    override fun transformDeserialize(element: JsonElement): JsonElement {
        val obj = element as? JsonObject ?: return element
        // An exact kind not in this build's enum is ignored, and the label is used instead.
        val exact = (obj["kindExact"] as? JsonPrimitive)?.content?.takeIf { it in KNOWN }
        val label = (obj["kind"] as? JsonPrimitive)?.content
        val chosen = exact
            ?: label?.takeIf { it in KNOWN }
            ?: label?.let { "OTHER" }
        // Nothing to change, so the original element is passed through as is.
        if (chosen == label && !obj.containsKey("kindExact")) return element
        // "kindExact" is always stripped, so it never reaches Photo's generated serializer.
        val map = obj.toMutableMap().apply { remove("kindExact") }
        chosen?.let { map["kind"] = JsonPrimitive(it) }
        return JsonObject(map)
    }
}
