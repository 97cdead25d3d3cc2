/*
 * Reads a custom menu description from a JSON object. The top-level items come from its "button"
 * array, capped at three, and each item may carry a "sub_button" array. Index-based accessors read
 * the type, key, url or name of an item or sub-item, and the isView, isClick and isHome checks
 * compare that type with the string constants. Only haveSubMenu and getSubMenuNameList check the
 * index themselves, so other callers should keep top-level indexes below getMenuSize().
 */
package im.xinda.youdu.sdk.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CustomButtonHelper {
    public static final String TYPE = "type";
    public static final String KEY = "key";
    public static final String URL = "url";
    public static final String VIEW = "view";
    public static final String CLICK = "click";
    public static final String HOME = "home";

    private JSONArray jsonArray;
    private final JSONObject jsonObject;
    private final int menuSize;

    public CustomButtonHelper(JSONObject jsonObject) {
        this.jsonObject = jsonObject;

        if (jsonObject != null) {
            jsonArray = jsonObject.getJSONArray("button");
        }
        // A null object or a missing "button" array gives 0. For example, five buttons give 3, so
        // the fourth and fifth items are never reported.
        menuSize = jsonArray == null ? 0 : Math.min(3, jsonArray.size());
    }

    public int getMenuSize() {
        return menuSize;
    }

    public boolean haveSubMenu(int arrayIndex) {
        // The index check runs first, so with menuSize 0 (jsonArray possibly null) this returns
        // false without touching the array.
        return arrayIndex < menuSize && jsonArray.getJSONObject(arrayIndex).getJSONArray("sub_button") != null;
    }

    /**
     * Shared lookup for top-level and sub-menu reads; it returns null when the key is absent from
     * the item.
     */
    private String getString(JSONArray array, int arrayIndex, String key) {
        return array.getJSONObject(arrayIndex).getString(key);
    }

    private String getType(int index) {
        return getString(jsonArray, index, TYPE);
    }

    public String getKey(int index) {
        return getString(jsonArray, index, KEY);
    }

    public String getUrl(int index) {
        return getString(jsonArray, index, URL);
    }

    /**
     * Each sub-menu reader fetches the item's "sub_button" array again and assumes it exists, so
     * check haveSubMenu first.
     */
    public String getSubMenuType(int index, int subIndex) {
        return getString(jsonArray.getJSONObject(index).getJSONArray("sub_button"), subIndex, TYPE);
    }

    public String getSubMenuKey(int index, int subIndex) {
        return getString(jsonArray.getJSONObject(index).getJSONArray("sub_button"), subIndex, KEY);
    }

    public String getSubMenuUrl(int index, int subIndex) {
        return getString(jsonArray.getJSONObject(index).getJSONArray("sub_button"), subIndex, URL);
    }

    /**
     * Putting the constant first makes a missing type yield false rather than throw.
     */
    public boolean isView(int index) {
        return VIEW.equals(getType(index));
    }

    public boolean isClick(int index) {
        return CLICK.equals(getType(index));
    }

    public boolean isHome(int index) {
        return HOME.equals(getType(index));
    }

    public boolean isViewForSubMenu(int index, int subIndex) {
        return VIEW.equals(getSubMenuType(index, subIndex));
    }

    public boolean isClickForSubMenu(int index, int subIndex) {
        return CLICK.equals(getSubMenuType(index, subIndex));
    }

    public boolean isHomeForSubMenu(int index, int subIndex) {
        return HOME.equals(getSubMenuType(index, subIndex));
    }

    public String getName(int index) {
        return jsonArray.getJSONObject(index).getString("name");
    }

    public List<String> getSubMenuNameList(int index) {
        List<String> list = new ArrayList<>();
        if (haveSubMenu(index)) {
            JSONArray jsonArray1 = jsonArray.getJSONObject(index).getJSONArray("sub_button");
            for (int i = 0; i < jsonArray1.size(); i++) {
                String name = jsonArray1.getJSONObject(i).getString("name");
                // A missing name becomes an empty string, so the list keeps one entry per
                // sub-button, aligned with subIndex; unlike top-level items, sub-buttons are not
                // capped.
                list.add(name == null ? "" : name);
            }
        }
        return list;
    }

}
