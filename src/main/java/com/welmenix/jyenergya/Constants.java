/*
 * Key names under which values are stored with SPUtils; DataCenter's save() and load() use
 * SP_Username, SP_Password, SP_AppAccessToken and SP_RefreshToken.
 */
package com.welmenix.jyenergya;

public class Constants {
    public static final String SP_FirstLogin = "firstLogin";
    public static final String SP_ReadAgreement = "readAgreement";
    public static final String SP_LastTime = "lastTime";

    public static final String SP_Username = "username";

    public static final String SP_Password = "password";

    public static final String SP_Token = "token";

    public static final String SP_AppAccessToken = "appAccessToken";

    public static final String SP_RefreshToken = "refreshToken";
}
