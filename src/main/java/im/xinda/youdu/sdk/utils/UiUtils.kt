/*
 * A helper singleton for chat and screen UI. It handles taps on chat spans: it hides the keyboard,
 * waits for a live activity, and then opens a web page or vote page or shows an action list for
 * copy, dial, SMS, email or save-contact. It also restyles a SearchView, checks audio/video and
 * phone-identify prerequisites, draws tiled diagonal watermarks, derives gray watermark colours
 * from a mean brightness, and tints the status bar. The shared flag ChatAdapter.isShowDialog is
 * set when a span is tapped, and each path must clear it again, or later taps are ignored.
 */
package im.xinda.youdu.sdk.utils

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.os.Build
import android.text.SpannableStringBuilder
import android.util.Pair
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import im.xinda.youdu.sdk.YouduSDK
import im.xinda.youdu.sdk.impl.YDApiClient
import im.xinda.youdu.sdk.lib.log.Logger
import im.xinda.youdu.sdk.lib.task.Task
import im.xinda.youdu.sdk.lib.task.TaskManager
import im.xinda.youdu.sdk.model.LoginModel
import im.xinda.youdu.ui.R
import im.xinda.youdu.ui.activities.BaseActivity
import im.xinda.youdu.ui.adapter.ChatAdapter
import im.xinda.youdu.ui.dialog.ContactConfirmDialog
import im.xinda.youdu.ui.dialog.ListDialog
import im.xinda.youdu.ui.presenter.ActivityDispatcher
import im.xinda.youdu.ui.presenter.PermissionPresenter

object UiUtils {
    /**
     * These bitmaps are created once, when the object is first used, and every caller shares the
     * same instances.
     */
    val unselectedBitmap = getBitmap(R.drawable.checkbox_off_click)
    val selectedBitmap = getBitmap(R.drawable.checkbox_click)
    val fixedBitmap = getBitmap(R.drawable.checkbox_ban)
    val banBitmap = getBitmap(R.drawable.checkbox_off_ban)
    val unselectedWithTickBitmap = getBitmap(R.drawable.checkbox_gallary)
    val logo = getBitmap(R.drawable.a10)
    val mettingBitmap = getBitmap(R.drawable.ic_meeting)

    /**
     * Shows a two-button confirm dialog. The button handling lives in UiUtilsOpenMobileClosure,
     * which receives the dialog so it can act on it.
     */
    fun openMobile(context: Context) {
        val dialog = ContactConfirmDialog(context)
        dialog.setFirstButton(getString(R.string.determine))
            .setSecondButton(getString(R.string.cancel))
            .setTitle(getString(R.string.leave_contact_to_us))
            .setDialogButtonClick(UiUtilsOpenMobileClosure(dialog)).show()
    }

    /**
     * Entry point for a tap on a span. While isShowDialog is true, further taps are dropped, so
     * one tap cannot stack a second dialog. The flag is raised here and cleared later, either by
     * showSpanAction for web links or by an item click in showAction.
     */
    fun onTouchableSpanClick(context: Context, widget: View, touchableSpan: TouchableSpan) {
        if (ChatAdapter.isShowDialog) {
            return
        }
        ChatAdapter.isShowDialog = true
        val spanType = touchableSpan.spanType
        val enableSSO = touchableSpan.enableSSO
        val sessionId = touchableSpan.sessionId
        closeKeyBoardAndShowAction(
            spanType,
            context,
            touchableSpan.content,
            enableSSO,
            sessionId,
            widget
        )
    }

    /**
     * Chooses a reaction by span type. Type 1 opens the content as a web page, or the open-mobile
     * dialog for one special value, and clears the flag at once. Types 2, 3 and 4 build the action
     * list passed to showAction: 2 gives copy/call/save, 3 adds send, and 4 gives copy/email. Any
     * other type logs an error and still calls showAction with an empty list.
     */
    private fun showSpanAction(
        context: Context, spanType: Int, title: Boolean,
        content: String, enableSSO: Boolean, vararg parms: String
    ) {
        val list = ArrayList<String>()
        when (spanType) {
            1 -> {
                ChatAdapter.isShowDialog = false
                if ("youdu://open_mobile" == content) {
                    openMobile(context)
                    return
                }
                // preGotoWeb is set before the navigation call, so it is already true when the web
                // page opens.
                ChatAdapter.preGotoWeb = true
                ActivityDispatcher.gotoYouduWebWithImplicit(context, Utils.toFullUrl(content), enableSSO)
                return
            }
            2 -> {
                list.add(TouchableSpan.TAG_COPY)
                list.add(TouchableSpan.TAG_CALL)
                list.add(TouchableSpan.TAG_SAVE)
            }
            3 -> {
                list.add(TouchableSpan.TAG_COPY)
                list.add(TouchableSpan.TAG_CALL)
                list.add(TouchableSpan.TAG_SEND)
                list.add(TouchableSpan.TAG_SAVE)
            }
            4 -> {
                list.add(TouchableSpan.TAG_COPY)
                list.add(TouchableSpan.TAG_EMAIL)
            }
            else -> Logger.error("can't found span style error")
        }
        showAction(context, title, content, list, *parms)
    }

