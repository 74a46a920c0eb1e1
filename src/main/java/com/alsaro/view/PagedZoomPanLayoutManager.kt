/*
 * Lays out a RecyclerView's items as a vertical stack of pages that share one zoom scale and are
 * separated by a fixed gap, with panning in both directions, pinch zoom and double-tap zoom.
 * Position is held in immutable PageInfo values: currentInfo is the requested top page, anchor and
 * scale, and committedInfo matches the views actually attached. Scroll callbacks and zoom gestures
 * change currentInfo. layoutPages then clamps it to the content edges, shifts or re-lays the
 * existing children, commits it, fills the viewport with pages and recycles the rest. Zoom changes
 * and jumps drop all views before laying out again, and saved state is rescaled to the new width
 * on restore.
 */
package com.alsaro.view

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.SparseArray
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView
import com.alsaro.Logger
import util.approx
import util.dp

/**
 * Gap in pixels kept between pages and around the content edges, computed on first access.
 */
private val buffer: Int by lazy {
    10f.dp.toInt()
}

class PagedZoomPanLayoutManager: RecyclerView.LayoutManager() {

    /**
     * Only the measured aspect ratio of a page is used later, because scaledHeightOf rescales
     * every page to the shared scaled width.
     */
    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams = RecyclerView.LayoutParams(
        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
    )

    /**
     * Scale 1 makes a page exactly as wide as the view, so 0.95 leaves side margins. zoomedAt
     * clamps only to 0.3–8, so pinching can pass both limits, and layoutPages pulls a too-small
     * scale back up when the whole content fits.
     */
    private var minScale: Float = 0.95F
    private var maxScale: Float = 4F

    /**
     * Matches the attached views, which are taken to belong to consecutive adapter positions
     * starting at committedInfo.index. An anchor.y of -buffer puts the first page one gap below
     * the top.
     */
    private var committedInfo: PageInfo = PageInfo(0, Point(0,-buffer),0,minScale)
    /**
     * Requested position; layoutPages clamps it and copies it into committedInfo, so the two
     * differ only between a request and the next layout.
     */
    private var currentInfo: PageInfo = committedInfo
    /**
     * Indexed by the EDGE_ constants and set by layoutPages when content is pinned to that edge;
     * scrollVerticallyBy reads the top and bottom flags.
     */
    private var edgeFlags: Array<Boolean> = Array(4){ false }

    private var touchListener: RecyclerView.OnItemTouchListener? = null

    private val labelPaint: Paint = Paint()
    private val backgroundPaint: Paint = Paint()

    init {
        labelPaint.color = Color.BLACK
        labelPaint.strokeWidth = 1f.dp
        labelPaint.style = Paint.Style.FILL
        labelPaint.textSize = 20f.dp

        backgroundPaint.color = Color.argb(220,220,220,220)
        backgroundPaint.style = Paint.Style.FILL
    }

    //region Layout

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        val r = recycler ?: return
        val s = state ?: return

        // empty
        if (itemCount == 0){
            detachAndScrapAttachedViews(r)
            return
        }

        // pre-layout
        if (childCount == 0 && s.isPreLayout) return

