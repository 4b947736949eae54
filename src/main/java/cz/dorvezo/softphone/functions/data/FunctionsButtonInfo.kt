package cz.dorvezo.softphone.functions.data

import cz.dorvezo.data.ImageAssetDescriptor

/** A function button ready to show: labels and icons per state, tooltip and click actions. */
data class FunctionsButtonInfo(
    val labels: Map<FunctionsButtonState, String>,
    val icons: Map<FunctionsButtonState, ImageAssetDescriptor>,
    val tooltip: String,
    val onClick: OnClick?,
    val onLongClick: OnClick?,
) {
    fun interface OnClick {
        fun onClick()
    }
}