    /**
     * The context must be an Activity, because the cast throws otherwise. If that activity is
     * finishing, the action is deferred to whichever activity YouduSDK reports as current, so the
     * dialog is not attached to a dying window.
     */
    private fun showActionAndControl(
        context: Context, spanType: Int, title: Boolean,
        content: String, enableSSO: Boolean, vararg parms: String
    ) {
        if ((context as Activity).isFinishing) {
            YouduSDK.currentActivityWithCallback(object : TaskCallback<Activity> {
                override fun onFinished(activity: Activity) {
                    showSpanAction(activity, spanType, title, content, enableSSO, *parms)
                    // The callback unregisters itself after its first delivery, so the action runs
                    // only once.
                    YouduSDK.clearActivityCallBack(this)
                }
            })
        } else {
            showSpanAction(context, spanType, title, content, enableSSO, *parms)
        }
    }

    private fun closeKeyBoardAndShowAction(
        spanType: Int, context: Context, data: String, enableSSO: Boolean,
        sessionId: String?, view: View
    ) {
        // Types 1 and 5 first hide the keyboard and act 85 ms later. Type 5 parses data as a Long
        // vote id, so non-numeric data throws, and it needs a BaseActivity. All other types skip
        // the delay. No extra params are passed on this path, so the save dialog later receives
        // null group and owner.
        if (spanType == 1 || spanType == 5) {
            // 先隐藏键盘，延迟后再处理
            Utils.hideKeyboard(context, view)
            TaskManager.getMainExecutor().postDelayed(object : Task() {
                override fun run() {
                    if (spanType == 5) {
                        ChatAdapter.isShowDialog = false
                        ActivityDispatcher.gotoVoteWeb(context as BaseActivity, sessionId, data.toLong())
                    } else {
                        showActionAndControl(context, spanType, true, data, enableSSO)
                    }
                }
            }, 85)
        } else {
            showActionAndControl(context, spanType, true, data, enableSSO)
        }
    }

    /**
     * Shows content, titled when title is true, with the given action labels. Each click clears
     * isShowDialog first. The item "/out_side" returns before dismiss, leaving the dialog as it
     * is. Any other item dismisses the dialog and runs its action on content.
     */
    fun showAction(
        context: Context, title: Boolean, content: String,
        list: List<String>, vararg params: String
    ) {
        val dialog = ListDialog(context, list)
        if (title) {
            dialog.setTitle(content)
        }
        dialog.setOnItemClickListener { item: String ->
            ChatAdapter.isShowDialog = false
            if ("/out_side" == item) {
                return@setOnItemClickListener
            }
            dialog.dismiss()
            when (item) {
                TouchableSpan.TAG_CALL -> {
                    val phoneUri = Uri.parse("tel:" + content)
                    // ACTION_DIAL opens the dialer with the number filled in. It does not place
                    // the call.
                    context.startActivity(Intent(Intent.ACTION_DIAL, phoneUri))
                }
                TouchableSpan.TAG_SEND -> {
                    val smsToUri = Uri.parse("smsto:" + content)
                    ActivityDispatcher.implicitStartActivity(context,
                        Intent(Intent.ACTION_SENDTO, smsToUri), getString(R.string.no_sms_app))
                }
                TouchableSpan.TAG_COPY -> {
                    val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // After copying, the context is cast to BaseActivity to show the hint, so this
                    // action needs that type.
                    cmb.text = content
                    (context as BaseActivity).showHint(getString(R.string.copy_successfully), true)
                }
                TouchableSpan.TAG_EMAIL -> {
                    val emailToUri = Uri.parse("mailto:$content")
                    ActivityDispatcher.implicitStartActivity(context,
                        Intent(Intent.ACTION_SENDTO, emailToUri), getString(R.string.no_email_app))
                }
                // Save opens a second list offering a new contact or an existing one. Only the
                // new-contact path uses params.
                TouchableSpan.TAG_SAVE -> {
                    val saveList = ArrayList<String>()
                    saveList.add(TouchableSpan.TAG_CREATE)
                    saveList.add(TouchableSpan.TAG_EXIST)
                    val saveDialog = ListDialog(context, saveList)
                    saveDialog.setOnItemClickListener { saveItem: String ->
                        if ("/out_side" == saveItem) {
                            return@setOnItemClickListener
                        }
                        saveDialog.dismiss()
                        // params are positional: index 0 is the group id and index 1 is the owner
                        // name. For example, with one param, groupId is that value and ownerName
                        // is null.
                        val groupId = if (params.isNotEmpty()) params[0] else null
                        val ownerName = if (params.size > 1) params[1] else null
                        when (saveItem) {
                            TouchableSpan.TAG_CREATE -> ActivityDispatcher
                                .gotoCreateContract(context, ownerName, groupId, content)
                            TouchableSpan.TAG_EXIST -> ActivityDispatcher
                                .gotoAppendToExistContract(context, null, null, content)
                        }
                    }
                    saveDialog.show()
                }
            }
        }
        dialog.show()
    }

