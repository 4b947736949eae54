/*
 * Extends g_2 so that it draws frames under a shared lock and forwards surface and layout events
 * to registered listeners. Frames passed to f are skipped while the lock is held.
 * showPlaceHolderFrame instead hands a block to h_2.d with scope, and that block waits for the
 * lock. The initialized flag is set by g and cleared by release, which also empties the listener
 * set.
 */
package cz.dorvezo.softphone.chime.data

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet

import java.util.concurrent.locks.ReentrantLock

import m2.f_2

import nj.h_2
import nj.j0_2
import nj.x0_2

import p2.d_2
import p2.g_2

class VideoStreamView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : g_2(context, attrs, defStyle) {
    /**
     * Shared by f and showPlaceHolderFrame, so their calls to super.f do not overlap.
     */
    @Volatile
    private var surfaceLock = ReentrantLock();
    private val scope = j0_2.a(x0_2.c());
    /**
     * mutableSetOf keeps insertion order, so listeners are notified in that order, and a duplicate
     * add returns false.
     */
    private var listeners: MutableSet<SurfaceListener> = mutableSetOf();
    private var initialized = false

    interface SurfaceListener {
        fun onSurfaceAvailable(view: VideoStreamView, surface: SurfaceTexture);
        fun onLayoutChanged(view: VideoStreamView, surface: SurfaceTexture?);
        fun onSurfaceDestroyed(view: VideoStreamView, surface: SurfaceTexture);
    }

    /**
     * The flag is set before delegating, so isInitialized already reads true while super.g runs.
     */
    override fun g(factory: d_2) {
        initialized = true
        super.g(factory)
    }

    fun addListener(listener: SurfaceListener): Boolean {
        return listeners.add(listener)
    }

    override fun f(frame: f_2) {
        // Drop the frame while another one is still being rendered
        if (surfaceLock.isLocked)
            return;
        surfaceLock.lock()
        try {
            super.f(frame)
        } catch (_: Exception) {
        } finally {
            surfaceLock.unlock()
        }
    }

    fun isInitialized() = initialized

    fun removeListener(listener: SurfaceListener): Boolean {
        return listeners.remove(listener)
    }

    fun showPlaceHolderFrame(frame: f_2) {
        // frame.i() runs on the calling thread before the block is handed off, and frame.h() runs
        // inside the block after drawing.
        frame.i()
        h_2.d(scope) {
            // This locks without an isLocked check, so a placeholder waits for an in-flight frame
            // instead of being dropped.
            surfaceLock.lock()
            try {
                try {
                    super.f(frame)
                } catch (_: Exception) {
                }
                // Reached even when super.f threw, because the inner catch absorbs the exception.
                frame.h()
            } finally {
                surfaceLock.unlock()
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        for (listener in listeners) {
            // Passes the current surfaceTexture, which onLayoutChanged accepts as nullable.
            listener.onLayoutChanged(this, surfaceTexture);
        }
    }

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        super.onSurfaceTextureAvailable(surface, width, height)
        // Listeners are notified only after super has handled the new surface.
        for (listener in listeners) {
            listener.onSurfaceAvailable(this, surface);
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Listeners are notified before super handles destruction, and super's result is returned
        // unchanged.
        for (listener in listeners) {
            listener.onSurfaceDestroyed(this, surface);
        }
        return super.onSurfaceTextureDestroyed(surface)
    }

    override fun release() {
        initialized = false;
        // Cleared before super.release, so callbacks triggered by that call reach no listeners.
        listeners.clear();
        super.release()
    }
}
