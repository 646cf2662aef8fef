package app.model;

import android.os.SystemClock;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

import app.util.TextHelper;

/**
 {
   "src_id": "en",               // 源编码
   "src_text": "f",              // 源文本
   "dst_id": "zh_CN",            // 目标编码
   "dst_text": "F",              // 目标文本
   "timestamp": 1234567890123    // 时间戳
 }
 */
@Table(name = "translation")
public class Translation {
  @Column(name = "src_id")
  public String  srcId;
  @Column(name = "dst_id")
  public String  dstId;
  @Column(name = "src_text")
  public String  srcText;
  @Column(name = "dst_text")
  public String  dstText;
  @Column(name = "timestamp")
  public long    timestamp;
  /**
   * Default id 0 lets the database assign an id when the row is saved.
   */
  @Column(isId = true, name = "_id")
  public int     id = 0;

  /**
   * Leaves timestamp at 0 until it is set or loaded.
   */
  public Translation() {
  }

  public String getDst() {
    return TextHelper.orEmpty(dstText);
  }

  public String getDstId() {
    return TextHelper.orEmpty(dstId);
  }

  public String getSrc() {
    return TextHelper.orEmpty(srcText);
  }

  @Override
  public String toString() {
    return "Translate{" + "srcText='" + srcText + '\'' + ", dstText='" + dstText + '\'' + ", srcId='" + srcId + '\'' + ", dstId='" + dstId + '\'' + '}';
  }

  public Translation(String srcId, String dstId, String srcText, String dstText) {
    this.srcId = srcId;
    this.dstId = dstId;
    this.srcText = srcText;
    this.dstText = dstText;
    // Epoch milliseconds, so it survives reboots and
    // can be compared with epoch timestamps from the server.
    this.timestamp = System.currentTimeMillis();
  }
}
