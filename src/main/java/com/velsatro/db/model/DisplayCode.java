/*
 * Row model for display_code whose string key packs a category, a code and a package name as
 * "category,code,package". buildKey creates the key, and the three part readers split it back.
 * Each reader returns a default value, not an exception, on a null or malformed key. The setters
 * return this so calls can be chained, and iconLoaded is an in-memory flag with no column.
 */
package com.velsatro.db.model;

import android.text.TextUtils;

import com.velsatro.db.annotation.Column;
import com.velsatro.db.annotation.Table;

@SuppressWarnings("unused")
@Table("display_code")
public class DisplayCode extends BaseModel {

  @Column(isPrimaryKey = true)
  public String key;
  @Column
  public String code_name;
  @Column
  public String display_text;
  @Column
  public String icon;

  @Column
  public String uid;
  @Column
  public int category;

  @Column
  public int weight;

  @Column
  public String package_name;
  @Column
  public String service_id;
  @Column
  public int service_type;

  boolean iconLoaded;


  /**
   * Null or empty parts become empty strings. For example, (3, "pay", "com.a") gives
   * "3,pay,com.a", and (3, null, null) gives "3,,".
   */
  public static String buildKey(int category, String code, String packageName) {
    return category + "," + (TextUtils.isEmpty(code) ? "" : code)
        + "," + (TextUtils.isEmpty(packageName) ? "" : packageName);
  }

  /**
   * Parses the text before the first comma. A null key or a non-numeric part such as "x,y" falls
   * into the catch and returns 0.
   */
  public static int getFirstKeyPartAsInt(String key) {
    try {
      String[] array = key.split(",");
      if (array.length > 0) {
        return Integer.parseInt(array[0]);
      }
    } catch (Exception e) {
    }
    return 0;
  }

  /**
   * Inner empty parts survive split, so "3,,com.a" gives "". A code that itself contains a comma
   * shifts the parts that follow.
   */
  public static String getSecondKeyPart(String key) {
    try {
      String[] array = key.split(",");
      if (array.length > 1) {
        return array[1];
      }
    } catch (Exception e) {
    }
    return "";
  }

  /**
   * split drops trailing empty strings, so "3,," yields only ["3"], and the length check returns
   * "".
   */
  public static String getThirdKeyPart(String key) {
    try {
      String[] array = key.split(",");
      if (array.length > 2) {
        return array[2];
      }
    } catch (Exception e) {
    }
    return "";
  }

  /**
   * @return 复用场景 需要配合icon和displayText 判断使用
   */
  public String getCodeName() {
    return code_name;
  }

  public String getDisplayText() {
    return display_text;
  }

  public String getKey() {
    return key;
  }

  public String getUid() {
    return uid;
  }

  /**
   * Setters return this so a DisplayCode can be built in one chained expression.
   */
  public DisplayCode setCategory(int category) {
    this.category = category;
    return this;
  }

  public DisplayCode setCodeName(String codeName) {
    this.code_name = codeName;
    return this;
  }

  public DisplayCode setDisplayText(String displayText) {
    this.display_text = displayText;
    return this;
  }

  public DisplayCode setIcon(String icon) {
    this.icon = icon;
    return this;
  }

  public DisplayCode setKey(String key) {
    this.key = key;
    return this;
  }

  public DisplayCode setPackageName(String packageName) {
    this.package_name = packageName;
    return this;
  }

  public DisplayCode setServiceId(String serviceId) {
    this.service_id = serviceId;
    return this;
  }

  public DisplayCode setServiceType(int serviceType) {
    this.service_type = serviceType;
    return this;
  }

  public DisplayCode setWeight(int weight) {
    this.weight = weight;
    return this;
  }


  public int getCategory() {
    return category;
  }

  public String getPackageName() {
    return package_name;
  }

  public String getServiceId() {
    return service_id;
  }

  public int getServiceType() {
    return service_type;
  }


  public int getWeight() {
    return weight;
  }
}
