package cz.dorvezo.data

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

/**
 * A service to resolve [AssetRequest]s into [ImageAssetDescriptor]s.
 */
@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Runtime)
interface AssetRequestResolverService : ApplicationServices.Service {
    /**
     * Chooses between AssetRequest.light and AssetRequest.dark.
     */
    enum class Theming {
        Light, Dark;
    }

    /**
     * Resolve [request] into [ImageAssetDescriptor] with optional [theming].
     *
     * If no theming is provided, [Theming.Light] is used
     */
    fun resolveImageAssetRequest(request: AssetRequest, theming: Theming = Theming.Light): ImageAssetDescriptor

    /**
     * Resolve the color request to an int color.
     */
    fun resolveColorAssetRequest(request: ColorRequest): Int
}
