/*
 * Maps a file suffix to the drawable resource id of its file-type icon. A static table, filled
 * once when the class loads, ties lower-case suffixes to Icon constants, and each Icon holds its
 * drawable id. getFileDrawable lower-cases the suffix before the lookup and falls back to the
 * unknown icon.
 */
package im.xinda.youdu.sdk.utils;

import im.xinda.youdu.sdk.R;

import java.util.HashMap;
import java.util.Locale;

public class FileIconHelper {
    /**
     * Lookups match keys exactly, so a suffix hits only when it has the same form as a key, dot
     * included, as File.getSuffix returns it. The map is public and mutable, so entries added
     * elsewhere also change lookups.
     */
    public static final HashMap<String, Icon> map;
    static {
        // Several suffixes share one Icon, e.g. .zip, .7z and .iso all map to rar.
        map = new HashMap<>();
        map.put(".apk", Icon.apk);
        map.put(".xlsx", Icon.excel);
        map.put(".xls", Icon.excel);
        map.put(".exe", Icon.exe);
        map.put(".bmp", Icon.image);
        map.put(".jpeg", Icon.image);
        map.put(".png", Icon.image);
        map.put(".gif", Icon.image);
        map.put(".psd", Icon.image);
        map.put(".pcx", Icon.image);
        map.put(".jpg", Icon.image);
        map.put(".tif", Icon.image);
        map.put(".ico", Icon.image);
        map.put(".ipa", Icon.ipa);
        map.put(".wma", Icon.music);
        map.put(".mp1", Icon.music);
        map.put(".mp2", Icon.music);
        map.put(".mp3", Icon.music);
        map.put(".wav", Icon.music);
        map.put(".mid", Icon.music);
        map.put(".aif", Icon.music);
        map.put(".svx", Icon.music);
        map.put(".snd", Icon.music);
        map.put(".voc", Icon.music);
        map.put(".mlv", Icon.music);
        map.put(".mpe", Icon.music);
        map.put(".m4a", Icon.music);
        map.put(".amr", Icon.music);
        map.put(".pdf", Icon.pdf);
        map.put(".ppt", Icon.ppt);
        map.put(".pptx", Icon.ppt);
        map.put(".zip", Icon.rar);
        map.put(".rar", Icon.rar);
        map.put(".7z", Icon.rar);
        map.put(".cab", Icon.rar);
        map.put(".iso", Icon.rar);
        map.put(".tar", Icon.rar);
        map.put(".txt", Icon.txt);
        map.put(".asf", Icon.video);
        map.put(".wmv", Icon.video);
        map.put(".rm", Icon.video);
        map.put(".rmvb", Icon.video);
        map.put(".avi", Icon.video);
        map.put(".mp4", Icon.video);
        map.put(".dat", Icon.video);
        map.put(".mov", Icon.video);
        map.put(".asx", Icon.video);
        map.put(".flv", Icon.video);
        map.put(".mkv", Icon.video);
        map.put(".3gp", Icon.video);
        map.put(".swf", Icon.video);
        map.put(".mpg", Icon.video);
        map.put(".mpeg", Icon.video);
        map.put(".vob", Icon.video);
        map.put("mvk", Icon.video);
        map.put("mpg4", Icon.video);
        map.put(".doc", Icon.word);
        map.put(".docx", Icon.word);
        map.put(".wps", Icon.word);
        map.put(".rtf", Icon.word);
        map.put(".dmg", Icon.dmg);
    }

    /**
     * A null or unmapped suffix returns unknown's id. For example, ".MP3" is lower-cased to ".mp3"
     * and yields music's id.
     */
    public static int getFileDrawable(String fileSuffix) {
        Icon icon = null;
        if (fileSuffix != null) {
            icon = map.get(fileSuffix.toLowerCase(Locale.getDefault()));
        }
        return (icon != null) ? icon.getId() : Icon.unknown.getId();
    }

       /**
        * Each constant carries its drawable resource id, read through getId.
        */
       public enum Icon{
        word(R.drawable.a400_022), ppt(R.drawable.a400_023), excel(R.drawable.a400_024), pdf(R.drawable.a400_025),
        txt(R.drawable.a400_026), rar(R.drawable.a400_027), video(R.drawable.a400_029),
        music(R.drawable.a400_030), apk(R.drawable.a400_031), exe(R.drawable.a400_032),
        ipa(R.drawable.a400_033), dmg(R.drawable.a400_034), image(R.drawable.a400_035), unknown(R.drawable.a400_037);
        int id;
        Icon(int _id){
            id = _id;
        }

        public int getId() {
            return id;
        }
    }
}
