/*
 * Collects device type, model, OS, serial, an account id and an extra string; hdType starts as
 * "android".
 */
package app.model;

public class DeviceInfo {
  public String hdType = "android";
  public String hdModel;
  public String hdOs;
  public String hdSerial;
  public String user;
  public String ext;

  public void setHdModel (String model) { hdModel = model; }

  public void setHdOs (String os) { hdOs =  os; }

  public void setHdSerial (String serial) { hdSerial = serial; }

  public void setUser (UserAccount account) { if (account != null) user = account.getAccountId(); }

  public void setDeviceInfo (String md5) { ext = md5; }

  /**
   * Appends on every call, so calling it twice gives "android.hacker.hacker".
   */
  public void setHacker () { hdType += ".hacker"; }
}
