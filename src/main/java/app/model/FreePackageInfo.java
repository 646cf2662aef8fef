/*
 * Holds a free package's H5 page URL, banner image URL and receive flag; unlike most models here,
 * the getters return fields raw, without TextHelper.
 */
package app.model;

public class FreePackageInfo {

	public String freePackageH5Url;
	public String freePackageBannerImgUrl;
    /**
     * Starts as "n", the same default UserInfo.receiveFlag uses.
     */
    public String receiveFlag = "n";

    public String getFreePackageH5Url() {
		return freePackageH5Url;
	}

	public void setFreePackageH5Url(String freePackageH5Url) {
		this.freePackageH5Url = freePackageH5Url;
	}

	public String getFreePackageBannerImgUrl() {
		return freePackageBannerImgUrl;
	}

	public void setFreePackageBannerImgUrl(String freePackageBannerImgUrl) {
		this.freePackageBannerImgUrl = freePackageBannerImgUrl;
	}

    public String getReceiveFlag() {
        return receiveFlag;
    }

    public void setReceiveFlag(String receiveFlag) {
        this.receiveFlag = receiveFlag;
    }
}
