/*
 * Models a serializable channel category whose equality and hashing depend only on the id taken
 * from StableIdentifiable.
 */
package com.talvalor.opus.media.player.models

import com.talvalor.opus.media.player.models.serialization.FlexibleStringSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class Category(
    @SerialName("_id")
    val objectId: String? = null,
    @SerialName("category_id")
    @Serializable(with = FlexibleStringSerializer::class)
    val categoryId: String? = null,
    @SerialName("category_name")
    val categoryName: String? = null,
    val count: Int? = null,
    val visible: Boolean? = null,
    val order: Int? = null,
    val channels: List<Channel>? = null
) : StableIdentifiable {
    /**
     * Not serialized, so every instance, decoded ones included, gets a fresh random UUID.
     */
    @Transient
    override val generatedIdentifier: String = UUID.randomUUID().toString()
    override val id: String get() = super.id
    /**
     * Prefers the _id value, falls back to category_id, and is null when both are null.
     */
    override val stableIdentifier: String?
        get() = objectId ?: categoryId

    /**
     * Categories with the same id are equal even when their names, counts or channels differ.
     */
    override fun equals(other: Any?): Boolean = other is Category && other.id == id

    override fun hashCode(): Int = id.hashCode()
}
