/*
 * Holds one special offer decoded from JSON by kotlinx.serialization, with snake_case keys mapped
 * to properties and nested header, TV, description, package and banner objects. Through
 * StableIdentifiable it exposes a random per-instance identifier and a stable one taken from key.
 */
package com.talvalor.opus.media.player.models

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Every property defaults to null, so keys missing from the JSON still decode.
 */
@Serializable
data class SpecialOffer(
    val key: String? = null,
    val locale: String? = null,
    val logo: String? = null,
    @SerialName("offer_title") val offerTitle: String? = null,
    @SerialName("button_and_dot_color") val buttonAndDotColor: String? = null,
    @SerialName("border_and_badge_color") val borderAndBadgeColor: String? = null,
    @SerialName("package_row_background") val packageRowBackground: String? = null,
    val header: SpecialOfferHeader? = null,
    val image: String? = null,
    val tv: SpecialOfferTV? = null,
    val descriptions: List<SpecialOfferDescription>? = null,
    @SerialName("package_to_compare") val packageToCompare: SpecialOfferPackage? = null,
    @SerialName("package") val offerPackage: SpecialOfferPackage? = null,
    @SerialName("package_text") val packageText: String? = null,
    @SerialName("package_text_badge") val packageTextBadge: String? = null,
    @SerialName("purchase_button_text") val purchaseButtonText: String? = null,
    val banners: SpecialOfferBanners? = null
) : StableIdentifiable {
    /**
     * Declared in the body, so data-class equals ignores it and copy() draws a new UUID.
     */
    @Transient
    override val generatedIdentifier: String = UUID.randomUUID().toString()
    /**
     * Null whenever key is absent.
     */
    override val stableIdentifier: String? get() = key
}
