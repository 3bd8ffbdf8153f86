package io.anyline2.viewplugin.ar.uiFeedback

/** Names the UI feedback element that a user tapped: its configured id and its text. */
data class UIFeedbackOverlayViewElementEventContent(val elementId: String, val text: String)
