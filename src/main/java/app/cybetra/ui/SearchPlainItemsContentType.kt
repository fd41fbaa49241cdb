package app.cybetra.ui

class SearchPlainItemsContentType(
private val contentType:(Any?)->Any?,
private val items:List<Any?>
): (Int)->Any? {

  /**
   * Maps an index to contentType(items[index]); an out-of-range index throws.
   */
  override fun invoke(index:Int):Any?{
    return contentType(items[index])
  }

}
