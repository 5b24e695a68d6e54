package com.lorrabex.rc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Вертикальный слайдер газа.
 * 0 в середине, вверх до 255 (вперёд), вниз до -255 (назад).
 * Отпускание пальца сразу возвращает 0, чтобы машина остановилась.
 */
class GasSliderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Receives -255..255 with 0 as stop. Called on every change during a drag and once with 0
     * when the finger is lifted.
     */
    private var onGasChangeListener: ((Int) -> Unit)? = null

    fun setOnGasChangeListener(listener: (Int) -> Unit) {
        onGasChangeListener = listener
    }

    // === Paints ===
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#253B5E")
    }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val centerLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#7080A0")
        strokeWidth = 3f
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#90A4AE")
        textAlign = Paint.Align.CENTER
    }

    private val forwardColor = context.getColor(R.color.gas_forward)
    private val reverseColor = context.getColor(R.color.gas_reverse)

    // State
    private val trackRect = RectF()
    private val barRect = RectF()
    private var cx = 0f
    private var cy = 0f
    private var trackHalf = 0f
    private var thumbRadius = 0f

    private var gas = 0
    val gasValue: Int
        get() = gas

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        cx = w / 2f
        cy = h / 2f
        thumbRadius = minOf(w * 0.3f, h * 0.06f)
        textPaint.textSize = thumbRadius * 0.8f
        // The drawn track is inset by the thumb and the label so both stay inside the view. A
        // 200×600 view gives thumb radius 36, text 28.8 and a track from about y 71 to y 529.
        trackHalf = h / 2f - thumbRadius - textPaint.textSize * 1.2f
        val trackW = thumbRadius * 0.9f
        trackRect.set(cx - trackW / 2f, cy - trackHalf, cx + trackW / 2f, cy + trackHalf)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Трек
        val corner = trackRect.width() / 2f
        canvas.drawRoundRect(trackRect, corner, corner, trackPaint)

        // The thumb is placed on the inset track, so at 255 it sits at the track top even though
        // the finger reached the view top.
        val thumbY = cy - gas / 255f * trackHalf

        // Полоса от середины к ползунку
        if (gas != 0) {
            barPaint.color = if (gas > 0) forwardColor else reverseColor
            barRect.set(trackRect.left, minOf(cy, thumbY), trackRect.right, maxOf(cy, thumbY))
            canvas.drawRect(barRect, barPaint)
        }

        // Нулевая отметка
        canvas.drawLine(trackRect.left - 8f, cy, trackRect.right + 8f, cy, centerLinePaint)

        // Ползунок
        thumbPaint.color = when {
            gas > 0 -> forwardColor
            gas < 0 -> reverseColor
            else -> Color.WHITE
        }
        canvas.drawCircle(cx, thumbY, thumbRadius, thumbPaint)

        // Label
        canvas.drawText("ГАЗ", cx, height - textPaint.textSize * 0.3f, textPaint)
    }

    // === Touch ===

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from stealing the vertical drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Returning true on DOWN is required, or no MOVE or UP events arrive.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val half = height / 2f
                if (half <= 0f) return true
                // Mapping uses the whole view (pad 0): centre is 0, top edge 255, bottom edge
                // -255. toInt() truncates toward zero. With height 600, y = 150 gives
                // (300 - 150) / 300 * 255 = 127.5 → 127, and y = 450 gives -127.5 → -127.
                // A finger dragged outside the view is clamped to ±255.
                val value = ((half - event.y) / half * 255f).toInt().coerceIn(-255, 255)
                if (value != gas) {
                    gas = value
                    onGasChangeListener?.invoke(value)
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Сразу в ноль, без анимации: машина должна остановиться.
                // The listener is called even if the value was already 0.
                gas = 0
                onGasChangeListener?.invoke(0)
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
