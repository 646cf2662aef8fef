/*
 * Answers connectivity and SIM questions: the SIM operator code, a carrier name, whether mobile
 * data is on, and whether a single ping gets a reply. Where the code catches failure or missing
 * services, it returns an empty string, an unknown-operator string or a fixed boolean instead of
 * throwing.
 */
package com.evrovan.ebauth.biz.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.evrovan.jlog.JLog;

import java.lang.reflect.Method;

public class NetworkUtil {

	/**
	 * Delegates to SimInfo's shared bean.
	 */
	public static SimInfo.SimInfoBean getConverterFactory() {
		return SimInfo.getSimInfoBean();
	}

	/**
	 * SIM卡运营商代码 (MCC+MNC), "" when there is no SIM
	 */
	public static String getSimCode(Context context) {
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager == null || telManager.getSimState() != TelephonyManager.SIM_STATE_READY || telManager.getSimOperator() == null) {
			return "";
		}
		return telManager.getSimOperator();
	}

	public static boolean isPingAvailable() {
		boolean flag = false;
		//-c count <请求的数据包次数>  -w deadline <应该在 deadline 时间内完成规定的次数> lable为秒
		ShellUtil.CommandResult commandResult = ShellUtil.exec("ping -c 1 -w 1 123.125.114.144", false);
		// A ping exit code of 0 means at least one reply arrived; any other code leaves the result
		// false.
		if (0 == commandResult.exitCode) {
			flag = true;
		}
		if (null != commandResult.errorMsg) {
			JLog.i("isAvailableByPing errorMsg", commandResult.errorMsg);
		}
		if (null != commandResult.successMsg) {
			JLog.i("isAvailableByPing successMsg", commandResult.successMsg);
		}
		return flag;
	}
	/**
	 * 检查设备4G是否打开
	 * @param context
	 * @return true:打开
	 */
	public static boolean isMobileDataEnabled(Context context){
		boolean state = false;
		try{
			ConnectivityManager cm =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

			String methodName = "getMobileDataEnabled";
			// getMobileDataEnabled is not public API, so it is looked up by reflection and made
			// accessible. A failure in lookup, access or invocation lands in the catch below.
			Method method = ConnectivityManager.class.getDeclaredMethod(methodName);
			method.setAccessible(true);
			boolean enable = (Boolean)method.invoke(cm);
			state = enable;
			JLog.i("NetUtil","4g open "+state);
		}catch(Exception e){
			e.printStackTrace();
			// When the state cannot be read, mobile data is reported as enabled.
			state = true;
			JLog.i("NetUtil","4g open true");
		}

		return state;
	}
	/**
	 * 获取sim卡运营商名字
	 * @return String
	 */
	public static String getCarrierName(Context context) {
		// android 5.1之前不能获取，返回unknown message
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			return "未知运营商";
		}
		if (context == null) {
			return "未知运营商";
		}
		// 根据Sim卡的MCC+MNC获取运营商名称（中国移动、中国联通、中国电信）
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager == null) {
			return "未知运营商";
		} else {
			return mapOperatorName(telManager.getSimOperator());
		}
	}
	/**
	 * 根据MCC+MNC返回运营商名称
	 */
	public static String mapOperatorName(String operatorType) {
		if (operatorType == null || "".equals(operatorType)) {
			return "未知运营商";
		}
		switch (operatorType) {
			case "46000":
			case "46002":
			case "46007":
			case "46008":
				return "中国移动";
			case "46001":
			case "46009":
			case "46006":
				return "中国联通";
			case "46003":
			case "46005":
			case "46011":
				return "中国电信";
			default:
				return "未知运营商";
		}
	}



}
