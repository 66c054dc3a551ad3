/*
 * Supplies a password string on request through one no-argument method.
 */
package HelpLine.pdf.generic;

public interface PasswordRequestHandler {

    String getPassword();
}
