// Stand-in for the Alipay SDK's H5 pay result model (the app imports it as app.pay.H5PayResult):
// the result code of an intercepted H5 payment and the page to return to.
package app.pay;

public class H5PayResult {

    private final String resultCode;
    private final String returnUrl;

    public H5PayResult(String resultCode, String returnUrl) {
        this.resultCode = resultCode;
        this.returnUrl = returnUrl;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getReturnUrl() {
        return returnUrl;
    }
}
