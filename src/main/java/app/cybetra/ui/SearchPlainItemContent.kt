package app.cybetra.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.cybetra.core.Idea

class SearchPlainItemContent(
private val items:List<Any?>,
private val onOpen:(Idea)->Unit,
private val query:MutableState<String>
): @Composable (LazyItemScope,Int)->Unit {

  @Composable
  override fun invoke(
  itemsScope:LazyItemScope,
  itemsI:Int
  ){

    // Throws ClassCastException unless the item at this index is an Idea.
    val idea=items[itemsI] as Idea
    val q=query.value

    // Cards here are never pending and always have a null onRemove.
    IdeaCard(
    idea=idea,
    query=q,
    isPending=false,
    onClick={onOpen(idea)},
    onRemove=null,
    modifier=with(itemsScope){Modifier.animateItem()}
    )

  }

}
