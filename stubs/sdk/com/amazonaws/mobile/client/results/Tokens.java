// Stand-in for the AWS Mobile SDK's Tokens: the id token of a session.
package com.amazonaws.mobile.client.results;

public class Tokens {
    private final Token idToken;

    public Tokens(String idToken) {
        this.idToken = new Token(idToken);
    }

    public Token getIdToken() {
        return idToken;
    }
}
