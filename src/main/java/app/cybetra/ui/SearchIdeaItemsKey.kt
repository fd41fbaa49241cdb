package app.cybetra.ui

class SearchIdeaItemsKey(
private val key:(Any?)->Any?,
private val items:List<Any?>
): (Int)->Any? {

  /**
   * Maps a list index to key(items[index]); an out-of-range index throws.
   */
  override fun invoke(index:Int):Any?{
    return key(items[index])
  }

}
