/*
 * Stand-in for the Sina Weibo SDK (weibo4andriod), which can't be had here: the token that a
 * sign-in hands back.
 */
package weibo4andriod;

public class AccessToken {

	private final String token;
	private final String tokenSecret;
	private final String userId;

	AccessToken(String token, String tokenSecret, String userId) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public String getUserId() {
		return userId;
	}
}
