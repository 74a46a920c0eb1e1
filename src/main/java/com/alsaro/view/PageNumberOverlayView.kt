/*
 * Draws a "page N" label at the bottom-right of the part of this view that shows inside
 * containerView. onDraw maps the container's bounds into this view's coordinates and hands them to
 * drawPageNumber, which sizes the text from the view's height and draws a rounded background
 * behind it. The view redraws on every scroll in its tree and after each layout, so the label
 * follows the visible area; setting pageNumber or containerView does not redraw by itself.
 */
package com.alsaro.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import units.dp

internal class PageNumberOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private val textPaint = Paint().apply {
        color = Color.BLACK
        strokeWidth = 1f.dp
        this.style = Paint.Style.FILL
        textSize = 20f.dp
    }
    private val backgroundPaint = Paint().apply {
        color = Color.argb(220, 220, 220, 220)
        this.style = Paint.Style.FILL
    }
    var pageNumber: Int = 0
    var containerView: ViewGroup? = null

    // Draws a rounded label with the page number near the bottom-right corner of the visible area.
    private fun drawPageNumber(
        canvas: Canvas,
        pageNumber: Int,
        viewTop: Int,
        viewBottom: Int,
        viewRight: Int,
        visibleRight: Int,
        visibleBottom: Int,
    ) {
        // Text size scales with the view's height: a view exactly 600.dp tall gives 20, and the
        // result is kept between 8 and 32 before the dp conversion.
        textPaint.textSize = ((viewBottom - viewTop) * 20f / 600.dp)
            .coerceIn(8f, 32f).dp
        val padding = 4f.dp
        val text = "page $pageNumber"
        val textSize = textPaint.textSize
        val textWidth = textPaint.measureText(text)
        val pad = textSize / 2
        // The text ends one padding left of whichever right edge is smaller, the view's or the
        // visible one.
        val offsetX = minOf(visibleRight, viewRight) - textWidth - padding
        // The baseline sits half a text size above the lower bottom edge, but never higher than
        // one text size plus padding below the view's top.
        val offsetY =
            maxOf(minOf(viewBottom - pad, visibleBottom - pad), (viewTop + padding + textSize))
        val r = textSize / 4
        canvas.drawRoundRect(
            offsetX - r - padding,
            offsetY - textSize + r - padding,
            offsetX + textWidth + r + padding,
            offsetY + r + padding,
            pad,
            pad,
            backgroundPaint
        )
        canvas.drawText(
            text,
            offsetX,
            offsetY,
            textPaint,
        )
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Without a container the viewport is empty, so the visible right and bottom edges are 0.
        val viewport = containerView?.let {
            Rect(0, 0, it.right - it.left, it.bottom - it.top)
        } ?: Rect(0, 0, 0, 0)
        // This view must be a descendant of containerView; otherwise the call throws.
        containerView?.offsetRectIntoDescendantCoords(this, viewport)
        canvas?.run {
            save()
            drawPageNumber(this, pageNumber, top, bottom, right, viewport.right, viewport.bottom)
            restore()
        }
    }

    /**
     * Kept in a field so that detaching removes the same listener instance that attaching added.
     */
    val onScroll: ViewTreeObserver.OnScrollChangedListener =
        object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                invalidate()
            }
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(onScroll)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnScrollChangedListener(onScroll)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        invalidate()
    }
}
