/*
 * Carries an update outcome as a result code, message, error code and detail, and can only be
 * created through the nested Builder because the constructor is private.
 */
package com.huawei.hms.update.info;

public final class UpdateInfo {
  public int resultCode = 0; // 状态码
  public String message = ""; // 信息描述
  public int errorCode = 0; // 错误码
  public String detail = ""; // 错误信息

  private UpdateInfo(int resultCode, String message, int errorCode, String detail) {
    this.resultCode = resultCode;
    this.message = message;
    this.errorCode = errorCode;
    this.detail = detail;
  }

  /**
   * Collects the fields through chained setters that each return this; any field left unset keeps
   * its default of 0 or an empty string in the built object.
   */
  public static class Builder {
    public int resultCode = 0; // 状态码
    public String message = ""; // 信息描述
    public int errorCode = 0; // 错误码
    public String detail = ""; // 错误信息

    public Builder setResultCode(int status) {
      this.resultCode = status;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }

    public UpdateInfo build() {
      return new UpdateInfo(resultCode, message, errorCode, detail);
    }

    public Builder setErrorCode(int errorCode) {
      this.errorCode = errorCode;
      return this;
    }

    public Builder setDetail(String detail) {
      this.detail = detail;
      return this;
    }
  }
}
