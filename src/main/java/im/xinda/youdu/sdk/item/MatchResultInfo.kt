/*
 * Search match record whose natural order ranks results, so sorting a list orders it by these
 * rules. Match type decides first, in enum declaration order from Time to Member. Ties are broken
 * by the steps in compareTo, and key exposes the matched slice of content.
 */
package im.xinda.youdu.sdk.item

class MatchResultInfo(
    var matchType: Type,
    var content: String,
    var matchIndex: Int=0,
    var matchLen:Int=0,
    var pinyin: String,
) : Comparable<MatchResultInfo> {
    var time: Long = 0L;
    var isMatchInTitle: Boolean = false
    /**
     * The matched slice of content, so matchIndex plus matchLen must lie within content; e.g.
     * content "hello" with index 1 and length 3 gives "ell".
     */
    val key: String
        get() = (content.substring(matchIndex,matchIndex+matchLen))

    override fun compareTo(other: MatchResultInfo): Int {
        val value = this.matchType.compareTo(other.matchType)
        if (value != 0)
            return value
        // Only for Time matches, the newer time sorts first.
        if(matchType==Type.Time&&this.time!=other.time)
            return -this.time.compareTo(other.time)
        // Longer matches come first: for lengths 5 and 3 the result is 3 - 5 = -2, so the length-5
        // match precedes.
        if (this.matchLen!=other.matchLen)
            return other.matchLen- this.matchLen
        // Among equal lengths, the earlier match position sorts first, then pinyin decides
        // alphabetically.
        if (this.matchIndex!=other.matchIndex)
            return  this.matchIndex-other.matchIndex
        return this.pinyin.compareTo(other.pinyin)
    }

    enum class Type {
        //日期
        Time,
        //手机
        Mobile,
        //座机
        Phone,
        //账号
        Account,
        //消息内容
        Content,
        //简拼
        ShortPinyin,
        //全拼
        Pinyin,
        //群成员
        Member,
    }
}
