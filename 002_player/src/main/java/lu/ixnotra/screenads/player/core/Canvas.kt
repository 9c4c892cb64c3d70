/*
 * Two top-level constants fix the width and height of the design frame; height exceeds width, so
 * it is portrait.
 */
package lu.ixnotra.screenads.player.core

// ---------------------------------------------------------------------------
//  Design reference frame: 1080 x 1920 px.
// ---------------------------------------------------------------------------

const val CANVAS_W: Int = 1080
const val CANVAS_H: Int = 1920
