/*
 * A search hit: the gid it belongs to, the kind of field matched (stype), the matched value and
 * keyword, and where the keyword first occurs. compareTo sorts hits with negative stype (mobile,
 * phone, email) by value alone. Other hits sort by stype, in a direction chosen by the current
 * name-mode setting, then by keyword position, then by value.
 */
package im.xinda.youdu.sdk.item;

import im.xinda.youdu.sdk.impl.YDApiClient;

/*
 * 搜索信息
 */
public class SearchInfo implements Comparable {
	private long gid;
	private int stype;
	private String value;
	private String keyWord;
	private final int index;
	public final static int kYDSearchValueTypeAccount = 0;
	public final static int kYDSearchValueTypeEngName = 1;
	public final static int kYDSearchValueTypeChsName = 2;
	public final static int kYDSearchValueTypeChsPinyin = 3;
	public final static int kYDSearchValueTypeChsPinyinHeader = 4;
	public final static int kYDSearchValueTypeMobile = -100;
	public final static int kYDSearchValueTypePhone = -101;
	public final static int kYDSearchValueTypeEmail = -102;

	public SearchInfo(long gid, int sType, String value, String keyWord) {
		this.gid = gid;
		this.stype = sType;
		this.value = value;
		this.keyWord = keyWord;
		// Fixed at construction, so setValue and setKeyWord do not update it. It is -1 when the
		// keyword is absent, and value and keyWord must not be null.
		this.index = value.indexOf(keyWord);
	}

	public long getGid() {
		return gid;
	}

	public void setGid(long gid) {
		this.gid = gid;
	}

	public int getStype() {
		return stype;
	}

	public void setStype(int stype) {
		this.stype = stype;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public int compareTo(Object o) {
		SearchInfo info = (SearchInfo) o;
		// Applies only when both sides are negative; a negative stype against a non-negative one
		// falls through to the stype comparison.
		if (this.stype < 0 && info.stype < 0) {
			return this.value.compareTo(info.getValue());
		}

		// 英文名优先显示的设置项
		int nameMode = YDApiClient.INSTANCE.getModelManager().getSettingModel().getOrgNameMode();
		//如果是英文名优先或者英文拼音优先  英文名优先
		if (nameMode == 2 || nameMode == 4) {
			// In modes 2 and 4 a lower stype sorts first, e.g. kYDSearchValueTypeEngName (1)
			// before kYDSearchValueTypeChsName (2). In other modes the higher stype sorts first.
			if (this.stype != info.stype) {
				return (this.stype > info.stype) ? 1 : -1;
			}
		} else {
			if (this.stype != info.stype) {
				return (this.stype < info.stype) ? 1 : -1;
			}
		}

		if (this.index != info.index) { // 相同stype，比较value出现keyword的位置
			// A smaller position sorts first, so -1 (keyword absent) comes ahead of any real match
			// position.
			return (this.index > info.index) ? 1 : -1;
		} else { // 出现keyword的位置也相同，比较value
			return this.value.compareTo(info.getValue());
		}
	}
}
