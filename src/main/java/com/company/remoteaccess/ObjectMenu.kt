/*
 * Shows a list dialog of actions for one object header and routes the chosen item to the caller's
 * callbacks; rename first opens a text-entry dialog and delete first asks for confirmation, so
 * neither callback runs until the user confirms. Nothing here touches storage itself.
 */
package com.company.remoteaccess

import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

// The object header's menu of both tabs: rename, move up / down, delete the object (its stations
// stay, ungrouped). [objects] is the order the list shows; the callbacks change the tab's own store.

internal fun Fragment.showObjectMenu(
    obj: String, objects: List<String>, rename: (String) -> Unit, move: (up: Boolean) -> Unit, delete: () -> Unit,
) {
    // Gives -1 when the trimmed name isn't in [objects]; then neither move item is offered.
    val idx = objects.indexOf(obj.trim())

    // Labels and actions stay paired, so the dialog's item index picks the matching action.
    val options = mutableListOf<Pair<String, () -> Unit>>()
    options.add(getString(R.string.action_rename) to { showRenameObjectDialog(obj, rename) })
    if (idx > 0) options.add(getString(R.string.move_up) to { move(true) })
    // With three objects, idx 0 offers only down and idx 2 only up; a single object offers
    // neither.
    if (idx >= 0 && idx < objects.size - 1) options.add(getString(R.string.move_down) to { move(false) })
    options.add(getString(R.string.delete_object) to { confirmDeleteObject(obj, delete) })

    AlertDialog.Builder(requireContext())
        .setTitle(obj)
        .setItems(options.map { it.first }.toTypedArray()) { _, which -> options[which].second() }
        .show()
}

private fun Fragment.showRenameObjectDialog(obj: String, rename: (String) -> Unit) {
    val input = EditText(requireContext()).apply {
        setText(obj)
        setSelection(text.length)
        hint = getString(R.string.hint_object_name)
        setSingleLine()
    }
    // 16dp in pixels, for example 48 at density 3.
    val dp16 = (16 * resources.displayMetrics.density).toInt()
    val container = FrameLayout(requireContext()).apply {
        setPadding(dp16, dp16 / 2, dp16, 0)
        addView(input)
    }
    AlertDialog.Builder(requireContext())
        .setTitle(R.string.rename_object)
        .setView(container)
        .setPositiveButton(R.string.action_save) { _, _ ->
            val newName = input.text.toString().trim()
            // Compared trimmed: a blank or unchanged name closes the dialog without calling
            // [rename].
            if (newName.isNotEmpty() && newName != obj.trim()) rename(newName)
        }
        .setNegativeButton(R.string.action_cancel, null)
        .show()
}

private fun Fragment.confirmDeleteObject(obj: String, delete: () -> Unit) {
    AlertDialog.Builder(requireContext())
        .setTitle(R.string.delete_object)
        .setMessage(getString(R.string.delete_object_confirm, obj))
        .setPositiveButton(R.string.action_delete) { _, _ -> delete() }
        .setNegativeButton(R.string.action_cancel, null)
        .show()
}
