package app.cybetra.ui

/**
 * Returns null for every item and never reads its argument.
 */
object SearchPlainItemsNoKey : (Any?) -> Void? {

  override fun invoke(it: Any?): Void?{
    return null
  }

}
