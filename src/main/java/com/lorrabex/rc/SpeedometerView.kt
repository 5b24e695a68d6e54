/*
 * Draws a round gauge for a value from 0 to 255 on a 270° arc with a gap at the bottom, and moves
 * the shown value smoothly toward the latest requested one. setSpeed clamps and stores the target,
 * then starts a main-thread loop that moves displaySpeed by 5 units about every 16 ms and calls
 * invalidate. onDraw reads displaySpeed for the coloured arc, the needle and the number. Centre,
 * radius and rectF stay zero until onSizeChanged runs. The arc, its glow and the needle all change
 * colour at 40% and 70% of full scale.
 */
package com.lorrabex.rc

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

/**
 * Кастомный круговой спидометр.
 * Шкала 0–255, стрелка анимируется плавно.
 */
class SpeedometerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * These paints are set up once in init, but the draw methods reset the colour, text size or
     * stroke width of several of them on every frame.
     */
    private val arcPaint     = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bgArcPaint   = Paint(Paint.ANTI_ALIAS_FLAG)
    private val needlePaint  = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint    = Paint(Paint.ANTI_ALIAS_FLAG)
    private val unitPaint    = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tickPaint    = Paint(Paint.ANTI_ALIAS_FLAG)
    private val numberPaint  = Paint(Paint.ANTI_ALIAS_FLAG)
    private val centerDotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint    = Paint(Paint.ANTI_ALIAS_FLAG)

    private val rectF = RectF()
    private var centerX = 0f
    private var centerY = 0f
    private var radius  = 0f

    // Угол шкалы: от 135° до 405° (270° дуга, зазор снизу)
    private val startAngle = 135f
    /**
     * Canvas angles run clockwise from the positive x-axis with y pointing down, so 135° is
     * lower-left and 135 + 270 = 405° is lower-right. Value 0 sits at 135° and 255 at 405°.
     */
    private val sweepAngle = 270f

    /**
     * targetSpeed is kept in 0..255 by setSpeed, and displaySpeed is the value that is drawn.
     * isAnimating stops the runnable from being posted twice.
     */
    private var targetSpeed  = 0
    private var displaySpeed = 0f
    private var isAnimating  = false

    private val animHandler = Handler(Looper.getMainLooper())
    private val animRunnable = object : Runnable {
        override fun run() {
            val diff = targetSpeed - displaySpeed
            // Going from 0 to a target of 12, the frames give 5, then 10, then 15, which is capped
            // to 12. On the next run diff is 0, so the loop ends.
            if (Math.abs(diff) > 0.5f) {
                // Шаг 5 единиц за кадр, без перескока через цель
                val step = 5f
                if (diff > 0f) {
                    displaySpeed += step
                    if (displaySpeed > targetSpeed) displaySpeed = targetSpeed.toFloat()
                } else {
                    displaySpeed -= step
                    if (displaySpeed < targetSpeed) displaySpeed = targetSpeed.toFloat()
                }
                invalidate()
                // The runnable posts itself again about one 60 Hz frame later. If setSpeed changes
                // the target in the meantime, the next step follows the new value.
                animHandler.postDelayed(this, 16)
            } else {
                if (Math.abs(diff) > 0f) {
                    displaySpeed = targetSpeed.toFloat()
                    invalidate()
                }
                // No repost happens here, so clearing the flag lets the next setSpeed start the
                // loop again.
                isAnimating = false
            }
        }
    }

    init {
        bgArcPaint.apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#2A3A5A")
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 24f
        }
        arcPaint.apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 24f
        }
        glowPaint.apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 32f
        }
        needlePaint.apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 5f
            strokeCap = Paint.Cap.ROUND
        }
        textPaint.apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        unitPaint.apply {
            color = Color.parseColor("#B0BEC5")
            textAlign = Paint.Align.CENTER
        }
        tickPaint.apply {
            color = Color.parseColor("#7080A0")
            strokeWidth = 2.5f
        }
        numberPaint.apply {
            color = Color.parseColor("#C0C8D8")
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        centerDotPaint.apply {
            color = Color.WHITE
            style = Paint.Style.FILL
        }
    }

    fun setSpeed(value: Int) {
        // For example, 300 becomes 255 and -5 becomes 0.
        targetSpeed = value.coerceIn(0, 255)
        // While the loop is running, only the target is updated, and the running loop picks it up.
        if (!isAnimating) {
            isAnimating = true
            animHandler.postDelayed(animRunnable, 16)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        // The centre is moved down by 5% of the height, because the gap at the bottom of the arc
        // leaves room there. For a 400×400 view this gives a centre of (200, 220) and a radius of
        // 140.
        centerY = h / 2f + h * 0.05f
        radius  = Math.min(w, h) / 2f * 0.70f
        rectF.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Фоновый трек
        canvas.drawArc(rectF, startAngle, sweepAngle, false, bgArcPaint)

        // Деления и цифры
        drawTicksAndNumbers(canvas)

        // Дуга скорости
        val ratio = displaySpeed / 255f
        // At value 0 only the background track is drawn.
        if (ratio > 0f) {
            val sweep = sweepAngle * ratio
            // Glow
            glowPaint.color = if (ratio < 0.4f) Color.parseColor("#003D1A")
                              else if (ratio < 0.7f) Color.parseColor("#3D3500")
                              else Color.parseColor("#3D0011")
            canvas.drawArc(rectF, startAngle, sweep, false, glowPaint)
            // Основная дуга
            arcPaint.color = if (ratio < 0.4f) Color.parseColor("#00E676")
                             else if (ratio < 0.7f) Color.parseColor("#FFD600")
                             else Color.parseColor("#FF1744")
            canvas.drawArc(rectF, startAngle, sweep, false, arcPaint)
        }

        // Стрелка
        drawNeedle(canvas)

        // Центральная точка
        canvas.drawCircle(centerX, centerY, 8f, centerDotPaint)

        // Цифровое значение
        drawDigitalDisplay(canvas)
    }

    private fun drawTicksAndNumbers(canvas: Canvas) {
        // Indices 0, 5 and 9 (values 0, 128 and 255) get a longer, thicker and lighter tick and a
        // brighter label than the others.
        val majorValues = intArrayOf(0, 25, 50, 75, 100, 128, 150, 175, 200, 255)
        for (i in majorValues.indices) {
            // Labels are placed by value on the same 0..255 scale as the needle, so "128" sits at
            // 135 + 270·128/255 ≈ 270.5°.
            val ratio = majorValues[i] / 255f
            val angleDeg = startAngle + sweepAngle * ratio
            val angleRad = Math.toRadians(angleDeg.toDouble())

            val outerR = radius - 12f
            // Major ticks start 38 px inside the arc and minor ones 30 px. All ticks end 12 px
            // inside it.
            val innerR = radius - if (i == 0 || i == 5 || i == 9) 38f else 30f

            tickPaint.strokeWidth = if (i == 0 || i == 5 || i == 9) 3f else 2f
            tickPaint.color = Color.parseColor(if (i == 0 || i == 5 || i == 9) "#90A4AE" else "#607090")

            canvas.drawLine(
                centerX + innerR * Math.cos(angleRad).toFloat(),
                centerY + innerR * Math.sin(angleRad).toFloat(),
                centerX + outerR * Math.cos(angleRad).toFloat(),
                centerY + outerR * Math.sin(angleRad).toFloat(),
                tickPaint
            )

            // Цифры
            val numR = radius - 48f
            val nx = centerX + numR * Math.cos(angleRad).toFloat()
            val ny = centerY + numR * Math.sin(angleRad).toFloat()
            numberPaint.textSize = radius * 0.12f
            numberPaint.color = Color.parseColor(if (i == 0 || i == 5 || i == 9) "#E0E8F0" else "#8090A0")
            val s = majorValues[i].toString()
            // Подгоняем размер по ширине
            var ts = radius * 0.12f
            numberPaint.textSize = ts
            // The font shrinks by 1 px at a time until the label is no wider than 22% of the
            // radius, or until the size reaches 8.
            while (numberPaint.measureText(s) > radius * 0.22f && ts > 8f) {
                ts -= 1f
                numberPaint.textSize = ts
            }
            // Moving the baseline down by 0.35 of the text size roughly centres the label on the
            // point (nx, ny).
            canvas.drawText(s, nx, ny + ts * 0.35f, numberPaint)
        }
    }

    private fun drawNeedle(canvas: Canvas) {
        // This uses the same value-to-angle mapping as the labels, so the needle lines up with
        // them. For example, 128 gives about 270.5°, which points almost straight up.
        val ratio = displaySpeed / 255f
        val angleDeg = startAngle + sweepAngle * ratio
        val angleRad = Math.toRadians(angleDeg.toDouble())
        // The needle stops 45 px short of the arc, so it ends near the labels.
        val len = radius - 45f

        val endX = centerX + len * Math.cos(angleRad).toFloat()
        val endY = centerY + len * Math.sin(angleRad).toFloat()

        needlePaint.color = if (ratio < 0.4f) Color.parseColor("#00E676")
                            else if (ratio < 0.7f) Color.parseColor("#FFD600")
                            else Color.parseColor("#FF1744")

        canvas.drawLine(centerX, centerY, endX, endY, needlePaint)
    }

    private fun drawDigitalDisplay(canvas: Canvas) {
        // toInt truncates the value, so while the animation runs the readout shows the passing
        // values, such as 5 and 10 on the way to 12.
        val speed = displaySpeed.toInt()
        textPaint.textSize = radius * 0.40f
        textPaint.color = Color.WHITE
        // The number is drawn 0.52 radius below the centre, in the gap of the arc, and the caption
        // is drawn below it at 0.70 radius.
        canvas.drawText("$speed", centerX, centerY + radius * 0.52f, textPaint)

        unitPaint.textSize = radius * 0.12f
        unitPaint.color = Color.parseColor("#8090A0")
        canvas.drawText("СКОРОСТЬ", centerX, centerY + radius * 0.70f, unitPaint)
    }
}
