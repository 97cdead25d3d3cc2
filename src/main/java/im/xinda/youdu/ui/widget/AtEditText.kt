/*
 * Keeps the @-mention spans in atMsgInfos in step with user edits: a TextWatcher sends each user
 * change through a removal pass and then an insertion pass, which shift, drop or erase mention
 * ranges. A mention touched by a deletion is erased whole from the text, and a mention overlapped
 * by an insertion is dropped from the list. Multi-character insertions also go through
 * replaceExpress, which swaps matched expression codes for ExpressUtils expressions. Every edit
 * made by this code runs with isCodeChangeEdittext set, so the watcher ignores the callbacks those
 * edits cause.
 */
package im.xinda.youdu.ui.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Pair
import androidx.appcompat.widget.AppCompatEditText
import im.xinda.youdu.sdk.item.AtMsgInfo
import im.xinda.youdu.sdk.utils.ExpressUtils
import im.xinda.youdu.sdk.utils.SpannableStringParser
import java.util.Collections

class AtEditText : AppCompatEditText {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // A replacement reports before>0 and count>0 together; removal is handled first, then
            // insertion at the same start.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (isCodeChangeEdittext) {
                    return
                }
                if (before > 0) {
                    updateForStringRemove(start, before)
                }
                if (count > 0) {
                    updateForStringAdd(start, count)
                }
            }

        })
    }

    private fun updateForStringAdd(start: Int, count: Int): Boolean {
        isCodeChangeEdittext = true

        // The return value is ignored, and the call is made only to drop any mention that overlaps
        // the inserted span. For example, a mention covering 5..8 is dropped when text is typed at
        // 7.
        getDeleteRange(start, count)

        var i = 0
        while (i < atMsgInfos.size) {
            // Mentions starting at or after the insertion point move right by count.
            if (atMsgInfos[i].start >= start) {
                atMsgInfos[i].start += count
            }
            i++
        }

        // Single keystrokes skip expression replacement; a paste or any other multi-character
        // insert is scanned.
        if (!isAddForCode && count > 1) {
            val editableText = this.text?.subSequence(start, start + count)
            this.replaceExpress(editableText.toString(), start)
        }

        setSelection(start + count)
        isCodeChangeEdittext = false
        return true
    }

    private var isAddForCode = false

    private fun updateForStringRemove(start: Int, count: Int) {
        var start = start
        var count = count

        val deleteRange = getDeleteRange(start, count)
        if (!deleteRange.isEmpty()) {
            isCodeChangeEdittext = true
            Collections.sort(deleteRange) { p0, p1 ->
                p0.first - p1.first
            }
            val fistStart = deleteRange[0].first
            val min = Math.min(start, fistStart!!)
            val max = Math.max(
                start + count,
                deleteRange[deleteRange.size - 1].second!! + 1
            )
            // The user's count characters are already gone, so only max - count more remain to
            // delete. Example: mention at 5..8, user deletes offset 8 (start 8, count 1), so min
            // is 5, max is 9, and delete(5, 8) removes the leftover 5..7.
            this.editableText.delete(min, max - count)
            this.setSelection(min)
            // From here on the whole erased span counts as the deletion. In the example the shift
            // below moves later mentions by 4, so a mention at 10 becomes 6.
            count = max - min
            start = min
            isCodeChangeEdittext = false
        }

        var i = 0
        while (i < this.atMsgInfos.size) {
            if (this.atMsgInfos[i].start > start) {
                this.atMsgInfos[i].start -= count
            }
            i++
        }
    }

    /**
     * Set while this class edits the text itself, so that onTextChanged skips the callbacks those
     * edits trigger.
     */
    var isCodeChangeEdittext = false

    /**
     * 删除@的对象的区间范围
     */
    private fun getDeleteRange(start: Int, count: Int): List<Pair<Int, Int>> {
        // A mention's inclusive range is start..start+count-1. It overlaps the edit when the edit
        // starts inside it, ends inside it, or covers it entirely. Each overlapping mention is
        // removed from atMsgInfos and returned as an inclusive Pair.
        val rangeList: MutableList<Pair<Int, Int>> = ArrayList()
        var i = 0
        while (i < this.atMsgInfos.size) {
            val atStart = this.atMsgInfos[i].start
            val atCount = this.atMsgInfos[i].count
            val atEnd = atStart + atCount - 1
            val end = start + count - 1
            if (atStart <= start && start <= atEnd
                || atStart <= end && end <= atEnd
                || start < atStart && end > atEnd
            ) {
                this.atMsgInfos.removeAt(i)
                // Step back so that the element which slid into index i after the removal is still
                // checked.
                --i
                rangeList.add(Pair(atStart, atEnd))
            }
            ++i
        }

        return rangeList
    }

    private var atColor = -1

    private fun replaceExpress(str: String?, start: Int) {
        // Text containing neither "@" nor "/:" is left untouched.
        if (str!!.contains("@") || str.contains("/:")) {
            // Offset in str just past the last handled match; adding start turns offsets in str
            // into offsets in the editor.
            var matchExpressionNow = 0
            val stringParser = SpannableStringParser()
            stringParser.matchExpression(str, object : SpannableStringParser.OnExpression {
                override fun onRange(position: Int, sign: String?, index: Int) {
                    // Text between the previous match and this one is written back unchanged
                    // before the matched sign is replaced by the expression for index.
                    if (position > matchExpressionNow) {
                        editableText.replace(
                            matchExpressionNow + start,
                            position + start,
                            str.substring(matchExpressionNow, position)
                        )
                    }
                    matchExpressionNow = position + sign!!.length
                    editableText.replace(
                        start + position,
                        start + matchExpressionNow,
                        ExpressUtils.getExpression(context, index)
                    )
                }

                override fun onRangePrefix(
                    position: Int,
                    prefix: String?,
                    index: Int
                ): String? {
                    return str
                }
            })
            // Writes back the tail after the last match in the same way.
            if (matchExpressionNow < str.length) {
                editableText.replace(
                    matchExpressionNow + start,
                    str.length + start,
                    str.substring(matchExpressionNow, str.length)
                )
            }
        }
    }

    /**
     * Mention spans in editor offsets, each with a start and a count; the watcher shifts entries
     * or removes them as the text changes.
     */
    val atMsgInfos = ArrayList<AtMsgInfo>()


}
