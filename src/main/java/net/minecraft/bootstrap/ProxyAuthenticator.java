/*
 * Answers every authentication request with the single credential given at construction, without
 * checking the requesting host or the type of request.
 */
package net.minecraft.bootstrap;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class ProxyAuthenticator extends Authenticator
{
    ProxyAuthenticator(final PasswordAuthentication authentication) {
        this.authentication = authentication;
    }
    
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return this.authentication;
    }
    
    final PasswordAuthentication authentication;
}
