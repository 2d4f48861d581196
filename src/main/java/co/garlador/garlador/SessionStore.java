/*
 * Exposes the current session id and a way to clear it.
 */
package co.garlador.garlador;

interface SessionStore {
    String getSessionId();

    void clearSessionId();
}
