/*
 * Holds app-wide constants: a static Bitmap slot for handing a preview image between screens, and
 * the table of phone calling regions. getRegionInfos turns the REGIONS rows into Region objects
 * once and returns that same list on every later call. Each Region picks its display name when
 * getShowRegion is called, from the language of the app's current locale. The cached list
 * therefore follows language changes without being rebuilt.
 */
package im.xinda.youdu.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;

import im.xinda.youdu.sdk.impl.YDApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Const {

    // bitmap handed from ActivityDispatcher.gotoAvatarPreview to AvatarPreviewActivity (too big for an Intent)
    public static Bitmap tempBitmap;

    // calling code, English, Chinese (traditional), Japanese
    private static final String[][] REGIONS = {
            {"81", "Japan", "日本", "日本"},
            {"86", "China Mainland", "中國大陸", "中国本土"},
            {"852", "Hong Kong", "香港", "香港"},
            {"853", "Macao", "澳門", "マカオ"},
            {"886", "Taiwan", "台灣", "台湾"},
            {"82", "South Korea", "韓國", "韓国"},
            {"65", "Singapore", "新加坡", "シンガポール"},
            {"60", "Malaysia", "馬來西亞", "マレーシア"},
            {"66", "Thailand", "泰國", "タイ"},
            {"84", "Vietnam", "越南", "ベトナム"},
            {"63", "Philippines", "菲律賓", "フィリピン"},
            {"62", "Indonesia", "印度尼西亞", "インドネシア"},
            {"855", "Cambodia", "柬埔寨", "カンボジア"},
            {"856", "Laos", "老撾", "ラオス"},
            {"95", "Myanmar", "緬甸", "ミャンマー"},
            {"91", "India", "印度", "インド"},
            {"92", "Pakistan", "巴基斯坦", "パキスタン"},
            {"880", "Bangladesh", "孟加拉", "バングラデシュ"},
            {"94", "Sri Lanka", "斯里蘭卡", "スリランカ"},
            {"977", "Nepal", "尼泊爾", "ネパール"},
            {"976", "Mongolia", "蒙古", "モンゴル"},
            {"1", "United States", "美國", "アメリカ"},
            {"1", "Canada", "加拿大", "カナダ"},
            {"52", "Mexico", "墨西哥", "メキシコ"},
            {"55", "Brazil", "巴西", "ブラジル"},
            {"54", "Argentina", "阿根廷", "アルゼンチン"},
            {"56", "Chile", "智利", "チリ"},
            {"57", "Colombia", "哥倫比亞", "コロンビア"},
            {"51", "Peru", "秘魯", "ペルー"},
            {"44", "United Kingdom", "英國", "イギリス"},
            {"353", "Ireland", "愛爾蘭", "アイルランド"},
            {"33", "France", "法國", "フランス"},
            {"49", "Germany", "德國", "ドイツ"},
            {"39", "Italy", "意大利", "イタリア"},
            {"34", "Spain", "西班牙", "スペイン"},
            {"351", "Portugal", "葡萄牙", "ポルトガル"},
            {"31", "Netherlands", "荷蘭", "オランダ"},
            {"32", "Belgium", "比利時", "ベルギー"},
            {"41", "Switzerland", "瑞士", "スイス"},
            {"43", "Austria", "奧地利", "オーストリア"},
            {"45", "Denmark", "丹麥", "デンマーク"},
            {"46", "Sweden", "瑞典", "スウェーデン"},
            {"47", "Norway", "挪威", "ノルウェー"},
            {"358", "Finland", "芬蘭", "フィンランド"},
            {"48", "Poland", "波蘭", "ポーランド"},
            {"30", "Greece", "希臘", "ギリシャ"},
            {"7", "Russia", "俄羅斯", "ロシア"},
            {"90", "Turkey", "土耳其", "トルコ"},
            {"972", "Israel", "以色列", "イスラエル"},
            {"971", "United Arab Emirates", "阿聯酋", "アラブ首長国連邦"},
            {"966", "Saudi Arabia", "沙特阿拉伯", "サウジアラビア"},
            {"20", "Egypt", "埃及", "エジプト"},
            {"27", "South Africa", "南非", "南アフリカ"},
            {"234", "Nigeria", "尼日利亞", "ナイジェリア"},
            {"61", "Australia", "澳大利亞", "オーストラリア"},
            {"64", "New Zealand", "新西蘭", "ニュージーランド"},
    };

    private static List<Region> regionInfos;

    /**
     * Phone regions offered when entering a mobile number, names in the app's current language.
     */
    public static synchronized List<Region> getRegionInfos() {
        if (regionInfos == null) {
            regionInfos = new ArrayList<>(REGIONS.length);
            for (String[] r : REGIONS) {
                regionInfos.add(new Region(r[0], r[1], r[2], r[3]));
            }
        }
        return regionInfos;
    }

    public static class Region {
        private final String code;
        private final String englishName;
        private final String chineseName;
        private final String japaneseName;

        public Region(String code, String englishName, String chineseName, String japaneseName) {
            this.code = code;
            this.englishName = englishName;
            this.chineseName = chineseName;
            this.japaneseName = japaneseName;
        }

        // calling code without "+", e.g. "81"
        public String getCode() {
            return code;
        }

        /**
         * Only the language part of the locale is compared. Chinese text is returned for zh,
         * Japanese for ja and English for every other language; zh-CN and zh-TW both give
         * chineseName.
         */
        public String getShowRegion() {
            String language = currentLanguage();
            if ("zh".equals(language)) {
                return chineseName;
            }
            if ("ja".equals(language)) {
                return japaneseName;
            }
            return englishName;
        }

        /**
         * Prefers the locale that LanguageUtil reports for the app context. When that lookup
         * throws or returns null, the JVM default locale is used instead.
         */
        private static String currentLanguage() {
            try {
                Context context = YDApiClient.INSTANCE.getContext();
                Locale locale = LanguageUtil.getCurrentLocale(context);
                if (locale != null) {
                    return locale.getLanguage();
                }
            } catch (Exception e) {
                // no context yet
            }
            return Locale.getDefault().getLanguage();
        }
    }
}
