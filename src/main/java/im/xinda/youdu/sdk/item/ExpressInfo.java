/*
 * Plain public holder pairing an id and a key string with a sourceId, filled by the constructor.
 */
package im.xinda.youdu.sdk.item;

/*
 * 表情实体类
 */
public class ExpressInfo {
  public Integer id;
  public String key;
  public Integer sourceId;

  public ExpressInfo(Integer id, String key, Integer sourceId) {
    this.id = id;
    this.key = key;
    this.sourceId = sourceId;
  }
}
