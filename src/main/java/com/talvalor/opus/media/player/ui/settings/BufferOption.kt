/*
 * Pairs each buffer choice with the integer value sent to the API.
 */
package com.talvalor.opus.media.player.ui.settings

enum class BufferOption(val apiValue: Int) {
    OFF(0),
    SEC1(1000),
    SEC2(2000),
    SEC3(3000),
    SEC4(4000),
    SEC5(5000),
    SEC6(6000),
    SEC7(7000);

    companion object {
        /**
         * Any value with no matching entry, such as 2500, yields SEC3.
         */
        fun fromApiValue(value: Int): BufferOption =
            entries.firstOrNull { it.apiValue == value } ?: SEC3
    }
}
