/*
 * Builds a bottom-anchored dialog that lists servers, with a search field, a refresh button and a
 * leading AUTO row, and marks the current choice. The constructor builds the view tree, wires
 * listeners and window settings, then calls filterServers once to fill the list. Typing rebuilds
 * the list through filterServers, which records matchCount and showAuto; computeHeight reads those
 * values to size the compact sheet. Changes to mode take effect only through updateWindowLayout,
 * which resizes the window only while the dialog is showing. Sizes go through dp, and row colours
 * depend on isDark and on whether a row matches currentServer.
 */
package app.bridge

import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.compat.WindowApi30
import app.connection.CountryNames
import java.util.Locale

internal class ServerPickerDialog(
    val context: Context,
    val isDark: Boolean,
    val currentServer: String,
    servers: ArrayList<ServerInfo>,
    val pingSource: AutoServerPicker,
    @JvmField val refreshListener: LambdaCallback,
    @JvmField val selectionListener: MapSelectCallback,
) {

    val backgroundColor = Color.parseColor(if (isDark) "#090909" else "#f6f3ed")
    val textColor = Color.parseColor(if (isDark) "#f5f3eb" else "#171914")
    val mutedColor = Color.parseColor(if (isDark) "#969696" else "#77746e")
    val accentColor = Color.parseColor("#e0f01c")
    @JvmField val dialog = Dialog(context)
    @JvmField var servers: List<ServerInfo> = servers
    /**
     * True only for the exact string "AUTO"; addServerRow uses it so that the AUTO row and a named
     * server are never both marked as selected.
     */
    val isAuto = currentServer == "AUTO"
    @JvmField var mode = SheetState.COMPACT
    @JvmField var padding = dp(24)
    /**
     * Seeded with the full list size, but filterServers overwrites it before the constructor
     * returns.
     */
    var matchCount = servers.size
    var showAuto = true
    /**
     * The expanded height and the cap on the compact height are 94% of the screen height, for
     * example 2256 px on a 2400 px screen.
     */
    @JvmField val maxHeight = (context.resources.displayMetrics.heightPixels * 0.94f).toInt()
    @JvmField val root = DragSheetLayout(this, context)
    val scrollView: ScrollView
    @JvmField val searchField = EditText(context)
    val listLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    @JvmField val refreshButton = TextView(context)
    @JvmField var animator: ValueAnimator? = null
    @JvmField var expandPending = false
    init {
        root.orientation = LinearLayout.VERTICAL
        // The bottom padding comes from the padding field, so computeHeight includes the same
        // value when it adds padding.
        root.setPadding(dp(24), 0, dp(24), padding)
        root.background = roundedBackground(backgroundColor, 28)
        // Lets the root take focus; collapse moves focus here so the search field can lose it.
        root.isFocusableInTouchMode = true

        // Being clickable makes the sheet consume touches on its own empty areas.
        root.isClickable = true
        scrollView = ScrollView(context)
        scrollView.isFillViewport = false
        scrollView.isVerticalScrollBarEnabled = false
        scrollView.addView(listLayout)
        val handle = FrameLayout(context)
        handle.contentDescription = "Развернуть или свернуть список серверов"
        handle.isClickable = true
        handle.setOnClickListener(SheetClickListener(this, 0))
        val bar = View(context)
        bar.background = roundedBackground(mutedColor, 2)
        handle.addView(bar, FrameLayout.LayoutParams(dp(38), dp(4), Gravity.CENTER))
        root.addView(handle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
        val top = LinearLayout(context)
        top.gravity = Gravity.CENTER_VERTICAL
        val title = makeText("Выбор сервера", 21f, textColor)
        title.typeface = Typeface.DEFAULT_BOLD
        top.addView(title, LinearLayout.LayoutParams(0, dp(48), 1f))
        refreshButton.text = "↻"
        refreshButton.textSize = 27f
        refreshButton.setTextColor(textColor)
        refreshButton.gravity = Gravity.CENTER
        refreshButton.contentDescription = "Проверить задержку серверов"
        refreshButton.isClickable = true
        top.addView(refreshButton, LinearLayout.LayoutParams(dp(48), dp(48)))
        root.addView(top)
        searchField.hint = "Поиск страны"
        searchField.isSingleLine = true
        searchField.textSize = 14f
        searchField.setTextColor(textColor)
        searchField.setHintTextColor(mutedColor)
        searchField.setPadding(dp(14), 0, dp(14), 0)
        searchField.background = roundedBackground(Color.parseColor(if (isDark) "#181818" else "#eeebe5"), 14)
        searchField.contentDescription = "Поиск страны"
        // Uses the accent RGB at alpha 0x44 as the selection highlight.
        searchField.highlightColor = 0x44E0F01C
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The cursor drawable is mutated before tinting so the tint applies only to this
            // field's copy.
            searchField.textCursorDrawable?.mutate()?.setTint(accentColor)
        }
        val searchParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))
        searchParams.topMargin = dp(8)
        searchParams.bottomMargin = dp(12)
        root.addView(searchField, searchParams)
        // A zero height with weight 1 gives the list all the space left below the fixed-height
        // handle, title and search rows.
        root.addView(
            scrollView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        searchField.onFocusChangeListener = ExpandOnFocusListener(this)
        searchField.addTextChangedListener(SearchTextWatcher(this))
        refreshButton.setOnClickListener(SheetClickListener(this, 1))
        dialog.setContentView(root)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnDismissListener(SheetDismissListener(this))
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            window.setGravity(Gravity.BOTTOM)
            window.setDimAmount(0.45f)
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // From API 30 the window is not resized for the keyboard. Older versions fall back to
            // resize mode.
            window.setSoftInputMode(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                else
                    @Suppress("DEPRECATION")
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            window.navigationBarColor = backgroundColor
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowApi30.setup(window)
        }
        root.setOnApplyWindowInsetsListener(InsetsListener(this))
        // An empty query fills the list with AUTO and every server, and sets matchCount and
        // showAuto for the first height calculation.
        filterServers("")
    }

    private fun expand() {
        // Returns early when the dialog is not showing or the sheet is already expanded, so a
        // repeated call does not reset the scroll or ask for the keyboard again.
        if (!dialog.isShowing) return
        if (mode == SheetState.EXPANDED) return
        scrollView.scrollTo(0, 0)
        mode = SheetState.EXPANDED
        updateWindowLayout()
        if (searchField.hasFocus()) showKeyboard()
    }

    fun collapse() {
        // Unlike expand, this has no guard. It always resets the scroll, focus and keyboard, even
        // if the sheet is already compact.
        scrollView.scrollTo(0, 0)
        mode = SheetState.COMPACT
        searchField.clearFocus()
        root.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(searchField.windowToken, 0)
        updateWindowLayout()
    }

    fun computeHeight(): Int =
        if (mode == SheetState.EXPANDED) {
            maxHeight
        } else {
            // The compact height counts each row as 57 dp: a 56 dp row plus its 1 dp divider. For
            // example, 3 matches with AUTO shown gives 164 + 24 + 4 × 57 = 416 dp at the default
            // padding, capped at maxHeight. With no matches, 56 dp is added for the message.
            val serverRows = matchCount + if (showAuto) 1 else 0
            minOf(maxHeight, dp(164) + padding + serverRows * dp(57) + if (matchCount == 0) dp(56) else 0)
        }

    fun updateWindowLayout() {
        // Cancels any animator held in the field before applying the computed height. Before the
        // dialog is shown, only the mode changes.
        animator?.cancel()
        if (dialog.isShowing) {
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, computeHeight())
        }
    }

    private fun showKeyboard() {
        // Posted so focus and the keyboard request run after the resize from updateWindowLayout has
        // been queued.
        scrollView.post {
            // Focus is requested again here, inside the posted task, before asking the input
            // method to show.
            searchField.requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(searchField, 0)
        }
    }

    fun filterServers(query: String) {
        // Clears the previous rows, so each call rebuilds the whole list from servers.
        listLayout.removeAllViews()
        // AUTO is shown only for a blank query. A query of only spaces still matches every server,
        // because the text searched always contains the joining space.
        showAuto = query.isBlank()
        val filtered =
            servers.filter {
                (it.name + " " + CountryNames.localizeCountry(it.name)).contains(query, ignoreCase = true)
            }
        matchCount = filtered.size
        if (showAuto) {
            // The result is read as a nullable String. With null, the row shows the lowest-ping
            // wording; otherwise it shows the localized name of the server that was picked.
            val selected = pingSource.invoke() as String?
            addServerRow("AUTO", if (selected == null) "Самый низкий пинг" else "Сейчас: ${CountryNames.localizeCountry(selected)}", "", auto = true)
        }
        for (server in filtered) {
            addServerRow(
                code = server.name.uppercase(Locale.ROOT),
                country = if (server.manual) "Для мобильного интернета" else CountryNames.localizeCountry(server.name),
                latency = when {
                    // A null delay shows a dash, a negative delay shows the no-connection text,
                    // and zero or more shows as "N ms".
                    server.delay == null -> "—"
                    server.delay < 0 -> "нет связи"
                    else -> "${server.delay} ms"
                },
                server = server.name,
            )
        }
        // With no matches, a message is shown. It explains an empty subscription when servers
        // itself is empty, and otherwise says nothing was found.
        if (filtered.isEmpty()) {
            listLayout.addView(
                makeText(
                    if (servers.isEmpty()) {
                        "В подписке нет серверов по странам. Обновите подписку в разделе «Аккаунт и подписка»."
                    } else {
                        "Ничего не найдено"
                    },
                    14f,
                    mutedColor,
                ).apply { setPadding(dp(10), dp(12), dp(10), dp(12)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    fun addServerRow(
        code: String,
        country: String,
        latency: String,
        auto: Boolean = false,
        server: String = code,
    ) {
        // The AUTO row is selected when AUTO is current; other rows only when AUTO is not current and the name matches.
        val selected = if (auto) isAuto else !isAuto && server == currentServer
        val row = LinearLayout(context)
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dp(10), 0, dp(10), 0)
        row.minimumHeight = dp(56)
        row.background =
            roundedBackground(if (selected && !isDark) { Color.parseColor("#f0f3d2") } else { backgroundColor }, 10).apply {
                if (selected && isDark) setStroke(dp(1), accentColor)
            }
        row.isClickable = true
        row.isFocusable = true
        row.contentDescription = if (auto) "AUTO, Автоматический выбор" else "$code, $country, $latency"
        row.isSelected = selected
        if (auto) {
            row.addView(
                CircleView(context, accentColor, true),
                LinearLayout.LayoutParams(dp(8), dp(8)).apply { rightMargin = dp(12) },
            )
        } else {
            row.addView(
                FrameLayout(context).apply {
                    addView(CountryFlagView(context, code), FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER))
                },
                LinearLayout.LayoutParams(dp(40), dp(36)).apply { rightMargin = dp(12) },
            )
        }
        val labels = LinearLayout(context)
        labels.orientation = LinearLayout.VERTICAL
        val primary =
            makeText(if (auto) "AUTO · Самый быстрый" else code, if (auto) 14f else 13f, textColor).apply { typeface = Typeface.DEFAULT_BOLD }
        labels.addView(primary)
        val secondary = makeText(country, 12f, mutedColor).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) } }
        labels.addView(secondary)
        row.addView(labels, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (!auto) {
            row.addView(
                makeText(latency, 12f, mutedColor).apply {
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        leftMargin = dp(8)
                        rightMargin = dp(12)
                    }
                },
            )
        }
        row.addView(
            CircleView(context, if (selected) { if (isDark) accentColor else Color.parseColor("#52600d") } else { mutedColor }, selected),
            LinearLayout.LayoutParams(dp(10), dp(10)),
        )
        // The click listener receives the original name and the auto flag, not the displayed code.
        row.setOnClickListener(ServerClickListener(this, auto, server))
        listLayout.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))
        // Each row is followed by a 1 dp divider; computeHeight's 57 dp per row counts it.
        listLayout.addView(
            View(context).apply { setBackgroundColor(Color.parseColor(if (isDark) "#252525" else "#dedbd5")) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)),
        )
    }

    fun roundedBackground(
        color: Int,
        radius: Int,
    ): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(color)
        // The radius is given in dp and converted, so 28 becomes about 74 px at a density of
        // 2.625.
        drawable.cornerRadius = dp(radius).toFloat()
        return drawable
    }

    fun makeText(
        text: String,
        size: Float,
        color: Int,
    ) = TextView(context).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        gravity = Gravity.CENTER_VERTICAL
        // Turning off font padding keeps text vertically centred within the fixed row and button
        // heights.
        includeFontPadding = false
    }

    /**
     * Rounds to the nearest pixel: 38 dp at a density of 2.625 gives 99.75 + 0.5, which truncates
     * to 100 px.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