        layoutPages(r)
    }

    /**
     * Clamps currentInfo to the content, moves its index to the top visible page, then rebuilds
     * the children. Bottom clamping runs before the top clamp, so when all pages are shorter than
     * the viewport, the first page ends at the top.
     */
    private fun layoutPages(recycler: RecyclerView.Recycler) {
        var checkPage = currentInfo

        val minX = -buffer
        // With width 1000, buffer 10 and a scaled width of 950, minX is -10 and maxX is -40, so
        // the page is centered at anchor.x -25 and spans 25 to 975.
        val maxX = scaledPageWidth() + buffer - width
        if (maxX <= minX) {
            checkPage = checkPage.withAnchorX((minX + maxX) / 2)
            edgeFlags[EDGE_LEFT] = true
            edgeFlags[EDGE_RIGHT] = true
        } else {
            val anchorX = checkPage.anchor.x.coerceIn(minX,maxX) // limit x to values that keep the page full
            checkPage = checkPage.withAnchorX(anchorX)
            edgeFlags[EDGE_LEFT] = checkPage.anchor.x == minX
            edgeFlags[EDGE_RIGHT] = checkPage.anchor.x == maxX
        }

        // skip pages that are scrolled out above the viewport
        while (checkPage.anchor.y >= scaledHeightAt(recycler, checkPage.index) + buffer) {
            if (checkPage.index == itemCount - 1) {
                // Past the last page, the anchor is set so the gap below the last page ends at the
                // viewport bottom.
                checkPage = checkPage.withAnchorY(
                    scaledHeightAt(recycler, checkPage.index) + buffer - height
                )
                break
            } else checkPage = checkPage.next(scaledHeightAt(recycler, checkPage.index) + buffer)
        }

        // A page's anchor.y is its negated top in view coordinates. The walk goes on while that
        // top is at or above the view bottom, to learn whether the content end (reached at index
        // itemCount) lies inside the viewport.
        var checkNext = checkPage.next(
            scaledHeightAt(recycler, checkPage.index) + buffer
        )
        edgeFlags[EDGE_BOTTOM] = false
        while (checkNext.anchor.y + height >= 0) {
            if (checkNext.index == itemCount) {
                // With height 2000 and the end at 1500, the end marker's anchor.y is -1500 and
                // bottomOffset is 500. The top page's anchor.y drops by 500, moving everything
                // down so the end meets the bottom.
                val bottomOffset = checkNext.anchor.y + height
                checkPage = checkPage.withAnchorY(checkPage.anchor.y - bottomOffset)
                edgeFlags[EDGE_BOTTOM] = true
                break
            } else checkNext = checkNext.next(
                    scaledHeightAt(recycler, checkNext.index) + buffer
                )
        }

        // step back to earlier pages that are still visible
        while (checkPage.anchor.y <= -buffer) {
            // An anchor.y at or below -buffer means the gap above this page is fully visible, so
            // the page before it shows too. The first page is pinned with exactly one gap above
            // it.
            if (checkPage.index == 0) {
                checkPage = checkPage.withAnchorY(-buffer)
                break
            } else {
                checkNext = checkPage.previous(
                    scaledHeightAt(recycler, checkPage.index - 1) + buffer
                )
                checkPage = checkNext
            }
        }

        // Zoom-to-fit: with the first page at the top and the scale below minScale, walk to the
        // end. If the content then ends above the view bottom, zoom so it fills the height minus
        // two gaps, but never below minScale.
        if (checkPage.index == 0 && checkPage.anchor.y <= 0 && checkPage.scale < minScale) {
            checkNext = checkPage.next(
                scaledHeightAt(recycler, checkPage.index) + buffer
            )
            while (checkNext.anchor.y + height > 0) {
                if (checkNext.index == itemCount) {
                    // -checkNext.anchor.y is the content end in view coordinates. With scale 0.5,
                    // height 2000, buffer 10 and the end at 1010, the content is 990 and
                    // neededScale is 0.5 * 1980 / 990 = 1.0.
                    val neededScale = (checkPage.scale * (height - (buffer * 2)))/(-checkNext.anchor.y - buffer * 2)
                    val finalScale = neededScale.coerceAtLeast(minScale)
                    if (finalScale > checkPage.scale) {
                        // Focusing at the top center keeps the page centered and its top at the
                        // gap.
                        checkPage = checkPage.zoomedAt(finalScale, PointF((width / 2F), buffer.toFloat()))
                    }
                    break
                } else checkNext = checkNext.next(
                    scaledHeightAt(recycler, checkNext.index) + buffer
                )
            }
        }

        edgeFlags[EDGE_TOP] = false
        // After the step-back loop, anchor.y can equal -buffer only on the first page.
        if (checkPage.anchor.y == -buffer) edgeFlags[EDGE_TOP] = true

        // The attached children are shifted to where the new anchor expects them, including the
        // offset change when the top index moved. For example, committed anchor.y 100 and offset
        // 0, with the next page of height H as the new top at anchor.y 150 - H and offset H, gives
        // scrolled.y = 100 - (150 - H) - H = -50.
        val scrolled = committedInfo.offsetFrom(checkPage)
        if (scrolled.x != 0) offsetChildrenHorizontal(scrolled.x)
        if (scrolled.y != 0) offsetChildrenVertical(scrolled.y)

        // Children are keyed by adapter position and all are detached. The loop below reattaches
        // the ones still valid, and the rest are recycled afterwards.
        val pages = SparseArray<View>(childCount)
        for (i in 0 until childCount) {
            getChildAt(i)?.let { pages.put(i + committedInfo.index, it) }
        }
        for (i in 0 until pages.size()) {
            detachView(pages.valueAt(i))
        }

        // Compared before committing: a reused view needs new bounds only when the scale changed,
        // since offsetChildren has already moved it otherwise.
        val scaleChanged = committedInfo.scale != checkPage.scale
        currentInfo = checkPage
        committedInfo = currentInfo
        var page = checkPage
        // Read after currentInfo is replaced, so any zoom-to-fit above is included.
        val scaledPageWidth = scaledPageWidth()
        while (page.anchor.y + height > 0 && page.index < itemCount) {
            var container = pages.get(page.index)
            val params = container?.layoutParams as RecyclerView.LayoutParams?
            // A page is reused only while it still shows this position's item unchanged; otherwise
            // the recycler below binds it anew.
            if (container != null && params!!.viewLayoutPosition == page.index
                && !params.isItemChanged && !params.isItemRemoved && !params.isViewInvalid) {
                attachView(container)
                pages.remove(page.index)
                if (scaleChanged) {
                    // Reused views are not remeasured; their old measurement is rescaled to the
                    // new width.
                    val height = scaledHeightOf(container)
                    layoutDecoratedWithMargins(container,
                        -page.anchor.x,
                        -page.anchor.y,
                        -page.anchor.x + scaledPageWidth,
                        -page.anchor.y + height)
                }
            } else {
                container = recycler.getViewForPosition(page.index)
                addView(container)
                measureChildWithMargins(container,0,0)
                val height = scaledHeightOf(container)
                layoutDecoratedWithMargins(container,
                    -page.anchor.x,
                    -page.anchor.y,
                    -page.anchor.x + scaledPageWidth,
                    -page.anchor.y + height)
            }
            // Advances by the view's actual height, so a reused view that was not laid out again
            // uses its current height.
            page = page.next(container!!.height + buffer)
        }
        // These views were attached before but fall outside the new visible range.
        for (i in 0 until pages.size()) {
            val view = pages.valueAt(i)
            recycler.recycleView(view)
        }
    }

    /**
     * Width in pixels at currentInfo's scale: width 1080 at scale 2 gives 2160.
     */
    private fun scaledPageWidth(): Int = (width * currentInfo.scale).toInt()

    /**
     * A page measured 1000 by 1400 at a scaled width of 2000 gets height 2800.
     */
    private fun scaledHeightOf(view: View): Int {
        val aspectRatio: Float = getDecoratedMeasuredHeight(view).toFloat() / getDecoratedMeasuredWidth(view)
        return (scaledPageWidth() * aspectRatio).toInt()
    }

    /**
     * A missing view counts as height 0, so the walking loops pass it as an empty page.
     */
    private fun scaledHeightAt(recycler: RecyclerView.Recycler?, index: Int): Int {
        val view = obtainView(recycler,index)
        if (view == null) {
            Logger.log(this,"View not found for position $index")
            return 0
        }
        return scaledHeightOf(view)
    }

    /**
     * Attached children are tried first, found by their distance from committedInfo.index.
     * Otherwise the view comes from the recycler and is measured so its aspect ratio is known. Any
     * exception is logged and yields null.
     */
    private fun obtainView(recycler: RecyclerView.Recycler?, pos: Int): View? {
        if (pos < 0) return null

        // Try attached children
        if (pos >= committedInfo.index) {
            val childPos = pos - committedInfo.index
            if (childPos < childCount) {
                getChildAt(childPos)?.let { return it }
            }
        }

        return try {
            var view = recycler?.getViewForPosition(pos)
            if (view == null) view = findViewByPosition(pos)
            if (view != null) {
                measureChildWithMargins(view,0,0)
                view
            }
            else view
        } catch (e: Exception) {
            Logger.logError(this,"Failed to get view for position $pos", e)
            null
        }
    }

    //endregion

    //region Position management
    override fun canScrollHorizontally() = true
    override fun canScrollVertically() = true

    /**
     * Returns the distance actually consumed: with anchor.x 40, maxX 50 and dx 30, anchorX becomes
     * 50 and 10 is returned. A page narrower than the view does not scroll.
     */
    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val minX = -buffer
        val maxX = scaledPageWidth() + buffer - width
        if (maxX <= minX) return 0 // no scrolling
        val anchorX = (currentInfo.anchor.x + dx).coerceIn(minX,maxX) // limit x to values that keep the page full
        val checkInfo = currentInfo.withAnchorX(anchorX)
        val scroll = checkInfo.anchor.x - currentInfo.anchor.x
        currentInfo = checkInfo
        recycler?.let { layoutPages(it) }
        return scroll
    }

    /**
     * Keeps x and scale but restarts offset at 0, so all views are dropped instead of being
     * shifted through offsetFrom.
     */
    override fun scrollToPosition(position: Int) {
        currentInfo = currentInfo.withIndexOffset(position,0)
        removeAllViews()
        requestLayout()
    }

    /**
     * Refuses only when moving toward an edge flagged by the last layout; otherwise dy is reported
     * in full and layoutPages clamps any overshoot.
     */
    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        if (dy < 0 && edgeFlags[EDGE_TOP]) return 0
        if (dy > 0 && edgeFlags[EDGE_BOTTOM]) return 0
        val checkInfo = currentInfo.withAnchorY(currentInfo.anchor.y + dy)
        val scroll = checkInfo.anchor.y - currentInfo.anchor.y
        currentInfo = checkInfo
        recycler?.let { layoutPages(it) }
        return scroll
    }

    //endregion

    //region Saving / Restoring
    override fun onRestoreInstanceState(state: Parcelable?) {
        if(state is SavedState) {
            val savedWidth = state.layoutWidth
            state.pageInfo?.let {
                // Before the first measure the width is 0: the saved width stands in for it.
                val newWidth = if (width > 0) width else savedWidth
                // The page keeps its pixel width, and x shifts by half the width change so its
                // center stays put. A saved width of 1000 at scale 1.5 (1500 px), restored at
                // width 1500, gives scale 1.0 and moves anchor.x by -250.
                val widthDelta = savedWidth - newWidth
                currentInfo = PageInfo(
                        it.index,
                        it.anchor,
                        0,  // it is no longer relevant
                        it.scale * savedWidth / newWidth
                ).withAnchorX(it.anchor.x + (widthDelta/2))
            }
            // The base state is restored only when the parcel is a SavedState.
            super.onRestoreInstanceState(state.superState)
        }
        removeAllViews()
        requestLayout()
    }

    /**
     * Saves the position that matches what was last laid out, with the width its scale relates to.
     */
    override fun onSaveInstanceState(): Parcelable = SavedState(committedInfo, width,super.onSaveInstanceState())

    private class SavedState(
        val pageInfo: PageInfo?,
        val layoutWidth: Int,
        val superState: Parcelable?, )
        : Parcelable {
        // The write order here must match the read order in the Parcel constructor.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(pageInfo,flags)
            dest.writeInt(layoutWidth)
            dest.writeParcelable(superState,flags)
        }

        override fun describeContents() = superState?.describeContents() ?: 0

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel) = SavedState(source)
                override fun newArray(size: Int) = arrayOfNulls<SavedState?>(size)
            }
        }

        // From API 33 the typed reads are used; older versions cast, so a value of another type
        // reads as null.
        @SuppressLint("ParcelClassLoader")
        constructor(source: Parcel) : this(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) source.readParcelable(PageInfo::class.java.classLoader,PageInfo::class.java)
            else (source.readParcelable<Parcelable>(PageInfo::class.java.classLoader) as? PageInfo),
            source.readInt(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) source.readParcelable<Parcelable>(null,Parcelable::class.java)
            else (source.readParcelable<Parcelable>(null) as? Parcelable),
        )
    }

    //endregion

    //region Zoom/pan
    class PageInfo(
        val index: Int,
        val anchor: Point, // in page render space
        val offset: Int, // accumulated height of the pages passed
        val scale: Float,
    ) : Parcelable {
        /**
         * Every PageInfo method returns a new instance. The top page is drawn at minus anchor, so
         * anchor.y is how far the view top lies below that page's top. The page-stepping methods
         * move anchor.y by the height passed in and keep offset as the running total.
         */
        override fun describeContents(): Int  = 0

        /**
         * Resets y to one gap above the page and replaces the accumulated offset.
         */
        fun withIndexOffset(index: Int, offset: Int) = PageInfo(
            index,
            Point(anchor.x, -buffer),
            offset,
            scale
        )

        fun withAnchorX(x: Int) = PageInfo(
            index,
            Point(x,anchor.y),
            offset,
            scale
        )

        fun withAnchorY(y: Int) = PageInfo(
            index,
            Point(anchor.x,y),
            offset,
            scale
        )

        //region page manipulation
        fun next(nextHeight: Int) = PageInfo(
            index + 1,
            Point(anchor.x, anchor.y - nextHeight),
            offset + nextHeight,
            scale
        )

        /**
         * Given the same height, it undoes next exactly.
         */
        fun previous(prevHeight: Int) = PageInfo(
            index - 1,
            Point(anchor.x, anchor.y + prevHeight),
            offset - prevHeight,
            scale
        )

        /**
         * Keeps the content point under focus still: anchor plus focus is that point, which is
         * scaled by the ratio of the scales, and then focus is subtracted. Anchor (0,0), focus
         * (100,200) and scale 1 to 2 give (200,400) and a new anchor of (100,200). The result is
         * truncated to ints.
         */
        fun zoomedAt(newScale: Float, focus: PointF): PageInfo {
            val clamped: Float = newScale.coerceIn(0.3f,8f)
            val xy: Point = PointF(anchor).apply {
                offset(
                    focus.x,
                    focus.y
                )
                set(x * (clamped / scale), y * (clamped / scale))
                offset(
                    -focus.x,
                    -focus.y
                )
            }.let { Point(it.x.toInt(),it.y.toInt()) }
            return PageInfo(
                index,
                xy,
                (offset * clamped /scale).toInt(),
                clamped
            )
        }

        /**
         * This anchor minus the other's, with y also corrected by the offset difference, so a
         * change of top page alone counts as no movement.
         */
        fun offsetFrom(other: PageInfo) = Point(anchor.x,anchor.y).apply {
            offset(
                -other.anchor.x,
                -other.anchor.y)
            offset(0,offset - other.offset)
        }

        //endregion

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The field order here must match the Parcel constructor below.
            parcel.writeInt(index)
            parcel.writeParcelable(anchor, flags)
            parcel.writeInt(offset)
            parcel.writeFloat(scale)
        }

        constructor(source: Parcel) : this(
            source.readInt(),
            readAnchor(source),
            source.readInt(),
            source.readFloat()
        )

        companion object {
            // A missing anchor falls back to the origin.
            private fun readAnchor(source: Parcel): Point {
                return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) source.readParcelable(Point::class.java.classLoader,Point::class.java)
                else (source.readParcelable<Parcelable>(Point::class.java.classLoader) as? Point)) ?: Point(0,0)
            }

            @JvmField
            val CREATOR = object : Parcelable.Creator<PageInfo> {
                override fun createFromParcel(source: Parcel) = PageInfo(source)
                override fun newArray(size: Int) = arrayOfNulls<PageInfo?>(size)
            }
        }
    }

    /**
     * All views are dropped because every page size depends on the scale.
     */
    private fun applyZoom(scale: Float, focus: PointF) {
        currentInfo = currentInfo.zoomedAt(scale, focus)
        removeAllViews()
        requestLayout()
    }

    private fun zoomInTo(x: Float, y: Float) {
        applyZoom(maxScale, PointF(x,y))
    }

    private fun zoomOutTo(x: Float, y: Float) {
        applyZoom(minScale, PointF(x,y))
    }

    /**
     * At minScale it zooms in to maxScale; any other scale goes to minScale.
     */
    private fun toggleZoom(x: Float, y: Float) {
        if (currentInfo.scale.approx(minScale)) {
            zoomInTo(x,y)
        }
        else zoomOutTo(x,y)
    }

    class ScaleListener(private val view: RecyclerView, private val manager: PagedZoomPanLayoutManager): ScaleGestureDetector.OnScaleGestureListener {
        override fun onScale(detector: ScaleGestureDetector): Boolean {

            // scaleFactor is relative to the previous scale event, so multiplying it in
            // accumulates the pinch, and every event lays out again through applyZoom.
            val newScale = manager.currentInfo.scale * detector.scaleFactor
            manager.applyZoom(
                newScale,
                PointF(
                    detector.focusX,
                    detector.focusY
                )
            )
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Keeps the RecyclerView's parent from taking over the pinch.
            view.parent?.requestDisallowInterceptTouchEvent(true)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {

            // Applies the last reported factor once more in the same way.
            val newScale = manager.currentInfo.scale * detector.scaleFactor
            manager.applyZoom(
                newScale,
                PointF(
                    detector.focusX,
                    detector.focusY
                )
            )
        }
    }

    class TouchListener(
        private val gestureDetector: GestureDetectorCompat,
        private val scaleDetector: ScaleGestureDetector): RecyclerView.OnItemTouchListener {

        /**
         * False after a disallow-intercept request, and stays false until a gesture ends or a new
         * one starts.
         */
        private var accepting = true

        /**
         * Every path returns false, so the detectors only observe and the RecyclerView still
         * handles scrolling. ACTION_DOWN resumes acceptance and is fed to the detectors; ACTION_UP
         * or ACTION_CANCEL resumes it but skips that event.
         */
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            if (!accepting) {
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        accepting = true
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {
                        accepting = true
                        return false
                    }
                    else -> return false
                }
            }

            gestureDetector.onTouchEvent(e)
            scaleDetector.onTouchEvent(e)
            return false
        }

        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            gestureDetector.onTouchEvent(e)
            scaleDetector.onTouchEvent(e)
        }

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { accepting = !disallowIntercept }
    }

    override fun onAttachedToWindow(view: RecyclerView?) {
        super.onAttachedToWindow(view)
        if (view == null) return
        // The detectors use the RecyclerView's context. The listener is registered here and
        // removed in onDetachedFromWindow.
        val scaleGestureDetector = ScaleGestureDetector(view.context,ScaleListener(view, this))
        val gestureDetector = GestureDetectorCompat(view.context,object: GestureDetector.SimpleOnGestureListener(){
            override fun onDoubleTap(e: MotionEvent): Boolean {
                toggleZoom(e.x,e.y)
                return true
            }
        })
        touchListener = TouchListener(gestureDetector, scaleGestureDetector).also { view.addOnItemTouchListener(it) }
    }

    override fun onDetachedFromWindow(view: RecyclerView?, recycler: RecyclerView.Recycler?) {
        super.onDetachedFromWindow(view, recycler)
        touchListener?.let { view?.removeOnItemTouchListener(it) }
        touchListener = null
    }


    //endregion

    //region Utilities
    override fun onAdapterChanged(oldAdapter: RecyclerView.Adapter<*>?, newAdapter: RecyclerView.Adapter<*>?) {
        // Views bound by the old adapter are dropped so the next layout binds fresh ones.
        removeAllViews()
        requestLayout()
    }

    //endregion

    companion object {
        /**
         * Indices into edgeFlags.
         */
        private const val EDGE_LEFT: Int = 0
        private const val EDGE_TOP: Int = 1
        private const val EDGE_RIGHT: Int = 2
        private const val EDGE_BOTTOM: Int = 3

    }
}
