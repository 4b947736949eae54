/*
 * Checks that FunctionButtonsUseCase turns a NativeFunctionsButton into resolved button info, with
 * the button built as the native core hands it over. Translation requests become text through the
 * locale service, the five icon requests become assets keyed by their colour request, and the two
 * callbacks become click handlers. The use case gets its locale and asset services from
 * Embryo.getService.
 */
package cz.dorvezo.softphone.functions

import cz.dorvezo.data.AssetRequest
import cz.dorvezo.data.AssetRequestResolverService
import cz.dorvezo.data.ColorRequest.HexColorRequest
import cz.dorvezo.libsoftphone.data.TranslationRequest
import cz.dorvezo.libsoftphone.support.service.LocaleService
import cz.dorvezo.softphone.functions.data.FunctionsButtonState
import cz.dorvezo.softphone.functions.data.NativeFunctionsButton
import cz.dorvezo.softphone.functions.usecase.FunctionButtonsUseCase
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FunctionButtonsUseCaseTest {
    /**
     * Passes the same colour request as both arguments of the AssetRequest, so each icon can be
     * recognised by its hex string alone.
     */
    private fun icon(hex: String) = AssetRequest.ColorAssetRequest(HexColorRequest(hex)).let { AssetRequest(it, it) }

    @Test
    fun nativeButtonComesOutResolved() {
        var presses = 0
        var longPresses = 0
        // Built as the native core builds it; the long press callback is already closed.
        val button = NativeFunctionsButton(
            NativeFunctionsButton.Style(
                NativeFunctionsButton.Labels(TranslationRequest("app_name"), TranslationRequest("Hang up")),
                NativeFunctionsButton.Icons(icon("#FF0000"), icon("#00FF00"), icon("#0000FF"), icon("#FFFF00"), icon("#808080")),
                TranslationRequest("app_name"),
            ),
            NativeFunctionsButton.Interactions(
                NativeFunctionsButton.Callback { presses++ },
                NativeFunctionsButton.Callback { longPresses++ }.apply { isClosed = true },
            ),
        )
        val info = FunctionButtonsUseCase(
            Embryo.getService(LocaleService::class.java),
            Embryo.getService(AssetRequestResolverService::class.java),
        ).getButtonInfo(button)

        // The Normal label comes from the app_name translation and the Active label reads "Hang
        // up". The tooltip reuses the app_name request, so it also gives "Softphone".
        assertEquals(mapOf(FunctionsButtonState.Normal to "Softphone", FunctionsButtonState.Active to "Hang up"), info.labels)
        assertEquals("Softphone", info.tooltip)
        // There must be one icon for each FunctionsButtonState, and they must follow the order of
        // values(), which matches the order of the five Icons arguments. Each model key reads as
        // the colour request's text form, for example HexColorRequest(hexColor=#FF0000).
        assertEquals(
            listOf("#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#808080").map { "HexColorRequest(hexColor=$it)" },
            FunctionsButtonState.values().map { info.icons.getValue(it).model.key },
        )
        // Both handlers are nullable, hence the !!. The long press callback was closed before the
        // use case saw it, so calling onLongClick must not reach its lambda: presses ends at 1 and
        // longPresses stays 0.
        info.onClick!!.onClick()
        info.onLongClick!!.onClick()
        assertEquals(1, presses)
        assertEquals(0, longPresses)
    }
}
