/*
 * Returns whatever the bound controller's urlRewriter gives for a string.
 */
package cz.dorvezo.softphone.chime.controller

private class UrlRewriterRef(
    private val receiver: MeetingController,
) : (String) -> String by receiver::urlRewriter
