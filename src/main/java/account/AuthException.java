/*
 * An IOException that also carries an integer code with its message.
 */
package account;

import java.io.IOException;

public final class AuthException extends IOException {
   public final int code;

    public AuthException(String message, int code) {
        super(message);
        this.code = code;
    }
}
