// Left out of the build (see README, "Left out of the build"): pieces of the main shell from
// another version of the program. They call members and string keys that exist nowhere in this
// one (PlayerControlsHook, captureFrame, openSettingsWindow, "limit.title", c.store, c.platform,
// GhostButton, ...); the shell in src/main/java/.../ui/main/MainShell.kt uses its own
// FreeLimitDialog, GetOnPhoneDialog and on-demand host wiring instead.

// From MainShell.4.kt: the on-demand host's effect in that other version.
    DisposableEffect(viewModel) {
        // The effect registers each view-model method reference in its event slot. It is keyed on
        // viewModel, so a new view-model instance disposes this registration and runs the effect
        // again with the new instance's methods.
        events.onTogglePlayPause = viewModel::handlePlayPause
        events.onToggleFullscreen = toggleFullscreen
        events.onCaptureFrame = viewModel::captureFrame
        events.onSeek = viewModel::seekTo
        events.onSeekRelative = viewModel::seekByAndShow
        events.onActivity = viewModel::bumpActivity
        events.onShowNext = viewModel::openNextPicker
        events.onSkipIntro = viewModel::skipIntro
        events.onSkipOutro = viewModel::skipOutro

        // The hook gathers the picker, back, settings and intro callbacks into one object. The
        // settings and intro lambdas each call the view model first and then the coordinator, so
        // the view-model state is set before the window or focus changes.
        val hook =
            PlayerControlsHook(
                onShowSubtitles = viewModel::openSubtitlePickerManual,
                onShowAudio = viewModel::openAudioPickerManual,
                onShowQuality = viewModel::openQualityPicker,
                onShowSpeed = viewModel::openSpeedPicker,
                onBack = viewModel::handleBack,
                onOpenSettings = {
                    viewModel.openSettings()
                    coordinator.openSettingsWindow(attachToMain = true, mainWindow = owner)
                },
                onOpenIntro = { viewModel.openIntroPicker(); coordinator.requestFocusMain() },
            )
        // controlsEnabled is turned on only here and turned off only in onDispose below. Both
        // happen together with setting or clearing the hook, so the flag and the hook change as a
        // pair.
        events.controlsEnabled = true
        events.controlsHook = hook

        onDispose {
            // The identity check clears the slot only while it still holds this effect's own hook.
            // If a later run has already put in a newer hook, disposing this run leaves that newer
            // registration and its enabled flag alone. The event callbacks set above are not reset
            // here.
            if (events.controlsHook === hook) {
                events.controlsEnabled = false
                events.controlsHook = null
            }
        }
    }


// From MainShell.7.kt: its free-limit and get-on-phone dialogs.

@Composable
fun FreeLimitDialog(onClose: () -> Unit) {
    // The container comes from the composition local. The coroutine scope is tied to this dialog's
    // place in the composition, so work launched in it is cancelled if the dialog leaves the
    // composition.
    val c = LocalContainer.current
    val scope = rememberCoroutineScope()
    // No onDismiss is passed here, unlike the scrim in GetOnPhoneDialog. The button below is the
    // only close path this code sets up.
    DialogScrim {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(OpusColors.surface)
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(Lucide.Lock, null, tint = OpusColors.accent, modifier = Modifier.size(24.dp))
            Text(str("limit.title"), color = OpusColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Text(
                str("limit.body"),
                color = OpusColors.textSecondary,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // RoundedCornerShape(50) takes a percentage, so the corners are half the height
                // and the button becomes a pill shape.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(OpusColors.accent)
                        .pressable {
                            // The store write is launched in the dialog's scope. onClose then runs
                            // right away, without waiting for the write to finish.
                            scope.launch { c.store.setAgreedTerms(true) }
                            onClose()
                        }
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                ) {
                    Text(
                        str("limit.ok"),
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

// ---- Get it on the phone ------------------------------------------------

@Composable
private fun GetOnPhoneDialog(app: PhoneApp, onClose: () -> Unit) {
    // The dialog shows app.url three ways: as a QR image, as visible text, and as a tap-to-copy
    // target.
    val c = LocalContainer.current
    // onDismiss is the same onClose used by the X button, so dismissing the scrim and pressing X
    // close the dialog the same way.
    DialogScrim(onDismiss = onClose) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(OpusColors.surface)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header with close
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the title take up all spare width, which pushes the icon-only
                // close button to the row's end.
                Text(
                    str("home.getOnPhone.cardTitle"),
                    color = OpusColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.weight(1f),
                )
                GhostButton(leadingIcon = Lucide.X, iconOnly = true, onClick = onClose, contentDescription = null)
            }

            // The QR code itself
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(OpusColors.surfaceTranslucent)
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.Center,
            ) {
                // The URL is encoded by c.platform.qrEncode and then turned into an image by
                // QrCode.bitmap. The image is drawn as a fixed 180 dp square, centred in the row.
                Image(
                    bitmap = QrCode.bitmap(c.platform.qrEncode(app.url)),
                    contentDescription = str("media.share.title"),
                    modifier = Modifier.size(180.dp),
                )
            }

            // Instruction lines + a tap-to-copy URL
            Text(str("home.getOnPhone.instructionBefore"), color = OpusColors.textSecondary, fontSize = 13.sp)
            // The whole box is pressable, so a tap anywhere in it copies the same app.url string
            // that the text inside displays.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(OpusColors.surfaceTranslucent)
                    .pressable { c.platform.copyToClipboard(app.url) }
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(str("home.getOnPhone.orType"), color = OpusColors.textSecondary, fontSize = 11.sp)
                // maxLines = 2 limits how much of a long URL is shown. The copy action still
                // copies the full app.url. The monospace font keeps the characters easy to tell
                // apart when typing the URL by hand.
                Text(
                    app.url,
                    color = OpusColors.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 2,
                )
                Text(str("home.getOnPhone.tapToCopy"), color = OpusColors.textSecondary, fontSize = 10.sp)
            }
            // The closing instruction sits below the copy box, so the two instruction texts frame
            // the QR code and the URL.
            Text(str("home.getOnPhone.instructionAfter"), color = OpusColors.textSecondary, fontSize = 13.sp)
        }
    }
}

