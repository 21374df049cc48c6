/*
 * Provides a stub account authenticator so the platform will hold an account of this app's type.
 * The service builds the authenticator once in onCreate and returns its binder on every bind.
 * addAccount and confirmCredentials return null, and every other operation throws.
 */
package com.velrero.ecardflow.cloud;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Owns the account type "ecardflow.com" (res/xml/authenticator.xml), so Util can add the sync
 * account with addAccountExplicitly. The account has no credentials: every request is refused.
 */
public class AuthenticatorService extends Service {

	/**
	 * Created in onCreate, which the platform runs before any onBind, so onBind never sees null.
	 */
	private Authenticator authenticator = null;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client gets the same binder.
		return authenticator.getIBinder();
	}

	public static class Authenticator extends AbstractAccountAuthenticator {

		public Authenticator(Context context) {
			super(context);
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			// The account has no properties, so a request to edit them ends in an exception.
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) throws NetworkErrorException {
			// Null means the result will be delivered through the response, and this stub never
			// calls the response.
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
				throws NetworkErrorException {
			// Same null answer as addAccount, so no confirmation result is ever delivered.
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) throws NetworkErrorException {
			// The account holds no tokens, so any token request fails with an exception.
			throw new UnsupportedOperationException();
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
				Bundle options) throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
				throws NetworkErrorException {
			throw new UnsupportedOperationException();
		}
	}
}
