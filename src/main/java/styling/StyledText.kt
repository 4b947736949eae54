package styling

import android.content.Context
import android.content.res.TypedArray

/**
 * Text attributes of the app's views, read with their styling kept.
 */
object StyledText {
    @JvmStatic
    fun getText(context: Context, typedArray: TypedArray, index: Int): CharSequence? = typedArray.getText(index)
}
