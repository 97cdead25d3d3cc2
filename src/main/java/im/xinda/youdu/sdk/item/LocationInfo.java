/*
 * Carries one location fix and turns it into a fastjson object. A caller maps the location SDK's
 * numeric type to a Type with create(), then stores it along with the coordinates and address
 * parts through setters. Finally toJsonObject() writes the type as both its number and its label,
 * next to every other field.
 */
package im.xinda.youdu.sdk.item;

import com.alibaba.fastjson.JSONObject;

// 一次定位结果, 通过 toJsonObject() 回传给网页 onLocationChanged
public class LocationInfo {

    /**
     * Each constant pairs the numeric code sent as "type" in the JSON with the label sent as
     * "typeName"; Fail is 0, so an unset or unrecognised result reads as 0.
     */
    public enum Type {
        Fail(0, "定位失败"),
        Gps(1, "GPS定位"),
        Network(2, "网络定位"),
        Cache(3, "缓存定位"),
        Offline(4, "离线定位"),
        // 检测到模拟定位; 也作为错误码使用, 取值避开定位 SDK 的错误码
        Fake(100, "模拟定位");

        private final int value;
        private final String typeName;

        Type(int value, String typeName) {
            this.value = value;
            this.typeName = typeName;
        }

        public int getValue() {
            return value;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;
    /**
     * Defaults to Fail, so an object whose type is never set reports code 0 and the failure label.
     */
    private Type type = Type.Fail;
    private String address;
    private String province;
    private String city;
    private String district;
    private String street;
    private String streetNum;
    private String cityCode;
    private String adCode;

    // 高德 AMapLocation.getLocationType() 转为 Type
    public static Type create(int locationType) {
        // Several SDK codes collapse into one Type, so the original code cannot be recovered; for
        // example 5, 6, 7 and 11 all give Network, whose value is 2.
        switch (locationType) {
            case 1:  // GPS
                return Type.Gps;
            case 5:  // WiFi
            case 6:  // 基站
            case 7:  // 高德
            case 11: // 模糊定位
                return Type.Network;
            case 2:  // 同一请求的缓存
            case 4:  // 缓存
            case 9:  // 上次定位缓存
                return Type.Cache;
            case 8:  // 离线
                return Type.Offline;
            // Any code not listed, including 0 or a negative value, yields Fail; create never
            // returns Fake, so Fake appears only through setType.
            default:
                return Type.Fail;
        }
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        // setType(null) is accepted, so null falls back to Fail here instead of failing on
        // getValue().
        Type t = type != null ? type : Type.Fail;
        json.put("type", t.getValue());
        json.put("typeName", t.getTypeName());
        // Coordinates, accuracy and time are primitives, so they are written even for a failed
        // fix, as 0 unless set.
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("accuracy", accuracy);
        json.put("time", time);
        // The address strings stay null unless set and are put into the object as null.
        json.put("address", address);
        json.put("province", province);
        json.put("city", city);
        json.put("district", district);
        json.put("street", street);
        json.put("streetNum", streetNum);
        json.put("cityCode", cityCode);
        json.put("adCode", adCode);
        return json;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public void setStreetNum(String streetNum) {
        this.streetNum = streetNum;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }
}
