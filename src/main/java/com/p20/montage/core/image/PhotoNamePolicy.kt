/*
 * Derives a base name from a display name and validates a user-entered rename. The rename is
 * trimmed, and names that are empty, over 80 characters, dot-only, contain path or reserved
 * symbols, or end in a period are rejected. The original file's extension is then re-attached.
 */
package com.p20.montage.core.image

object PhotoNamePolicy {
    fun baseName(displayName: String): String =
        displayName.substringBeforeLast('.', displayName)

    fun renamedDisplayName(input: String, original: String): String = input.trim().also {
        require(it.isNotEmpty() && it.length <= 80 && it != "." && it != "..") {
            "请输入 1 至 80 个字符的名称"
        }
        // Reject control characters and path/reserved symbols; the extension is taken
        // from the original name and appended below.
        require(it.none { ch -> ch.isISOControl() || ch == '/' || ch == '\\' || ch == ':' || ch == '*' || ch == '?' || ch == '"' || ch == '<' || ch == '>' || ch == '|' }) {
            "名称不能包含路径符号或以句点结尾"
        }
        require(!it.endsWith('.')) { "名称不能包含路径符号或以句点结尾" }
    }.let { name ->
        val dot = original.lastIndexOf('.')
        // dot > 0 keeps a leading-dot name such as ".jpg" from donating an extension. Input " trip
        // " with "photo.jpg" gives "trip.jpg".
        val extension = if (dot > 0) original.substring(dot) else ""
        "$name$extension"
    }
}
