package app.camera2

//Runnable that just invokes an action
class ActionRunnable(private val action: () -> Any) : Runnable {
    /**
     * The action's result is discarded, and exceptions reach whoever runs this.
     */
    override fun run() {
        action()
    }

}
