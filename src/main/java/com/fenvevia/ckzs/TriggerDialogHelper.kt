package com.fenvevia.ckzs

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.text.InputType
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

/**
 * 卡片触发规则编辑弹窗：条件（数据项 / 比较符 / 阈值）、AND/OR、冷却、播放次数、免打扰、条件不满足时中断。
 * 规则按 TriggerEvaluator 读取的形式写回 cardTriggers（每个声音文件一条）。
 */
class TriggerDialogHelper(
    private val activity: Activity,
    private val ui: UiHelper,
    private val isDarkMode: Boolean,
    private val handler: Handler
) {

    interface Listener {
        fun onTriggersChanged()
    }

    companion object {
        /** TriggerEvaluator.compareValue 认识的比较符 */
        val OPERATORS = listOf("eq", "neq", "gt", "lt", "gte", "lte", "contains", "startsWith", "endsWith")
        val OPERATOR_LABELS = listOf("等于", "不等于", "大于", "小于", "大于等于", "小于等于", "包含", "开头是", "结尾是")
    }

    private class ConditionRow(val view: LinearLayout, val key: Spinner, val operator: Spinner, val threshold: EditText)

    fun show(
        soundFile: String,
        title: String,
        cardTriggers: MutableList<CardTrigger>,
        keyOptions: Pair<List<String>, List<String>>,
        flatData: Map<String, Any?>,
        listener: Listener
    ) {
        val existing = cardTriggers.firstOrNull { it.soundFile == soundFile }
        val (keys, labels) = keyOptions
        val rows = mutableListOf<ConditionRow>()

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8))
            setBackgroundColor(ui.dialogBgColor(isDarkMode))
        }
        val condList = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(condList)

        fun addRow(cond: TriggerCondition?) {
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            val keySpinner = Spinner(activity).apply {
                adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
                setSelection(keys.indexOf(cond?.dataKey).coerceAtLeast(0))
            }
            val opSpinner = Spinner(activity).apply {
                adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, OPERATOR_LABELS)
                setSelection(OPERATORS.indexOf(cond?.operator).coerceAtLeast(0))
            }
            val threshold = EditText(activity).apply {
                setText(cond?.threshold ?: "")
                // 当前数据值作提示，方便填写阈值
                hint = flatData[keys.getOrNull(keySpinner.selectedItemPosition)]?.toString() ?: "阈值"
                setTextColor(ui.textColor(isDarkMode))
                setSingleLine()
            }
            val remove = TextView(activity).apply {
                text = "✕"; textSize = 16f; setTextColor(0xFFF44336.toInt())
                setPadding(ui.dp(10), 0, ui.dp(4), 0)
            }
            row.addView(keySpinner, LinearLayout.LayoutParams(0, -2, 1.2f))
            row.addView(opSpinner, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(threshold, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(remove)
            val entry = ConditionRow(row, keySpinner, opSpinner, threshold)
            remove.setOnClickListener { condList.removeView(row); rows.remove(entry) }
            rows.add(entry)
            condList.addView(row)
        }
        existing?.conditions?.forEach { addRow(it) }
        if (rows.isEmpty()) addRow(null)

        val addBtn = TextView(activity).apply {
            text = "+ 添加条件"; textSize = 14f; setTextColor(0xFF2196F3.toInt())
            setPadding(0, ui.dp(8), 0, ui.dp(8))
            setOnClickListener { addRow(null) }
        }
        content.addView(addBtn)

        fun label(text: String) = TextView(activity).apply { this.text = text; setTextColor(ui.textColor(isDarkMode)) }
        fun numberField(value: String) = EditText(activity).apply {
            setText(value); inputType = InputType.TYPE_CLASS_NUMBER; setTextColor(ui.textColor(isDarkMode))
        }
        fun check(text: String, checked: Boolean) = CheckBox(activity).apply {
            this.text = text; isChecked = checked; setTextColor(ui.textColor(isDarkMode))
        }

        val andMode = check("所有条件都满足（AND），否则任一满足（OR）", existing?.logicMode == "AND")
        content.addView(andMode)
        content.addView(label("冷却（秒）"))
        val cooldown = numberField((existing?.cooldownSec ?: 5L).toString())
        content.addView(cooldown)
        content.addView(label("播放次数（0 = 循环）"))
        val playCount = numberField((existing?.playCount ?: 1).toString())
        content.addView(playCount)
        val dnd = check("免打扰时段不触发", existing?.dndEnabled ?: true)
        content.addView(dnd)
        val interrupt = check("条件不满足时停止播放", existing?.interruptOnFail ?: true)
        content.addView(interrupt)

        val scroll = ScrollView(activity).apply { addView(content) }
        val builder = AlertDialog.Builder(activity)
            .setTitle("触发规则：$title")
            .setView(scroll)
            .setPositiveButton("保存") { _, _ ->
                val conditions = rows.map { r ->
                    val k = r.key.selectedItemPosition.coerceAtLeast(0)
                    TriggerCondition(keys[k], OPERATORS[r.operator.selectedItemPosition.coerceAtLeast(0)],
                        r.threshold.text.toString().trim(), labels[k])
                }.filter { it.threshold.isNotEmpty() }
                cardTriggers.removeAll { it.soundFile == soundFile }
                if (conditions.isNotEmpty()) {
                    cardTriggers.add(CardTrigger(
                        soundFile, conditions,
                        if (andMode.isChecked) "AND" else "OR",
                        cooldown.text.toString().toLongOrNull() ?: 5L,
                        playCount.text.toString().toIntOrNull() ?: 1,
                        dnd.isChecked, interrupt.isChecked
                    ))
                }
                listener.onTriggersChanged()
            }
            .setNegativeButton(activity.getString(R.string.cancel), null)
        if (existing != null) {
            builder.setNeutralButton("删除规则") { _, _ ->
                cardTriggers.removeAll { it.soundFile == soundFile }
                listener.onTriggersChanged()
            }
        }
        val dialog = builder.create()
        dialog.show()
        dialog.window?.decorView?.setBackgroundColor(ui.dialogBgColor(isDarkMode))
    }
}
