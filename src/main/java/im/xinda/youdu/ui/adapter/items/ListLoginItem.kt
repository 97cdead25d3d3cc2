/*
 * Models a Login-type list row with an empty tag, identified by gid, with connect defaulting to
 * false.
 */
package im.xinda.youdu.ui.adapter.items

import im.xinda.youdu.ui.adapter.base.Item

class ListLoginItem(
        val gid : Long,
        val connect: Boolean = false,
        clickable: Boolean = true) : Item("", clickable){
    init {
        this.type = Type.Login
    }

}
