package shortwave.android.base

object Push {
    /**
     * stable is what the notification buttons put in sw_push_action.
     */
    enum class Action(val stable: String) {
        Done("done"),
        Star("star"),
        Delete("delete"),
        Open("open"),
    }

    /**
     * Null for a name that no action has.
     */
    fun getAction(stable: String): Action? = Action.values().firstOrNull { it.stable == stable }

    /**
     * The action name the web app receives.
     */
    fun toWebAppAction(action: Action): String = when (action) {
        Action.Done -> "markDone"
        Action.Star -> "star"
        Action.Delete -> "trash"
        Action.Open -> "open"
    }
}
