/*
 * Holds the parts of an activity's action-mode handling: an adapter pairing a client's callback
 * with its context and per-menu wrappers, a delegating Menu, and the window's mode view, popup and
 * fade state. It also has a listener that tears that state down when the fade ends. The listener
 * reaches the state through its owner's second field, so that field must hold an ActivityDelegate.
 */
package unnamed

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.ArrayMap
import android.view.ActionMode
import android.view.Menu
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.Window
import android.widget.PopupWindow

typealias SupportActionMode = ActionMode
typealias ArrayMapCompat = ArrayMap<Any?, Any?>
typealias MenuModel = Menu

/** Hands a client's ActionMode.Callback framework modes, and one wrapper per menu. */
class ActionModeCallbackAdapter(@JvmField val context: Context, @JvmField val callback: ActionMode.Callback) {
    @JvmField
    val menus: ArrayMapCompat = ArrayMapCompat()

    /**
     * The mode passes through unchanged; a null mode throws NullPointerException.
     */
    fun wrapMode(mode: SupportActionMode?): ActionMode = mode!!
}

/** A Menu that delegates to menu. */
class MenuWrapper(@JvmField val context: Context, @JvmField val menu: Menu) : Menu by menu

/** An activity's action mode state. */
class ActivityDelegate(@JvmField val window: Window, @JvmField val subDecor: View) {
    @JvmField
    var actionModePopup: PopupWindow? = null

    @JvmField
    var showActionModePopup: Runnable? = null

    @JvmField
    var actionModeView: View? = null

    @JvmField
    var fadeAnimation: ViewPropertyAnimator? = null

    @JvmField
    var actionMode: ActionMode? = null

    /** Tells the window's callback, the activity. */
    fun onActionModeFinished() {
        // With no window callback set nothing is told; actionMode may itself be null.
        window.callback?.onActionModeFinished(actionMode)
    }
}

object ViewHelpers {
    /**
     * A null view throws NullPointerException instead of returning an animator.
     */
    @JvmStatic
    fun animate(view: View?): ViewPropertyAnimator = view!!.animate()
}

/** At the end of the fade the action mode view is gone, the popup dismissed and the fade cleared. */
class DelegateListener(@JvmField val kind: Int, @JvmField val owner: PluginHandler) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Throws ClassCastException when the owner's second is not an ActivityDelegate.
        val delegate = owner.second as ActivityDelegate
        delegate.actionModeView?.visibility = View.GONE
        delegate.actionModePopup?.dismiss()
        // view.animate() hands back the same ViewPropertyAnimator each time, so the listener is
        // detached here and later animations of that view no longer reach it.
        delegate.fadeAnimation?.setListener(null)
        delegate.fadeAnimation = null
    }
}
