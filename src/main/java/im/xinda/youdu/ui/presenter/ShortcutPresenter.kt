/*
 * Builds three launcher shortcuts for search, scan and workbench, and publishes them as the app's
 * set of dynamic shortcuts. It does nothing below API 25, where ShortcutManager is absent. Each
 * shortcut carries its own action string and an explicit component pointing at MainActivity. The
 * launcher therefore always opens that activity, and the action tells it which feature was chosen.
 */
package im.xinda.youdu.ui.presenter

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import im.xinda.youdu.sdk.lib.utils.PackageUtils
import im.xinda.youdu.sdk.utils.LanguageUtil
import im.xinda.youdu.ui.R
import java.util.Arrays

// Android 7.1.1 launcher shortcut
object ShortcutPresenter {
    fun createAll(context: Context) {
        // ShortcutManager and ShortcutInfo only exist from N_MR1 (API 25), so older devices return
        // before touching them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return
        }
        val manager = context.getSystemService<ShortcutManager>(ShortcutManager::class.java)!!
        manager.dynamicShortcuts.size

        val pkgName = PackageUtils.getPackageName(context)

        // 搜索
        val intent1 = Intent("SHORTCUT_SEARCH_NOTIFICATION")
        intent1.`package` = pkgName
        // Setting both package and component makes the intent explicit; only the action differs
        // between the three shortcuts once they reach MainActivity.
        intent1.component = ComponentName(pkgName, "im.xinda.youdu.ui.activities.MainActivity")
        // The id identifies this shortcut to ShortcutManager and must be unique within the set,
        // which "search", "scan_qrcode" and "workbench" satisfy.
        val shortCut1 = ShortcutInfo.Builder(context, "search")
                .setShortLabel(LanguageUtil.getString(R.string.search))
                .setLongLabel(LanguageUtil.getString(R.string.search))
                .setIcon(Icon.createWithResource(context, R.drawable.a1000_059))
                .setIntent(intent1)
                .build()

        // 扫一扫
        val intent2 = Intent("SHORTCUT_SCAN_NOTIFICATION")
        intent2.`package` = pkgName
        intent2.component = ComponentName(pkgName, "im.xinda.youdu.ui.activities.MainActivity")
        val shortCut2 = ShortcutInfo.Builder(context, "scan_qrcode")
                .setShortLabel(LanguageUtil.getString(R.string.scan_it))
                .setLongLabel(LanguageUtil.getString(R.string.scan_it))
                .setIcon(Icon.createWithResource(context, R.drawable.a1000_060))
                .setIntent(intent2)
                .build()

        // 工作台
        val intent3 = Intent("SHORTCUT_WORKER_NOTIFICATION")
        intent3.`package` = pkgName
        intent3.component = ComponentName(pkgName, "im.xinda.youdu.ui.activities.MainActivity")
        val shortCut3 = ShortcutInfo.Builder(context, "workbench")
                .setShortLabel(LanguageUtil.getString(R.string.workbench))
                .setLongLabel(LanguageUtil.getString(R.string.workbench))
                .setIcon(Icon.createWithResource(context, R.drawable.a1000_061))
                .setIntent(intent3)
                .build()

        // Assigning dynamicShortcuts replaces any previously published dynamic set, so calling
        // this again leaves these three shortcuts rather than adding more.
        manager.dynamicShortcuts = Arrays.asList(shortCut1, shortCut2, shortCut3)
    }
}
