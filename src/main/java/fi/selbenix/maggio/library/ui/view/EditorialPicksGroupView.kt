/*
 * Shows a titled group of editorial picks as a grid of inflated cards, each loading its image and
 * reporting taps through clickItemListener. The title and grid views are looked up in
 * onFinishInflate, so setEditorialPickGroup only fills them after that has run. The column count
 * comes from the view's width and is recomputed on every measure, because the width known when the
 * group is set may still be 0 before the first layout.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.support.v7.widget.GridLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import fi.selbenix.maggio.library.R
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import fi.selbenix.maggio.library.editorialpicks.EditorialPicksGroup
import fi.selbenix.maggio.library.ui.loadImageWithPlaceholders
import fi.selbenix.richiekit.Helpers
import kotlin.math.ceil
import kotlin.math.max

internal class EditorialPicksGroupView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

  private var titleView: TextView? = null
  private var gridLayout: GridLayout? = null

  var clickItemListener : ((EditorialPick) -> Unit)? = null

  override fun onFinishInflate() {
    super.onFinishInflate()
    titleView = findViewById(R.id.m_group_separator_text)
    gridLayout = findViewById(R.id.m_editorial_picks_group_grid)
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Uses the width actually offered and the current child count, correcting the grid shape that
    // setEditorialPickGroup set earlier.
    calculateColumnsAndRows(MeasureSpec.getSize(widthMeasureSpec), gridLayout?.childCount ?: 0)
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  fun setEditorialPickGroup(editorialPicksGroup: EditorialPicksGroup) {
    titleView?.text = editorialPicksGroup.title
    gridLayout?.removeAllViews()
    // Before the first measure measuredWidth is 0, which gives MIN_COLUMNS; the next onMeasure
    // corrects it.
    calculateColumnsAndRows(measuredWidth, editorialPicksGroup.items.size)

    val inflater = LayoutInflater.from(context)

    editorialPicksGroup.items.forEachIndexed { index, editorialPick ->
      val view = inflater.inflate(R.layout.m_editorial_pick, gridLayout, false)
      val textView : TextView = view.findViewById(R.id.m_name)!!
      val imageView : ImageView = view.findViewById(R.id.m_image)!!
      textView.text = editorialPick.headline
      loadImageWithPlaceholders(editorialPick.imageUrl, imageView)
      view.setOnClickListener {
        // The listener is read at click time, so it can be assigned after the cards are built.
        clickItemListener?.invoke(editorialPick)
      }
      gridLayout?.addView(view, index)
    }
  }

  // One column per started 320 dp of width, but never fewer than MIN_COLUMNS
  private fun calculateColumnsAndRows(width: Int, itemCount: Int) {
    // For 1000 dp, 1000 / 320 rounds up to 4 columns, and 7 items then need 2 rows; no items give
    // 0 rows.
    val columnCount = max(MIN_COLUMNS, ceil(Helpers.convertPixelsToDp(context, width.toFloat()) / 320).toInt())
    val rowCount = ceil(itemCount.toFloat() / columnCount).toInt()
    gridLayout?.columnCount = columnCount
    gridLayout?.rowCount = rowCount
  }

  companion object {
    private const val MIN_COLUMNS = 2
  }
}
