/*
 * Declares the Retrofit POST endpoints of the authentication backend, each resolved against a base
 * URL chosen in RetrofitClients; the X-APPPWD-AUTH header carries the code or authorization value
 * the caller passes in.
 */
package com.evrovan.ebauth.biz.api;

import com.evrovan.ebauth.biz.bean.NoBodyEntity;
import com.evrovan.ebauth.biz.json.request.AuthCode;
import com.evrovan.ebauth.biz.json.request.UserAuth;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AuthApi {
	// 发送短信验证码
	@POST("sms_verification_code") retrofit2.Call<AuthCode> sendVerificationCode(@Body AuthCode body);

	// 注册
	@POST("register") retrofit2.Call<NoBodyEntity> register(@Header("X-APPPWD-AUTH") String smsCode);

	// 用户登录授权
	@POST("user_auth") retrofit2.Call<UserAuth> userAuth(@Header("X-APPPWD-AUTH") String smsCode, @Body UserAuth body);

	// 通用秒认证
	@POST("ali_auth") retrofit2.Call<UserAuth> aliAuth(@Header("X-APPPWD-AUTH") String authorization, @Body UserAuth body);

}
