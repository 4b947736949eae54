package cz.dorvezo.softphone.chime.controller

/** Binds the meeting's video tiles to views; a tile shows a camera or shared content. */
interface VideoViewBinder {
    enum class TileType { VIDEO, CONTENT }
}
