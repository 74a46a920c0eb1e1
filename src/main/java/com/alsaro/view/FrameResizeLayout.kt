package com.alsaro.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews

/**
 * Helper ViewGroup that treats all children as if they have
 * the same size as the view.
 * Works only with limitation:
 * - all children have the same size as parent. No absolute sizes are allowed.
 */
@RemoteViews.RemoteView
internal class FrameResizeLayout @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet?, defStyleAttr: Int = 0,
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Starts at an impossible size so the first onLayout always measures and places children.
     * onMeasure skips children until a positive width has been recorded.
     */
    var lastMeasuredSize = Size(-1, -1)

    class FrameResizeLayoutParams : MarginLayoutParams {
        constructor(c: Context?, attrs: AttributeSet?) : super(c, attrs)
        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: LayoutParams?) : super(source)
    }

    override fun shouldDelayChildPressedState(): Boolean {
        return false
    }

    override fun generateLayoutParams(p: LayoutParams): LayoutParams {
        return FrameResizeLayoutParams(p)
    }

    override fun generateDefaultLayoutParams(): FrameResizeLayoutParams {
        return FrameResizeLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): FrameResizeLayoutParams {
        return FrameResizeLayoutParams(context, attrs)
    }

    override fun checkLayoutParams(p: LayoutParams): Boolean {
        return p is FrameResizeLayoutParams
    }

    @SuppressLint("DrawAllocation")
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // For l=10, t=20, r=310, b=620 this is 300x600.
        val size = Size(r - l, b - t)
        // Children are measured and placed only when the size changes or a child asks for layout
        // (added, shown or changed). A repeat pass with neither leaves them as they were.
        if (size == lastMeasuredSize && (0 until childCount).none { getChildAt(it).isLayoutRequested }) return
        lastMeasuredSize = size

        // Every visible child gets exactly this size, and measureChildWithMargins takes its
        // margins off that space; the child is placed inside its margins.
        val w = MeasureSpec.makeMeasureSpec(size.width, MeasureSpec.EXACTLY)
        val h = MeasureSpec.makeMeasureSpec(size.height, MeasureSpec.EXACTLY)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                measureChildWithMargins(child, w, 0, h, 0)
            }
        }
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                val lp = child.layoutParams as MarginLayoutParams
                child.layout(lp.leftMargin, lp.topMargin, size.width - lp.rightMargin, size.height - lp.bottomMargin)
            }
        }
    }

    /**
     * The own size ignores children: an EXACTLY spec wins, AT_MOST caps the suggested minimum, and
     * UNSPECIFIED gives the minimum.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (lastMeasuredSize.width > 0) {
            val w = MeasureSpec.makeMeasureSpec(lastMeasuredSize.width, MeasureSpec.EXACTLY)
            val h = MeasureSpec.makeMeasureSpec(lastMeasuredSize.height, MeasureSpec.EXACTLY)
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility != GONE) {
                    measureChildWithMargins(child, w, 0, h, 0)
                }
            }
        }
        setMeasuredDimension(
            View.resolveSizeAndState(
                suggestedMinimumWidth,
                widthMeasureSpec,
                0
            ),
            View.resolveSizeAndState(suggestedMinimumHeight, heightMeasureSpec, 0)
        )
    }
}
