package lu.ixnotra.screenads.player.render

import android.view.animation.PathInterpolator

/** Courbes d'accélération (points de contrôle cubic-bezier). */
object Curves {
    /** cubic-bezier(.2, .8, .2, 1) */
    val EASE_OUT_SOFT: PathInterpolator = PathInterpolator(.2f, .8f, .2f, 1f)

    /** cubic-bezier(.75, 0, .2, 1) */
    val EASE_IN_OUT_STRONG: PathInterpolator = PathInterpolator(.75f, 0f, .2f, 1f)

    /** ease standard du CSS (par défaut des transitions). */
    val EASE: PathInterpolator = PathInterpolator(.25f, .1f, .25f, 1f)
}
