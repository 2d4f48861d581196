/*
 * Supplies a session id that is a new AppUtils.generateToken(30) value at construction and after
 * each clearSessionId call.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

class SessionToken implements SessionStore {
  private volatile String token;

  SessionToken() {
    this.clearSessionId();
  }

  @Override
  public void clearSessionId() {
    token = AppUtils.generateToken(30);
  }

  @Override
  @NonNull public String getSessionId() {
    return token;
  }
}
