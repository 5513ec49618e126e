/*
 * Response holder: a status string plus a nested pair of access and refresh tokens.
 */
package com.welmenix.jyenergya.model.output;

public class UpdataRefreshToken {
    public String status;
    public RefreshTokenBean data;

    public static class RefreshTokenBean {
        public String accessToken;
        public String refreshToken;
    }
}
