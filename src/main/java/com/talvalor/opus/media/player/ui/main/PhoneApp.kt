/*
 * Names two phone apps, VPN and REMOTE, with no behaviour.
 */
package com.talvalor.opus.media.player.ui.main

enum class PhoneApp { VPN, REMOTE }
