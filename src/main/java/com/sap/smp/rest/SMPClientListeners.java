package com.sap.smp.rest;

/**
 * Listeners an app sets on {@link UserManager}.
 */
public class SMPClientListeners {

	/**
	 * Told the outcome of {@link UserManager#registerUser(boolean)} called with false.
	 */
	public interface ISMPUserRegistrationListener {

		public enum State {
			SUCCESS, FAILURE
		}

		/**
		 * @param state whether the registration succeeded
		 * @param connection the connection registered
		 * @param errorCode 0 on success, else the SMPException code
		 * @param message "" on success, else what went wrong
		 */
		public void onAsyncRegistrationResult(State state, ClientConnection connection, int errorCode, String message);
	}

	/**
	 * Answers the captcha challenge the server sends when registering.
	 */
	public interface ISMPCaptchaChallengeListener {

		/**
		 * @param challengeBody the server's challenge
		 * @return the answer, or null to give up
		 */
		public String validateCaptcha(String challengeBody);
	}
}
