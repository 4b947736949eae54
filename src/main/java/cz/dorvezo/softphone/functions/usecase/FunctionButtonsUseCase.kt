/*
 * Builds the display data for one native function button. Each label and tooltip request is turned
 * into a string by the locale service, and each icon request becomes an image descriptor through
 * the asset resolver. The press and long-press interactions are wrapped as click callbacks.
 */
package cz.dorvezo.softphone.functions.usecase

import cz.dorvezo.data.AssetRequest
import cz.dorvezo.data.AssetRequestResolverService
import cz.dorvezo.data.ImageAssetDescriptor
import cz.dorvezo.libsoftphone.data.TranslationRequest
import cz.dorvezo.libsoftphone.support.service.LocaleService
import cz.dorvezo.softphone.functions.data.FunctionsButtonInfo
import cz.dorvezo.softphone.functions.data.FunctionsButtonState
import cz.dorvezo.softphone.functions.data.NativeFunctionsButton

class FunctionButtonsUseCase(
    private val localeService: LocaleService,
    private val assetRequestResolverService: AssetRequestResolverService,
) {
    /**
     * All requests are resolved once, when this is called, not when the button is drawn. Labels
     * cover only the Normal and Active states, while icons cover five states; the style's hover
     * icon fills the Hovered state.
     */
    fun getButtonInfo(button: NativeFunctionsButton): FunctionsButtonInfo = FunctionsButtonInfo(
        labels = mapOf(
            FunctionsButtonState.Normal to button.style.labels.normal.toLocalizedString(),
            FunctionsButtonState.Active to button.style.labels.active.toLocalizedString(),
        ),
        icons = mapOf(
            FunctionsButtonState.Normal to button.style.icons.normal.toImageAsset(),
            FunctionsButtonState.Active to button.style.icons.active.toImageAsset(),
            FunctionsButtonState.Pressed to button.style.icons.pressed.toImageAsset(),
            FunctionsButtonState.Hovered to button.style.icons.hover.toImageAsset(),
            FunctionsButtonState.Disabled to button.style.icons.disabled.toImageAsset(),
        ),
        tooltip = button.style.tooltip.toLocalizedString(),
        onClick = button.interactions.press?.let { onPress ->
            FunctionsButtonInfo.OnClick {
                // The closed check runs at click time, so an interaction closed after this info
                // was built is skipped rather than invoked. When the button has no press
                // interaction, onClick stays null.
                if (!onPress.isClosed) onPress.invoke()
            }
        },
        onLongClick = button.interactions.longPress?.let { onLongPress ->
            FunctionsButtonInfo.OnClick {
                // The long press reuses the OnClick type and follows the same rules: it is null
                // without a longPress interaction and skipped once that interaction is closed.
                if (!onLongPress.isClosed) onLongPress.invoke()
            }
        },
    )

    private fun TranslationRequest.toLocalizedString(): String = localeService.resolveTranslationRequest(this)

    private fun AssetRequest.toImageAsset(): ImageAssetDescriptor = assetRequestResolverService.resolveImageAssetRequest(this)
}
