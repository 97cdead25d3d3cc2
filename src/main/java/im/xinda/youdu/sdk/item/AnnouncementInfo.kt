/*
 * Plain mutable holder for an announcement's title, content, gid and time, with numbers defaulting
 * to zero.
 */
package im.xinda.youdu.sdk.item

class AnnouncementInfo(
    var title: String?,
    var content: String?,
    var gid: Long=0L,
    var time: Long=0L,
) {

}
