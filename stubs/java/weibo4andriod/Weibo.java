/*
 * Stand-in for the Sina Weibo SDK (weibo4andriod), which can't be had here. Weibo's sign-in
 * service is not rebuilt: a sign-in hands out a fresh token at once, and a status posted with a
 * token is kept in TIMELINE (and printed) instead of being sent to Weibo; like Weibo, it refuses a
 * status of more than 140 characters.
 */
package weibo4andriod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Weibo {

	/** the statuses posted through this stand-in, oldest first */
	public static final List<String> TIMELINE = new ArrayList<String>();

	private static int signIns;

	private String token;

	public AccessToken getOAuthAccessToken() {
		return new AccessToken(UUID.randomUUID().toString(),
				UUID.randomUUID().toString(), String.valueOf(++signIns));
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
	}

	public void updateStatus(String status) throws WeiboException {
		if (token == null) {
			throw new WeiboException("not signed in");
		}
		if (status.length() > 140) {
			throw new WeiboException("a status has at most 140 characters");
		}
		TIMELINE.add(status);
		System.out.println("Weibo status: " + status);
	}
}
