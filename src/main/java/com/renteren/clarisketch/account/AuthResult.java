/*
 * Carries a login outcome with user id, token and names; an errorCode of zero means success, any
 * other value failure.
 */
package com.renteren.clarisketch.account;

public class AuthResult {

		public String userId;
		public String authToken;
		public String lastName;
		public String firstName;
		
		public int errorCode;
		
		public AuthResult() {
			
		}
		
		public AuthResult(int errorCode) {
			this.errorCode = errorCode;
		}

        public boolean isSuccess() {
            return errorCode == 0;
        }
	}
