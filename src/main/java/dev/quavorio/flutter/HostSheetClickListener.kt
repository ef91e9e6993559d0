/*
 * Adapts an Android dialog button press to HostSheets. Action 0 goes to onPositiveButtonClick and
 * any other value to onNeutralButtonClick, passing the stored choices, selection and channel
 * result together with the dialog and the clicked index.
 */
package dev.quavorio.flutter

import android.content.DialogInterface

import io.flutter.plugin.common.MethodChannel

/** 对话框点击回传：按 [action] 交给 [HostSheets] 的对应处理。 */
internal class HostSheetClickListener(
    private val choices: List<*>,
    private val selected: kotlin.jvm.internal.Ref.BooleanRef,
    private val result: MethodChannel.Result,
    private val action: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        when (action) {
            0 -> HostSheets.onPositiveButtonClick(choices, selected, result, di, which)
            else -> HostSheets.onNeutralButtonClick(choices, selected, result, di, which)
        }
    }
}