    /**
     * Restyles the inner views of an appcompat SearchView, which are found by their framework ids.
     * The layout-param casts require LinearLayout parents. A null context returns with no change.
     */
    fun customMadeSearchView(context: Context?, searchView: SearchView) {
        // 自定义searchView的样式
        context ?: return
        val editFrame = searchView.findViewById<View>(R.id.search_edit_frame)
        editFrame.setBackgroundResource(R.drawable.input_line_click)
        var layoutParams = editFrame.layoutParams as LinearLayout.LayoutParams
        // The edit frame gets 8dp top and bottom margins and a 16dp right margin, converted to
        // pixels for this context.
        layoutParams.setMargins(0, Utils.dip2px(context, 8f), Utils.dip2px(context, 16f), Utils.dip2px(context, 8f))
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        editFrame.layoutParams = layoutParams

        val searchPlate = searchView.findViewById<View>(R.id.search_plate)
        searchPlate.background = null

        val textView = searchView.findViewById<View>(R.id.search_src_text) as AutoCompleteTextView
        layoutParams = textView.layoutParams as LinearLayout.LayoutParams
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.setMargins(0, 0, 0, 0)
        textView.layoutParams = layoutParams
        textView.setPadding(
            Utils.dip2px(context, 2f),
            Utils.dip2px(context, 2f),
            Utils.dip2px(context, 2f),
            Utils.dip2px(context, 2f)
        )
        textView.textSize = 14f
        textView.textSize
        textView.hint = SpannableStringBuilder(getString(R.string.search))
        textView.setHintTextColor(ContextCompat.getColor(context, R.color.search_hint))
        val closeButton = searchView.findViewById<View>(R.id.search_close_btn) as ImageView
        closeButton.setPadding(0, 0, 0, 0)
        closeButton.setImageDrawable(getDrawable(R.drawable.a200_030))
    }


    /**
     * Calls back false without trying the engine in three cases: no context, audio/video hidden by
     * settings, or the Agora model not open. In the last case it also shows an alert when the
     * activity is still alive and asks the model to refresh its info. Otherwise the result comes
     * later from initRtcEngine.
     */
    fun canGotoVideoConference(context: Context?, callback: TaskCallback<Boolean>) {
        if (null == context) {
            callback.onFinished(false)
            return
        }
        if (!YDApiClient.modelManager.getSettingModel().showAudioVideo()) {
            callback.onFinished(false)
            return
        }
        if (!YDApiClient.modelManager.getAgoraModel().isOpen) {
            if (context is BaseActivity && !context.isFinishing) {
                context.showAlterDialog(getString(R.string.voip_unconfigured))
            }
            YDApiClient.modelManager.getAgoraModel().updateAgoraInfo()
            callback.onFinished(false)
            return
        }
        // The callback receives the engine's init state. On failure, a live BaseActivity also
        // shows the invalid-app-id message, formatted with code 101.
        YDApiClient.modelManager.getAgoraModel().workerThread.initRtcEngine { state: Boolean ->
            if (!state &&
                context is BaseActivity && !context.isFinishing
            ) {
                val message = getString(R.string.fs_voip_app_id_invalid, 101)
                context.showAlterDialog(message)
            }
            callback.onFinished(state)
        }
    }

