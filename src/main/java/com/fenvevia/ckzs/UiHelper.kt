/*
 * Turns a Context's display metrics into pixel sizes, font sizes, theme colors and rounded
 * backgrounds for code that builds views. Each screen value is read once on first use and then
 * cached for the helper's lifetime, so a helper kept across a configuration change keeps the old
 * numbers. The dp, sw, sh and spSw conversions all derive from those cached values, while the
 * color methods pick a fixed dark or light constant from a flag.
 */
package com.fenvevia.ckzs

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.WindowManager

class UiHelper(private val ctx: Context) {

  // ===== 缓存的屏幕参数（避免每次调用 getResources()）=====
  val density by lazy { ctx.resources.displayMetrics.density }
  val screenWidth by lazy { ctx.resources.displayMetrics.widthPixels }
  val screenHeight by lazy { ctx.resources.displayMetrics.heightPixels }
  val scaledDensity by lazy {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      wm.currentWindowMetrics.density
    } else {
      @Suppress("DEPRECATION")
      ctx.resources.displayMetrics.scaledDensity
    }
  }
  val statusBarHeight by lazy {
    val res = ctx.resources
    val id = res.getIdentifier("status_bar_height", "dimen", "android")
    // When the platform dimen is absent (id 0), the value falls back to 24 dp, which is 48 px at
    // density 2.0.
    if (id > 0) res.getDimensionPixelSize(id) else dp(24)
  }
  val navBarHeight by lazy {
    val res = ctx.resources
    val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
    // A missing navigation-bar dimen yields 0, so callers add no bottom inset.
    if (id > 0) res.getDimensionPixelSize(id) else 0
  }

  /**
   * The result is truncated toward zero: 3 dp at density 1.5 gives 4, since 4.5 is cut down.
   */
  fun dp(v: Int): Int = (v * density).toInt()
  fun dp(v: Float): Float = v * density

  /** 按比例缩放：base 为 1000px 宽度基准 */
  fun sw(base: Int): Int = screenWidth * base / 1000
  /** 按比例缩放：base 为 1000px 高度基准 */
  fun sh(base: Int): Int = screenHeight * base / 1000
  /** 字体按比例缩放：base sp 为 1000px 宽度基准下的值 */
  fun spSw(base: Int): Float = (sw(base) / scaledDensity)

  /**
   * Colors are opaque ARGB Long literals narrowed with toInt, so the 0xFF alpha byte lands in the
   * sign bit.
   */
  fun textColor(isDark: Boolean): Int = if (isDark) 0xFFFFFFFF.toInt() else 0xFF222222.toInt()
  fun subTextColor(isDark: Boolean): Int = if (isDark) 0xFF999999.toInt() else 0xFF666666.toInt()
  fun cardBgColor(isDark: Boolean): Int = if (isDark) 0xFF252540.toInt() else 0xFFFAFAFA.toInt()
  fun bgColorDark(): Int = 0xFF1A1A2E.toInt()
  fun bgColorLight(): Int = 0xFFF0F0F5.toInt()
  fun dialogBgColor(isDark: Boolean): Int = if (isDark) 0xFF1E1E36.toInt() else 0xFFF8F8F8.toInt()
  /** 卡片背景色：不透明时用原色，否则换成半透明 alpha（0x88） */
  fun cardBgColor(baseColor: Int, opaque: Boolean): Int {
    if (opaque) return baseColor
    // The RGB bits are kept and only the alpha byte is replaced, so 0xFF252540 becomes 0x88252540.
    return (baseColor and 0x00FFFFFF) or 0x88000000.toInt()
  }

  fun roundedBg(color: Int, r: Float): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    // r is given in dp and converted here, so cornerRadius ends up in pixels.
    cornerRadius = dp(r).toFloat()
  }

  /**
   * Only a single solid color chosen by isDark is set; no gradient colors are applied.
   */
  fun createGradientBg(isDark: Boolean) = GradientDrawable().apply {
    val dark = bgColorDark()
    val light = bgColorLight()
    setColor(if (isDark) dark else light)
  }
}