    /**
     * Runs only for an authed user with phone identify switched on. If both the phone-listen
     * permissions and the overlay permission are granted, nothing changes. Otherwise the feature
     * is switched off and a message naming the missing permission(s) is handed to the current
     * activity through the closure.
     */
    fun checkPhoneIdentifyPermissionAndTurnOffIfCancelAuthored(context: Context) {
        if (LoginModel.isAuthed() && YDApiClient.modelManager.collectionModel.isOpenPhoneIdentify) {
            val floatWindowPermission = PermissionPresenter.checkAlterWindow()
            val phonePermission = PermissionPresenter
                .checkSelfPermissions(context, PermissionPresenter.permissionsListenPhone)
            if (phonePermission && floatWindowPermission) {
                return
            }
            YDApiClient.modelManager.collectionModel.setIsOpenPhoneIdentify(false)
            // When both permissions are missing, the two names are joined through fs2_and. When
            // one is missing, only that permission's name is used.
            val message = if (!phonePermission && !floatWindowPermission) {
                getString(R.string.fs2_and, getString(R.string.phone_permission), getString(R.string.alert_window_permission))
            } else {
                getString(if (!phonePermission) {
                    R.string.phone_permission
                } else {
                    R.string.alert_window_permission
                })
            }
            YouduSDK.currentActivityWithCallback(UiUtilsCheckPhoneIdentifyPermissionAndTurnOffIfCancelAuthoredClosure(message, context))
        }
    }

    /**
     * Two lines, user name then Chinese name, and the second line is empty when chsName is null.
     * For example, user "u1" with no chsName gives "u1\n", which split later turns into ["u1",
     * ""].
     */
    val waterMarkText: String
        get() {
            val accountInfo = YDApiClient.modelManager.getYdAccountInfo()
            return accountInfo.userName + '\n' + (accountInfo.chsName ?: "")
        }

    /**
     * Renders one watermark tile. Its geometry matches a drawWaterMark cell for a canvas of the
     * same width. For width 1080: w=360, h=150, and the bitmap is 432 by 222, since 52+20 px of
     * padding is added to each side. The text starts 20 px in, which drawWaterMark1 offsets by
     * drawing at -20.
     */
    fun createWaterMarkItem(width: Int, WaterMarkText: String, textSize: Float, textColor: Int): Bitmap {
        val w = width / 3
        val h = w * 5 / 12
        val bw = w + 52 + 10 * 2
        val bh = h + 52 + 10 * 2
        val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
            this.textSize = textSize
            color = textColor
        }
        val t = WaterMarkText.split("\n")
        // Only the first two lines of the text are used, and a single-line text gets an empty
        // second line.
        drawText(canvas, t[0], if (t.size > 1) t[1] else "", w, h, 20, 20, p)
        return bmp
    }

    fun createWaterMark(
        width: Int,
        height: Int,
        WaterMarkText: String,
        textSize: Float,
        textColor: Int,
        backgroundColor: Int
    ): Bitmap {
        // Creates a full-size bitmap and tiles the whole text over it with no scroll offset.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
            this.textSize = textSize
        }
        drawWaterMark(canvas, p, WaterMarkText, 0, textColor, backgroundColor)
        return bmp
    }

    // 沿斜线绘制文字，第二行平行偏移后绘制
    private fun drawText(
        c: Canvas,
        text: String,
        secondText: String,
        width: Int,
        height: Int,
        hOff: Int,
        vOff: Int,
        paint: Paint
    ) {
        // The baseline rises from bottom-left (hOff, height+vOff) to (hOff+width+3/11·width,
        // vOff−3/11·height). For w=360, h=150 and offsets of 20, it runs from (20,170) to
        // (478,-20). Text outside the canvas is clipped.
        val path = Path()
        val x0 = hOff.toFloat()
        val y0 = (height + vOff).toFloat()
        path.moveTo(x0, y0)
        val x1 = (hOff + width + width * 3 / 11).toFloat()
        val y1 = (vOff - height * 3 / 11).toFloat()
        path.lineTo(x1, y1)

        c.drawTextOnPath(text, path, 0f, 0f, paint)
        // An identical second line, including two empty strings, is not drawn twice.
        if (secondText == text) {
            return
        }

        // The second baseline is the first shifted by (height·46/width, 46), so the two stay
        // parallel. For h=150 and w=360, the integer shift is (19, 46).
        val textOffset = height * 46 / width
        val secondPath = Path()
        val offsetX = textOffset.toFloat()
        val offsetY = 46f
        secondPath.moveTo(x0 + offsetX, y0 + offsetY)
        secondPath.lineTo(x1 + offsetX, y1 + offsetY)
        c.drawTextOnPath(secondText, secondPath, 0f, 0f, paint)
    }


    /**
     * Tiles text in rows height = 7/3·h apart, with five slanted copies per row. Each copy is
     * 2/3·w further right and h/2 further down. The start row y = -(offset mod height) - height
     * scrolls the pattern and adds one row above the top. A backgroundColor of 0 skips the fill.
     * The paint keeps textColor afterwards.
     */
    fun drawWaterMark(
        c: Canvas,
        paint: Paint,
        WaterMarkText: String,
        offset: Int,
        textColor: Int,
        backgroundColor: Int
    ) {
        val maxY = c.height - 1
        if (backgroundColor != 0) {
            paint.color = backgroundColor
            c.drawRect(0f, 0f, c.width.toFloat(), maxY.toFloat(), paint)
        }
        paint.color = textColor
        val w = c.width / 3
        val h = w * 5 / 12
        val height = h * 7 / 3
        // For width 1080: w=360, h=150 and height=350. With offset 500, y starts at -(150)-350 =
        // -500, and the row's x positions are -50, 190, 430, 670 and 910.
        var y = -(offset % height) - height
        var x: Int
        val vOff = h / 2
        var i: Int
        while (y <= maxY + height) {
            i = 0
            while (i < 5) {
                x = w * i * 2 / 3 - 50
                var tmpPos: Int = y + vOff * i - 50 * 2
                // Copies ending above the top edge are skipped. Once a copy starts below maxY, the
                // rest of the row is lower still, so the loop breaks.
                if (tmpPos + h >= 0) {
                    if (tmpPos > maxY) {
                        break
                    }
                    drawText(c, WaterMarkText, "", w, h, x, tmpPos, paint)
                }
                i++
            }
            y += height
        }
    }

    /**
     * Uses the same grid as drawWaterMark, but stamps a bitmap from createWaterMarkItem instead of
     * drawing text. The -20 shift cancels the tile's internal 20 px text margin, so the text lands
     * where drawWaterMark would put it.
     */
    fun drawWaterMark1(c: Canvas, paint: Paint, offset: Int, WaterMark: Bitmap) {
        val maxY = c.height - 1
        val w = c.width / 3
        val h = w * 5 / 12
        val height = h * 7 / 3
        var y = -(offset % height) - height
        var i: Int
        while (y <= maxY + height) {
            i = 0
            while (i < 5) {
                val xPos = w * i * 2 / 3 - 50
                val yPos: Int = h / 2 * i + y - 100
                if (yPos + h >= 0) {
                    if (yPos > maxY) {
                        break
                    }
                    c.drawBitmap(WaterMark, xPos.toFloat() - 20, yPos.toFloat() - 20, paint)
                }
                i++
            }
            y += height
        }
    }

    /**
     * Clamps the mean grey to 40..240. Bright inputs (above 127) yield darker greys and dark
     * inputs yield lighter ones: an opaque grey ±90 as first, and a grey ±30 with alpha 76
     * (0.3·255 truncated) as second. For example, 200 gives (110 opaque, 170 at alpha 76), and 10
     * clamps to 40, giving (130, 70).
     */
    fun countTextAndWaterColor(meanColor: Int): android.util.Pair<Int, Int> {
        val backgroundColorLimit = Math.max(Math.min(meanColor, 240), 40)
        val transparency = (0.3 * 255).toInt()
        return if (backgroundColorLimit > 127) {
            android.util.Pair(
                Color.rgb(
                    backgroundColorLimit - 90,
                    backgroundColorLimit - 90,
                    backgroundColorLimit - 90
                ),
                Color.argb(
                    transparency,
                    backgroundColorLimit - 30,
                    backgroundColorLimit - 30,
                    backgroundColorLimit - 30
                )
            )
        } else {
            android.util.Pair(
                Color.rgb(
                    backgroundColorLimit + 90,
                    backgroundColorLimit + 90,
                    backgroundColorLimit + 90
                ),
                Color.argb(
                    transparency,
                    backgroundColorLimit + 30,
                    backgroundColorLimit + 30,
                    backgroundColorLimit + 30
                )
            )
        }
    }


    /**
     * Does nothing below API 23. From API 23, it sets the status bar colour. When the text is not
     * white, it adds the light-status-bar flag to the existing visibility bits, which gives dark
     * icons.
     */
    fun setStatusBarColorIfSupported(
        window: Window,
        statusColor: Int,
        statusTextIsWhite: Boolean = false
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = statusColor
            if (!statusTextIsWhite) {
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }
}
